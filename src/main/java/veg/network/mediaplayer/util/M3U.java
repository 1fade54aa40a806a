package veg.network.mediaplayer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an M3U playlist: each "#EXTINF:duration attributes,Title" line names the entry on the next
 * non-comment line. An entry without #EXTINF is titled by its URL.
 */
public class M3U {
    public static final String TAG = "M3U";

    public static class M3UChannel {
        public String title;
        public String url;
    }

    private List<M3UChannel> channels = new ArrayList<M3UChannel>();

    /**
     * Loads the playlist from an http(s) or file URL (a plain path is read as a file) and parses
     * it; the entries replace those of an earlier call.
     */
    public void getDataAndParse(String url) throws IOException {
        InputStream in;
        try {
            // new URL throws MalformedURLException for a string with no known protocol, and that
            // string is then read as a file path. Any other IOException reaches the caller.
            URLConnection con = new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            in = con.getInputStream();
        } catch (MalformedURLException e) {
            in = new FileInputStream(url); // no scheme: a file path
        }
        try {
            parse(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
        if (DebugGuard.LOG) Log.i(TAG, "getDataAndParse " + url + " channels=" + channels.size());
    }

    public List<M3UChannel> getChannelList() {
        return channels;
    }

    private void parse(BufferedReader reader) throws IOException {
        List<M3UChannel> list = new ArrayList<M3UChannel>();
        String title = null;
        String line;
        while ((line = reader.readLine()) != null) {
            // InputStreamReader keeps a UTF-8 byte order mark as a character. Without this removal
            // the first line would fail the "#" tests below.
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("#EXTINF:")) {
                // If two #EXTINF lines come before a URL, the later title wins.
                title = titleOf(line);
            } else if (!line.startsWith("#")) {
                M3UChannel ch = new M3UChannel();
                ch.url = line;
                // titleOf gives null when the line has no unquoted comma, and an empty string when
                // nothing follows the comma. In both cases the URL becomes the title.
                ch.title = (title == null || title.isEmpty()) ? line : title;
                list.add(ch);
                // The title is reset so it names one entry only.
                title = null;
            }
        }
        // The list is replaced only after a complete parse. A read error thrown above leaves the
        // earlier entries in place.
        channels = list;
    }

    // the text after the first comma outside quoted attribute values
    private static String titleOf(String extinf) {
        boolean quoted = false;
        // For example, in #EXTINF:-1 tvg-name="A, B",News the comma inside the quotes is skipped,
        // and the title is "News".
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted)
                return extinf.substring(i + 1).trim();
        }
        return null;
    }
}
