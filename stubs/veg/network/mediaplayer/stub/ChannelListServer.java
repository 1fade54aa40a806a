/*
 * Stand-in for the StreamLand channel-list server, which can't be had here: serves the channel
 * list XML file given to it (read again on every request) at the list's path, on a free port of
 * 127.0.0.1; other paths get 404. Point StreamLandList.HttpChannelsUrl at url().
 */
package veg.network.mediaplayer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ChannelListServer {

    public static final String PATH = "/rtsp_player_channels/webcams.xml";

    private final File list;
    private final HttpServer http;

    public ChannelListServer(File list) throws IOException {
        this.list = list;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body = PATH.equals(ex.getRequestURI().getPath()) && list.isFile() ? Files.readAllBytes(list.toPath()) : null;
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(body != null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
