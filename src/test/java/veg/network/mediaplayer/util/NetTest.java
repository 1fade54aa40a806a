package veg.network.mediaplayer.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class NetTest {

    @Test
    public void m3uFileGivesTitlesAndUrls() throws Exception {
        File f = File.createTempFile("list", ".m3u");
        f.deleteOnExit();
        // The list mixes a byte-order mark, CRLF and LF endings, a blank line, commas inside a
        // quoted attribute and inside the title, an #EXTVLCOPT line between #EXTINF and its URL, a
        // bare URL, and an #EXTINF with an empty title.
        Files.write(f.toPath(), ("\uFEFF#EXTM3U\r\n"
                + "#EXTINF:-1 tvg-name=\"A, B\" group-title=\"News\",Channel One, HD\r\n"
                + "#EXTVLCOPT:network-caching=1000\r\n"
                + "http://127.0.0.1/one.m3u8\r\n\r\n"
                + "rtsp://127.0.0.1/two\n"
                + "#EXTINF:10,\n"
                + "/sdcard/three.mp4\n").getBytes(StandardCharsets.UTF_8));

        M3U m3u = new M3U();
        m3u.getDataAndParse(f.toURI().toString());
        List<M3U.M3UChannel> list = m3u.getChannelList();

        assertEquals(3, list.size());
        assertEquals("Channel One, HD", list.get(0).title);
        assertEquals("http://127.0.0.1/one.m3u8", list.get(0).url);
        // A URL with no #EXTINF before it takes the URL as its title.
        assertEquals("rtsp://127.0.0.1/two", list.get(1).title);
        // An #EXTINF whose title is empty also falls back to the URL.
        assertEquals("/sdcard/three.mp4", list.get(2).title);
        assertEquals("/sdcard/three.mp4", list.get(2).url);
    }

    @Test
    public void httpClientReadsBodyAndGivesNullOnFailure() throws Exception {
        // Port 0 lets the system pick a free loopback port, so runs never clash on a fixed one.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            boolean ok = ex.getRequestURI().getPath().equals("/list.xml");
            // The é makes the body two bytes longer than its character count, so the client must
            // decode it as UTF-8 to match.
            byte[] body = (ok ? "<Channels>é</Channels>" : "no").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        int closedPort;
        // The port is bound and closed again at once, so a connection to it is expected to be
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpClientFactory client = new HttpClientFactory();
            assertEquals("<Channels>é</Channels>", client.getDataAsStringFromServerSynchro(base + "/list.xml"));
            // A 404 gives null, not the "no" body.
            assertNull(client.getDataAsStringFromServerSynchro(base + "/missing"));
            assertNull(client.getDataAsStringFromServerSynchro("http://127.0.0.1:" + closedPort + "/list.xml"));
        } finally {
            server.stop(0);
        }
    }
}
