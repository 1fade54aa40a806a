/*
 * Stand-in for the portal, which can't be had here: a small working replacement of its bundle API
 * over HTTPS on 127.0.0.1 (port 443, as the client's URLs name none), with a self-signed
 * certificate for the portal's host name that it makes with the JDK's keytool. POST
 * /api/v1/bundle/ with {"access_token": ...} registers the token under a new code and answers the
 * bundle with a new session cookie; GET /api/v1/bundle/?code_id= answers a known code's bundle,
 * 404 for an unknown one, 401 without a session it handed out; while down, 503 with no body.
 */
package com.client.stub;

import com.client.api.session.SessionConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalStubServer extends NanoHTTPD {

    private static final String BUNDLE = "/api/v1/bundle/";
    private static final String CODE_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> bundles = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final File keyStore;
    private volatile boolean down;

    /** Serves host's bundle API on 127.0.0.1:port; the key and certificate go to dir/host.p12. */
    public PortalStubServer(String host, int port, File dir) throws IOException, GeneralSecurityException, InterruptedException {
        super("127.0.0.1", port);
        keyStore = new File(dir, host + ".p12");
        keyStore.delete();
        dir.mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", host, "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", password()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password().toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password().toCharArray());
        makeSecure(makeSSLSocketFactory(ks, kmf), null);
    }

    /** The PKCS12 file that holds the certificate (and key), for a client's trust store. */
    public File keyStore() {
        return keyStore;
    }

    public String password() {
        return "portal";
    }

    /** Forgets every session handed out, as the portal does when they expire. */
    public void expireSessions() {
        sessions.clear();
    }

    /** While down, every request is answered 503 with no body, as the portal's front answers then. */
    public void down(boolean down) {
        this.down = down;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (down) {
                Response r = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "");
                r.closeConnection(true);
                return r;
            }
            if (!BUNDLE.equals(session.getUri())) {
                return reply(Response.Status.NOT_FOUND, error("not_found", "No such resource"));
            }
            if (session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                String token = files.get("postData") == null ? "" : new JSONObject(files.get("postData")).optString("access_token");
                if (token.isEmpty()) {
                    return reply(Response.Status.BAD_REQUEST, error("bad_request", "No access_token"));
                }
                String code;
                do {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 8; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                    code = sb.toString();
                } while (bundles.containsKey(code));
                JSONObject bundle = new JSONObject().put("code_id", code).put("access_token", token);
                bundles.put(code, bundle);
                String sid = UUID.randomUUID().toString().replace("-", "");
                sessions.add(sid);
                Response r = reply(Response.Status.CREATED, bundle);
                r.addHeader("Set-Cookie", SessionConstants.COOKIE_NAME + "=" + sid + "; Path=/; Secure; HttpOnly");
                return r;
            }
            if (session.getMethod() != Method.GET) {
                return reply(Response.Status.METHOD_NOT_ALLOWED, error("not_allowed", "GET or POST"));
            }
            String sid = session.getCookies().read(SessionConstants.COOKIE_NAME);
            if (sid == null || !sessions.contains(sid)) {
                return reply(Response.Status.UNAUTHORIZED, error("auth_failure", "No valid session"));
            }
            List<String> codes = session.getParameters().get("code_id");
            JSONObject bundle = codes == null ? null : bundles.get(codes.get(0));
            if (bundle == null) {
                return reply(Response.Status.NOT_FOUND, error("not_found", "No such bundle"));
            }
            return reply(Response.Status.OK, bundle);
        } catch (IOException | ResponseException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private static JSONObject error(String type, String detail) throws JSONException {
        return new JSONObject().put("errorType", type).put("errorDetail", detail);
    }

    private static Response reply(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }
}
