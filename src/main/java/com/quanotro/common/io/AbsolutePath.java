package com.quanotro.common.io;

import java.io.File;
import java.io.IOException;

/**
 * This is simple main that returns the absolute path of the given filename
 * 
 */
public class AbsolutePath
{
    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.err.println("Usage: " + AbsolutePath.class.getName() + " <filepath>");
            // Wrong argument count exits with a non-zero status before any path is printed.
            System.exit(-1);
        }

        File file = new File(args[0]);
        try
        {
            // If canonicalisation fails, the plain absolute path is printed instead.
            file = file.getCanonicalFile();
        }
        catch (IOException e)
        {
        }
        System.out.println(file.getAbsolutePath());
    }
}
