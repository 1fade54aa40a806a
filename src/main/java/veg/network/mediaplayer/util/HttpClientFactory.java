package veg.network.mediaplayer.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP(S) GET for small text documents such as channel lists.
 */
public class HttpClientFactory {
    public static final String TAG = "HttpClientFactory";

    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /** Ends the request in progress from another thread; it then returns null. */
    public void cancel() {
        cancelled = true;
        HttpURLConnection con = connection;
        if (con != null)
            con.disconnect();
    }

    /**
     * Fetches url on the calling thread and returns the body as UTF-8 text, or null when the
     * request fails or the answer is not a 2xx.
     */
    public String getDataAsStringFromServerSynchro(String url) {
        HttpURLConnection con = null;
        try {
            // The connection is stored before the cancelled check. A cancel() that comes after
            // this line can disconnect it, and an earlier one is caught by the check.
            connection = con = (HttpURLConnection) new URL(url).openConnection();
            if (cancelled)
                return null;
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            // getResponseCode() sends the request. A disconnect from cancel() makes this or the
            // read below throw, which ends in the catch and returns null.
            int code = con.getResponseCode();
            if (code < 200 || code >= 300) {
                if (DebugGuard.LOG) Log.e(TAG, "getDataAsStringFromServerSynchro " + url + " code=" + code);
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read() returns -1 at the end of the stream. It cannot return 0 here, because the
            // buffer is not empty.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            // The text is decoded only once all bytes are in, so a multi-byte character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        } catch (Exception e) {
            if (DebugGuard.LOG) Log.e(TAG, "getDataAsStringFromServerSynchro " + url + " " + e);
            return null;
        } finally {
            // This also runs on the early returns, so the connection is released after a cancel or
            // a non-2xx answer.
            if (con != null)
                con.disconnect();
        }
    }
}
