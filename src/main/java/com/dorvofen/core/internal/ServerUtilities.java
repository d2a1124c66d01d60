/*
 * Sends GET and POST requests through HttpURLConnection, and each request first checks for a
 * connected active network, throwing NoInternetException without one. Both methods use open(),
 * which sets the connect and read timeouts, and read(), which decodes the whole response body as
 * UTF-8. They differ on an answer that is not 2xx: get returns null and post throws IOException.
 * Each connection is disconnected in a finally block.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the MaaS servers.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";
    /**
     * In milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    private ServerUtilities() {
    }

    /**
     * GETs the url.
     *
     * @return the response body, or null if the server did not answer with 2xx
     */
    public static String get(Context context, String url) throws IOException, NoInternetException {
        checkConnection(context);
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 404 gives 4
            // and returns null.
            if (status / 100 != 2) {
                PwLog.d(TAG, "GET " + url + " answered " + status);
                return null;
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * POSTs a JSON body to the url.
     *
     * @param encrypt whether the body has to be encrypted; encrypted posts are not supported
     * @return the response body
     * @throws IOException if the request fails or the server does not answer with 2xx
     */
    public static String post(Context context, String url, String jsonBody, boolean encrypt)
            throws IOException, NoInternetException, EncryptionException {
        // This check comes before the network check, so an encrypted request fails with
        // EncryptionException even when offline.
        if (encrypt) {
            throw new EncryptionException("Encrypted requests are not supported");
        }
        checkConnection(context);
        HttpURLConnection connection = open(url);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body has to be written before getResponseCode, which sends the request and ends
            // the output.
            OutputStream out = connection.getOutputStream();
            out.write(jsonBody.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new IOException("POST " + url + " answered " + status);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static void checkConnection(Context context) throws NoInternetException {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new NoInternetException("No network connection");
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1, then decodes all the bytes at once, so
            // a multi-byte UTF-8 character split across two chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read throws.
            in.close();
        }
    }
}
