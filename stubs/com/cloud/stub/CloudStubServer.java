/*
 * Stand-in for the cloud, which can't be had here: a small working replacement of its HTTP API
 * and its camera websocket server, both on 127.0.0.1 free ports. It keeps cameras and one access
 * token, answers GET /api/v1/cameras/{id}/ and /api/v1/cameras/{id}/token/ (401 for a bad token,
 * 404 for an unknown camera), greets a camera that opens /cameras/{id}/ with "hello" (a new
 * session id), takes it back with ?sid= without a hello, sends it commands and records its replies.
 * The websocket server reads each connection's frames in order on its own thread, so a reply that
 * a camera sends just before it drops the connection is still recorded.
 */
package com.cloud.stub;

import com.b.a.a.type.ServerEvent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStubServer {

    private static final Pattern API = Pattern.compile("/api/v1/cameras/(\\d+)/(token/)?");
    private static final Pattern CAM = Pattern.compile("/cameras/(\\d+)/(\\?sid=(.+))?");
    private final String token;
    private final Map<Long, JSONObject> cameras = new ConcurrentHashMap<>();
    private final Map<Long, String> sids = new ConcurrentHashMap<>();
    private final Map<Long, WebSocket> sessions = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final AtomicInteger msgid = new AtomicInteger();
    private final AtomicInteger opened = new AtomicInteger();
    private volatile CountDownLatch held = new CountDownLatch(0);
    private final HttpServer http;
    private final NanoWSD ws;

    public CloudStubServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/v1/cameras/", this::api);
        ws = new NanoWSD("127.0.0.1", 0) {
            @Override
            protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
                return new Session(handshake);
            }
        };
    }

    /** A camera's connection: greeted on open, its text frames recorded as replies. */
    private class Session extends WebSocket {
        Session(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            session(this, getHandshakeRequest());
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            sessions.values().remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
            try {
                replies.add(new JSONObject(message.getTextPayload()));
            } catch (JSONException e) {
                replies.add(new JSONObject());
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    public void start() throws IOException {
        http.start();
        ws.start(0); // no read timeout: a camera's session may be quiet for long
    }

    public void stop() {
        ws.stop();
        http.stop(0);
    }

    /** The access token (base64 JSON) that points the SDK at this server for a camera. */
    public String accessToken(String token, long camId) throws JSONException {
        String json = new JSONObject().put("token", token).put("camid", camId)
                .put("api", "127.0.0.1").put("api_p", http.getAddress().getPort())
                .put("cam", "127.0.0.1").put("cam_p", ws.getListeningPort()).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject addCamera(long id, String name) throws JSONException {
        JSONObject cam = new JSONObject().put("id", id).put("url", name).put("stream_id", "stream" + id)
                .put("recording", false).put("records", new JSONArray());
        cameras.put(id, cam);
        return cam;
    }

    public void addRecord(long id, long start, long end) throws JSONException {
        JSONObject cam = cameras.get(id);
        cam.put("recording", true);
        cam.getJSONArray("records").put(new JSONObject().put("start", start).put("end", end)
                .put("url", "http://127.0.0.1:" + http.getAddress().getPort() + "/records/" + id + "/" + start));
    }

    /** Counts the camera connections opened so far. */
    public int connections() {
        return opened.get();
    }

    public boolean isConnected(long camId) {
        return sessions.containsKey(camId);
    }

    /** Waits up to timeoutMs for the camera's session and sends it the command with a new msgid. */
    public int command(long camId, JSONObject cmd, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!sessions.containsKey(camId) && System.currentTimeMillis() < end) Thread.sleep(20);
        int id = msgid.incrementAndGet();
        sessions.get(camId).send(cmd.put("msgid", id).toString());
        return id;
    }

    public void bye(long camId, ServerEvent event) throws JSONException, IOException {
        sessions.get(camId).send(new JSONObject().put("cmd", "bye").put("event", event.name()).toString());
    }

    /** The camera's next reply, or null after timeoutMs. */
    public JSONObject reply(long timeoutMs) throws InterruptedException {
        return replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Holds the API's replies until release(), as a slow network would. */
    public void hold() {
        held = new CountDownLatch(1);
    }

    public void release() {
        held.countDown();
    }

    private boolean authorized(String header) {
        return ("Token " + token).equals(header);
    }

    private void api(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            held.await(20, TimeUnit.SECONDS);
            Matcher m = API.matcher(ex.getRequestURI().getPath());
            JSONObject cam = m.matches() ? cameras.get(Long.parseLong(m.group(1))) : null;
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error("auth_failure", "Invalid token", status);
            } else if (cam == null) {
                status = 404;
                body = error("not_found", "No such camera", status);
            } else if (m.group(2) != null) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                body = new JSONObject().put("token", UUID.randomUUID().toString()).put("type", "media")
                        .put("expire", f.format(new Date(System.currentTimeMillis() + 3600_000)));
            } else {
                body = cam;
            }
        } catch (JSONException | InterruptedException e) {
            throw new IOException(e);
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject error(String type, String detail, int status) throws JSONException {
        return new JSONObject().put("errorType", type).put("errorDetail", detail).put("status", status);
    }

    private void session(WebSocket conn, NanoHTTPD.IHTTPSession handshake) {
        opened.incrementAndGet();
        String query = handshake.getQueryParameterString();
        Matcher m = CAM.matcher(handshake.getUri() + (query != null ? "?" + query : ""));
        try {
            if (!authorized(handshake.getHeaders().get("authorization")) || !m.matches()
                    || !cameras.containsKey(Long.parseLong(m.group(1)))) {
                conn.send(new JSONObject().put("cmd", "bye").put("event", ServerEvent.AUTH_FAILURE.name()).toString());
                conn.close(WebSocketFrame.CloseCode.PolicyViolation, "", false);
                return;
            }
            long camId = Long.parseLong(m.group(1));
            if (m.group(3) != null && m.group(3).equals(sids.get(camId))) {
                sessions.put(camId, conn);
                return;
            }
            String sid = UUID.randomUUID().toString();
            sids.put(camId, sid);
            String host = "127.0.0.1:" + http.getAddress().getPort();
            conn.send(new JSONObject().put("cmd", "hello").put("msgid", msgid.incrementAndGet())
                    .put("ca", "ws://127.0.0.1:" + ws.getListeningPort()).put("sid", sid)
                    .put("upload_url", "http://" + host + "/upload/" + camId + "/")
                    .put("media_server", "rtmp://" + host + "/live/" + camId).toString());
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
