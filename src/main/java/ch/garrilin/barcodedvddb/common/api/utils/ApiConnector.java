/*
 * Performs an HTTP GET and returns the response body as a String. get opens the connection, sets
 * 30-second connect and read timeouts, sends the caller's Accept value (such as the XML or JSON
 * constants) and an optional User-Agent, then hands off to readData. It disconnects in a finally
 * block. readData accepts only status 200, reads the body as UTF-8 and joins its lines without
 * separators. Any other status or read failure becomes an IOException naming the URL.
 */
package ch.garrilin.barcodedvddb.common.api.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiConnector {

    public static final String HTTP_PROP_XML = "application/xml";
    public static final String HTTP_PROP_JSON = "application/json";

    /**
     * 30 * MILLIS gives 30000 ms for both timeouts.
     */
    private static final int MILLIS = 1000;

    private String userAgent;

    public ApiConnector() { }

    /**
     * With the no-argument constructor userAgent stays null, and no User-Agent header is sent.
     */
    public ApiConnector(String userAgent) {
        this();
        this.userAgent = userAgent;
    }

    public String get(String urlString, String applicationProperty) throws IOException {
        String data = null;

        // open connection to url
        Log.d("ApiConnector", "Open url " + urlString);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // set connection properties and open data stream
            connection.setConnectTimeout(30*MILLIS);
            connection.setReadTimeout(30*MILLIS);
            connection.setDoInput(true);
            connection.setRequestProperty("Accept", applicationProperty);
            if (userAgent != null) {
                Log.d("ApiConnector", "Set userAgent to " + userAgent);
                connection.setRequestProperty("User-Agent", userAgent);
            }

            data = readData(connection);
        } finally {
            if (connection != null) {
                // Runs even when readData throws, so the connection is released on every path.
                connection.disconnect();
            }
        }

        return data;
    }

    /**
     * Get the response data.
     * @return String with the data
     * @throws IOException on error reading data
     */
    private String readData(HttpURLConnection connection) throws IOException {
        StringBuilder data = new StringBuilder();
        BufferedReader br = null;
        InputStream is;

        try {
            // Only exactly 200 counts as success. Other 2xx codes and redirects that are not
            // followed automatically fall into the error branch.
            if (connection.getResponseCode() == 200) {
                is = connection.getInputStream();
                br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                String line;
                // readLine drops line terminators, so a body of "a\nb" is returned as "ab".
                while ((line = br.readLine()) != null) {
                    data.append(line);
                }

                Log.d("ApiConnector", "Length of returned data = " + data.length());
                Log.d("ApiConnector", "Data = " + data.toString());

                return data.toString();
            } else {
                Log.d("ApiConnector", "Cannot read response with code " + connection.getResponseCode());
                // This exception is caught by the IOException handler below and wrapped again. The
                // caller sees "Could not read data from <url>", with this message as the cause.
                throw new IOException("Cannot read response with code " + connection.getResponseCode());
            }
        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so it must be caught
            // first to get its own message.
            throw new IOException("Could not read UTF-8 data from " + connection.getURL().toString(), e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException("Could not read data from " + connection.getURL().toString(), e);
        } finally {
            // close stream readers
            if (br != null) {
                try {
                    // A failure while closing is ignored, so it cannot replace the returned data
                    // or an exception already thrown.
                    br.close();
                } catch (IOException e) { }

            }
        }
    }
}
