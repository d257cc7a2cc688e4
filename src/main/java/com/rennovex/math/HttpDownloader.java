/*
 * Streams a URL's body into a file in 8 KB chunks, then compares the number of bytes saved with
 * the length the server announced.
 */
package com.rennovex.math;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {

    /**
     * Saves the body of a GET of the URL as the file fileName in the folder path.
     *
     * @return 0 when saved whole, -1 when not (failed, or fewer bytes than the server's length)
     */
    public int downloadFile(String urlStr, String path, String fileName) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
            // Gives -1 when the server sends no Content-Length, as with chunked replies.
            long length = connection.getContentLengthLong();
            long saved = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(path, fileName))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    saved += n;
                }
            } finally {
                // The connection is released even when reading or writing fails.
                connection.disconnect();
            }
            // With no announced length, any completed read counts as whole. With a length of 1000,
            // saving 1000 bytes gives 0 and saving 900 gives -1.
            return length < 0 || saved == length ? 0 : -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
