/*
 * Small HTTP GET helper for the live-tracking server. connect opens a connection and replaces the
 * held one, readResponse does a single read from it, and sendRequest chains the two. sendRequest
 * returns 2 for a reply whose first two characters are "ok" in any case, 0 for other or shorter
 * replies, and -1 for any failure. TrackSession reads the held connection and responseCode after
 * each call, and lastResponse keeps the text of the last reply.
 */
package app.tracking;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

public final class TrackConnection {
    public String baseUrl;
    public String lastResponse = null;
    public int responseCode = 0;
    public HttpURLConnection connection;

    /**
     * Maps the single-bit codes 1, 2, 4 and 8 to display names. Any other value, including a
     * combination of bits, gives an empty string.
     */
    public static String gliderTypeName(int type) {
        switch (type) {
            case 1:
                return "Paraglider";
            case 2:
                return "Flex Wing FAI1";
            case 4:
                return "Rigid Wing FAI5";
            case 8:
                return "Glider";
            default:
                return "";
        }
    }

    public final boolean connect(URL url, int timeoutMs) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            try {
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
            } catch (ProtocolException ignored) {
                return false;
            }
            conn.connect();
            // The old connection is dropped only after the new one has connected, so a failed
            // attempt leaves the previous connection in place.
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            connection = conn;
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Needs a connection from a successful connect. It does one read, so it returns at most
     * buffer.length bytes and possibly only part of the body; -1 means end of stream or an error.
     * On IOException it records the HTTP status if one can be read and drops the connection.
     * responseCode changes only on this failure path, so after a successful read it keeps its
     * earlier value.
     */
    public final int readResponse(byte[] buffer) {
        try {
            return connection.getInputStream().read(buffer, 0, buffer.length);
        } catch (IOException ignored) {
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException ignored2) {
                // ignore
            }
            connection.disconnect();
            connection = null;
            return -1;
        }
    }

    public final int sendRequest(String urlText, int timeoutMs) {
        lastResponse = null;
        URL url;
        try {
            url = new URL(urlText);
        } catch (MalformedURLException ignored) {
            return -1;
        }
        if (!connect(url, timeoutMs)) {
            return -1;
        }
        // Only the first read of up to 256 bytes is examined; the rest of a longer reply is
        // ignored.
        byte[] buf = new byte[256];
        int received = readResponse(buf);
        if (received < 0) {
            return -1;
        }
        if (received < 2) {
            return 0;
        }
        lastResponse = new String(buf, 0, received);
        // Example: "OK 12" returns 2, "no" returns 0, and a single byte returns 0 before this
        // check is reached.
        String lower = lastResponse.substring(0, 2).toLowerCase(Locale.US);
        if (lower.equals("ok")) {
            return 2;
        }
        return 0;
    }
}
