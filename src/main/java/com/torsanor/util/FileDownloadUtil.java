package com.torsanor.util;

import com.quanotro.common.io.IOUtil;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Utility class for downloading files from the web.
 */
public class FileDownloadUtil {

    /** Logging. */
    private static Logger log = Logger.getLogger(FileDownloadUtil.class);

    /** Download buffer size. */
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    /**
     * Downloads a file and stores it to a local file.
     * @param url The URL of the HTTP resource to download.
     * @param outputFile The file to download the HTTP resource to.
     * @throws DownloadException Thrown if anything goes wrong with the attempt to download the file.
     */
    public static void download(String url, String outputFile) throws DownloadException {

        // A new client is built on every call, so nothing is shared between downloads.
        HttpClient httpclient = new HttpClient();
        GetMethod httpget = new GetMethod(url);

        // Declared outside the try so the finally block can reach them; they stay null if the
        // request fails before they are opened.
        FileOutputStream fos = null;
        InputStream httpis = null;

        try {

            // Execute the GET HTTP method and obtain the response status
            int result = httpclient.executeMethod(httpget);

            // Check to see if the request was successful
            if (result == HttpStatus.SC_OK) {

                // Obtain a buffered input stream from the HTTP data stream
                httpis = new BufferedInputStream(httpget.getResponseBodyAsStream());

                // Create a file output stream
                fos = new FileOutputStream(outputFile);

                // Create a download buffer to hold the data being transferred from the HTTP stream to the file
                byte[] downloadBuffer = new byte[DOWNLOAD_BUFFER_SIZE];

                // Read the HTTP stream data into the file
                int downloadedBytes;
                // read returns -1 only at end of stream. Each pass writes just the count read, so
                // a final read of 1000 bytes into the 4096-byte buffer writes 1000 bytes and no
                // stale data.
                while ((downloadedBytes = httpis.read(downloadBuffer)) != -1) {
                    fos.write(downloadBuffer, 0, downloadedBytes);
                }

                // Flush the output stream now that we've downloaded from HTTP
                fos.flush();

            // The HTTP request returned an error status code, unable to download the file
            } else {
                // Any status other than 200 counts as failure, including other 2xx codes, and no
                // local file is created.
                log.warn("Unable to download from URL '" + url +
                    "' and save it to local file '" + outputFile + "'.");
                throw new DownloadException(
                    "SIP-17900", new String[] { String.valueOf(result), httpget.getStatusText() }, url, null);
            }

        // Catch file and network IO errors
        } catch (IOException ex) {
            log.error(ex);
            // IO failures are wrapped without the URL, which only reaches the log above.
            throw new DownloadException("SIP-17901", null, null, ex);

        // Ensure that all streams are closed and all network resources are released
        } finally {
            IOUtil.closeQuietly(fos);
            IOUtil.closeQuietly(httpis);
            // Runs on success and on every failure path, so the connection is always released.
            httpget.releaseConnection();
        }
    }

}
