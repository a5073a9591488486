/*
 * Performs a blocking HTTP GET on the given URL and returns the whole response body as text, with
 * a line separator appended after every line read. An empty body is treated as an error. On every
 * exit path the connection is disconnected and the reader closed.
 */
package com.calvonor.skewt;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class DataFetch {

    public static String get(URL url) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        BufferedReader reader = null;
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            StringBuilder sb = new StringBuilder("");
            String line;
            // Lines are re-joined with the platform separator, so the original line endings of the
            // response are not preserved.
            String NL = System.getProperty("line.separator");
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(NL);
            }

            reader.close();
            String result = sb.toString();
            // Only a body with no lines at all is empty here; a single blank line still yields the
            // separator and passes.
            if (result.isEmpty()) {
                LOG.i("Empty HTTP Result string");
                throw new RuntimeException("Empty HTTP Result string");
            }

            return result;
        } finally {
            urlConnection.disconnect();
            if (reader != null)
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
