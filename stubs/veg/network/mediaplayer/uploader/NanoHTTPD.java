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

/**
 * Wraps a NanoHTTPD 2.3.1 server that start() builds and starts, and passes each request on to
 * serve() through the older IHTTPSession shape; the temp-file manager for a request is made only
 * when first asked for, and cleared after serve() returns.
 */
public abstract class NanoHTTPD {
    private int port;
    private TempFileManagerFactory tempFileManagerFactory;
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

    public void setTempFileManagerFactory(TempFileManagerFactory factory) {
        tempFileManagerFactory = factory;
    }

    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        fi.iki.elonen.NanoHTTPD s = new fi.iki.elonen.NanoHTTPD(System.getProperty("uploader.host"), port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                final NanoHTTPD.TempFileManager[] files = new NanoHTTPD.TempFileManager[1];
                try {
                    return NanoHTTPD.this.serve(new NanoHTTPD.IHTTPSession() {
                        public void parseBody(Map<String, String> parms) throws IOException, NanoHTTPD.ResponseException {
                            try {
                                session.parseBody(parms);
                            } catch (fi.iki.elonen.NanoHTTPD.ResponseException e) {
                                throw new NanoHTTPD.ResponseException(e.getMessage());
                            }
                        }
                        public Map<String, String> getParms() { return session.getParms(); }
                        public Map<String, String> getHeaders() { return session.getHeaders(); }
                        public String getUri() { return session.getUri(); }
                        public NanoHTTPD.Method getMethod() {
                            // Only GET and POST are mapped; any other method, such as PUT or HEAD,
                            // gives null here, whereas the library's Method enum names those too.
                            return session.getMethod() == fi.iki.elonen.NanoHTTPD.Method.GET ? NanoHTTPD.Method.GET
                                    : session.getMethod() == fi.iki.elonen.NanoHTTPD.Method.POST ? NanoHTTPD.Method.POST : null;
                        }
                        public InputStream getInputStream() { return session.getInputStream(); }
                        public NanoHTTPD.TempFileManager getTempFileManager() {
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

    public interface IHTTPSession {
        void parseBody(Map<String, String> files) throws IOException, ResponseException;
        Map<String, String> getParms();
        Map<String, String> getHeaders();
        String getUri();
        Method getMethod();
        InputStream getInputStream();
        TempFileManager getTempFileManager();
    }

    public enum Method { GET, POST }

    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
        /**
         * Only four statuses are defined, far fewer than the library's Status enum.
         */
        public enum Status implements fi.iki.elonen.NanoHTTPD.Response.IStatus {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int status;
            private final String description;

            Status(int status, String description) {
                this.status = status;
                this.description = description;
            }

            public String getDescription() { return status + " " + description; }
            public int getRequestStatus() { return status; }
        }

        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
        }

        private Response(Status status, String mimeType, byte[] data) {
            super(status, mimeType, new ByteArrayInputStream(data), data.length);
            closeConnection(true);
        }

        public Response(Status status, String mimeType, InputStream data) {
            super(status, mimeType, data, -1);
            closeConnection(true);
        }
    }

    public static class ResponseException extends Exception {
        public ResponseException(String message) {
            super(message);
        }
    }

    public interface TempFile {
        String getName();
    }

    public interface TempFileManager {
        TempFile createTempFile() throws Exception;
        void clear();
    }

    public interface TempFileManagerFactory {
        TempFileManager create();
    }
}
