/*
 * Holds the access token and the API and camera-server base URLs set by init, which must run
 * before get or open builds a URL. get makes a blocking HTTP GET and always returns a JSONObject,
 * turning failures into an error object instead of throwing. open creates a new WebSocketClient
 * each time and makes it the current one. send, close and getLocalIp act on whichever client is
 * current, and callbacks from a replaced client are ignored.
 */
package com.cloud.sdk.core;

import android.util.Log;

import com.alvotec.DecodeException;
import com.alvotec.Listener;
import com.alvotec.Payload;
import com.cloud.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's link to the cloud: HTTP requests to its API and a websocket to its camera server,
 * both carrying the access token.
 */
public class SocketClient {

    private static final String TAG = SocketClient.class.getSimpleName();
    static Logger log = new Logger(TAG, Log.VERBOSE);
    private String token;
    private String api;
    private String cam;
    private volatile WebSocketClient ws;

    public void init(String token, String api, String cam) {
        this.token = token;
        this.api = api;
        this.cam = cam;
    }

    private String authorization() {
        // Sent as the Authorization header on both the HTTP requests and the websocket handshake.
        return "Token " + token;
    }

    /**
     * GETs api + path; gives the JSON body, or {errorType, errorDetail, status} when there is no
     * JSON reply (status -1 when the server can't be reached).
     */
    public JSONObject get(String path) {
        // Stays -1 if the connection fails before a response code is read, which is how callers
        // can tell the server was not reached.
        int status = -1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(api + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Authorization", authorization());
            status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null;
            // the loop below then reads nothing.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            conn.disconnect();
            // An empty or non-JSON body throws JSONException here; for example, a 404 with an HTML
            // page yields {errorType: "connection", errorDetail, status: 404}.
            return new JSONObject(body.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            log.warn("GET " + path + ": " + e);
            try {
                return new JSONObject().put("errorType", "connection").put("errorDetail", String.valueOf(e))
                        .put("status", status);
            } catch (JSONException never) {
                // put with these fixed keys is not expected to throw; returning an empty object
                // keeps the result from ever being null.
                return new JSONObject();
            }
        }
    }

    /** Opens the websocket to cam + path; its events go to the listener until another open. */
    public void open(String path, final Listener listener) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization());
        // ws is replaced before any callback can fire, so each callback's ws == this check passes
        // only for the newest client; a late onClose from a client replaced by a reopen does not
        // reach the listener again.
        ws = new WebSocketClient(URI.create(cam + path), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (ws == this) listener.onStart();
            }

            @Override
            public void onMessage(String text) {
                if (ws == this) listener.onText(text);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // The bytes are copied out before the check, so the buffer is drained whether or
                // not this client is current.
                byte[] b = new byte[bytes.remaining()];
                bytes.get(b);
                if (ws == this) listener.onResult(new Payload(b));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (ws == this) listener.onEnd();
            }

            @Override
            public void onError(Exception ex) {
                if (ws == this) listener.onError(new DecodeException(String.valueOf(ex), ex));
            }
        };
        // connect returns at once; onOpen or onError comes later on the client's own thread.
        ws.connect();
    }

    public void send(String text) { 
        // ws is read once into a local so the check and the send use the same client even if
        // open() replaces ws meanwhile; text sent before the socket is open is dropped.
        WebSocketClient w = ws;
        if (w != null && w.isOpen()) w.send(text);
    }

    public void close() {
        WebSocketClient w = ws;
        // ws is not cleared, so a closed client stays current until the next open.
        if (w != null) w.close();
    }

    /** This side's address on the open websocket, or "". */
    public String getLocalIp() {
        WebSocketClient w = ws;
        InetSocketAddress a = w != null ? w.getLocalSocketAddress() : null;
        // With no client, or a client without a bound local address, the result is "".
        return a != null ? a.getAddress().getHostAddress() : "";
    }
}
