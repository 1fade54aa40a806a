// Stand-in for the embedded HTTP server the uploader extends (NanoHTTPD of the 2.0/2.1 line, not
// served by the registry): hands on to org.nanohttpd:nanohttpd 2.3.1, with the members
// MyHTTPServer and MyService call. Every response closes its connection, as the upload parser
// leaves the end of the request unread. The system property "uploader.host" binds it to one
// address (tests: 127.0.0.1); unset, it listens on all.
package veg.network.mediaplayer.uploader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public abstract class NanoHTTPD {
    private int port;
    private o tempFileManagerFactory;
    private fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setTempFileManagerFactory(o factory) {
        tempFileManagerFactory = factory;
    }

    public abstract k serve(i session);

    public void start() throws IOException {
        fi.iki.elonen.NanoHTTPD s = new fi.iki.elonen.NanoHTTPD(System.getProperty("uploader.host"), port) {
            @Override
            public Response serve(final IHTTPSession session) {
                final n[] files = new n[1];
                try {
                    return NanoHTTPD.this.serve(new i() {
                        public void a(Map<String, String> parms) throws IOException, l {
                            try {
                                session.parseBody(parms);
                            } catch (ResponseException e) {
                                throw new l(e.getMessage());
                            }
                        }
                        public Map<String, String> b() { return session.getParms(); }
                        public Map<String, String> d() { return session.getHeaders(); }
                        public String e() { return session.getUri(); }
                        public j f() {
                            return session.getMethod() == Method.GET ? j.GET
                                    : session.getMethod() == Method.POST ? j.POST : null;
                        }
                        public InputStream g() { return session.getInputStream(); }
                        public n h() {
                            if (files[0] == null)
                                files[0] = tempFileManagerFactory.create();
                            return files[0];
                        }
                    });
                } finally {
                    if (files[0] != null)
                        files[0].clear();
                }
            }
        };
        try {
            s.start();
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        server = s;
    }

    public void stop() {
        if (server != null)
            server.stop();
    }

    public boolean isAlive() {
        return server != null && server.isAlive();
    }

    protected static void safeClose(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
        }
    }

    public interface i {
        void a(Map<String, String> files) throws IOException, l;
        Map<String, String> b();
        Map<String, String> d();
        String e();
        j f();
        InputStream g();
        n h();
    }

    public enum j { GET, POST }

    public static class k extends fi.iki.elonen.NanoHTTPD.Response {
        public enum b implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int status;
            private final String description;

            b(int status, String description) {
                this.status = status;
                this.description = description;
            }

            public String getDescription() { return status + " " + description; }
            public int getRequestStatus() { return status; }
        }

        public k(b status, String mimeType, String text) {
            this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
        }

        private k(b status, String mimeType, byte[] data) {
            super(status, mimeType, new ByteArrayInputStream(data), data.length);
            closeConnection(true);
        }

        public k(b status, String mimeType, InputStream data) {
            super(status, mimeType, data, -1);
            closeConnection(true);
        }

        public void a(String name, String value) {
            addHeader(name, value);
        }
    }

    public static class l extends Exception {
        public l(String message) {
            super(message);
        }
    }

    public interface m {
        String getName();
    }

    public interface n {
        m createTempFile() throws Exception;
        void clear();
    }

    public interface o {
        n create();
    }
}
