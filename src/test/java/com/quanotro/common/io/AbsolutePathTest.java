/*
 * Runs AbsolutePath's main in a child JVM built from the current java binary and classpath, then
 * checks its standard output, standard error and exit code. One case expects a relative path with
 * a parent step to be printed in canonical form. The other expects two arguments to produce a
 * usage line on standard error, nothing on standard output and exit status 255.
 */
package com.quanotro.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

/**
 * AbsolutePath ends the JVM on a wrong argument count, so it runs in a child process.
 */
public class AbsolutePathTest
{
    private static String read(InputStream in)
    {
        // The \\A delimiter only matches at the start of input, so the whole stream comes back as
        // one token; an empty stream has no token and yields "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    private static Process run(String... args) throws Exception
    {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(AbsolutePath.class.getName());
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).start();
    }

    @Test
    public void printsTheCanonicalPath() throws Exception
    {
        Process process = run("x/../y");
        assertEquals(new File("y").getCanonicalPath(), read(process.getInputStream()).trim());
        assertEquals(0, process.waitFor());
    }

    @Test
    public void wrongArgumentCountPrintsUsageAndExits255() throws Exception
    {
        Process process = run("a", "b");
        assertTrue(read(process.getErrorStream()).startsWith("Usage: " + AbsolutePath.class.getName()));
        assertEquals("", read(process.getInputStream()));
        assertEquals(255, process.waitFor());
    }
}
