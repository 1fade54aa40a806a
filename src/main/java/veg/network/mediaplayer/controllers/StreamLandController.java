/*
 * Keeps the StreamLand screen's state in one shared instance (which channel tab is selected and
 * what kind of scan is pending) and checks and parses channel links and keys. getInstance creates
 * the instance on first call. changeTabChannels and setScanType write the state that getItemTag
 * and the isSelectedTab and isScanType checks read. checkPlayerChannel and extractPlayerChannel
 * both read the "channel" query parameter. checkStreamerChannel screens a streamer value before
 * extractChannelData decodes it, because extractChannelData catches only JSON errors.
 */
package veg.network.mediaplayer.controllers;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import veg.network.mediaplayer.enums.StreamLandCheckChannel;
import veg.network.mediaplayer.enums.StreamLandScanType;
import veg.network.mediaplayer.enums.StreamLandTab;

public class StreamLandController {
    private static final String TAG = StreamLandController.class.getSimpleName();

    public static final int PERMISSIONS_REQUEST_PLAYER = 189174;
    public static final int PERMISSIONS_REQUEST_STREAMER = 289173;

    public static final String STREAMLAND_CHANNEL = "STREAMLAND_CHANNEL";
    public static final String STREAMLAND_CHANNEL_PLAY = "STREAMLAND_CHANNEL_PLAY";

    /**
     * getItemTag returns one of these two tags, chosen by the selected tab.
     */
    public static final String DB_TAG_PLAYBACK = "sl_play";
    public static final String DB_TAG_BROADCAST = "sl_broadcasts";

    private static StreamLandController mInstance = null;

    /**
     * Start state: the play tab is selected and no scan is pending.
     */
    private StreamLandTab mSelectedTabChannels = StreamLandTab.PLAY_CHANNELS;
    private StreamLandScanType mVxgScanType = StreamLandScanType.NONE;


    /**
     * Creates the instance on the first call and returns that same one afterwards; the constructor
     * is public, so an instance made with new does not share this state.
     */
    public static StreamLandController getInstance() {
        if (mInstance == null) {
            mInstance = new StreamLandController();
        }
        return mInstance;
    }

    public StreamLandController() {
        Log.i(TAG, "StreamLandController init");
    }

    public void changeTabChannels(StreamLandTab tabChannels) {
        mSelectedTabChannels = tabChannels;
    }

    /**
     * Only the presence of the "channel" query parameter matters, not its value: links ending in
     * ?channel=abc and ?channel= both give OK, while a link without the parameter gives
     * HAS_NOT_CHANNEL_PARAM.
     */
    public StreamLandCheckChannel checkPlayerChannel(String playerLink) {
        StreamLandCheckChannel check;

        Uri uri = Uri.parse(playerLink);

        if (uri != null) {
            String queryParameter = uri.getQueryParameter("channel");
            check = queryParameter != null
                    ? StreamLandCheckChannel.OK
                    : StreamLandCheckChannel.HAS_NOT_CHANNEL_PARAM;
        } else {
            check = StreamLandCheckChannel.INVALID_LINK;
        }

        return check;
    }

    /**
     * Returns the channel parameter, or an empty string when the link has none, so callers never
     * get null.
     */
    public String extractPlayerChannel(String playerLink) {
        String channel = "";

        Uri uri = Uri.parse(playerLink);

        if (uri != null) {
            String queryParameter = uri.getQueryParameter("channel");
            if (queryParameter != null) {
                channel = queryParameter;
            }
        }

        return channel;
    }

    public StreamLandCheckChannel checkStreamerChannel(String streamerChannel) {
        StreamLandCheckChannel check;

        // direct rtmp stream
        if (streamerChannel.startsWith("rtmp://")) {
            check = StreamLandCheckChannel.OK_DIRECT_RTMP;
        } else {
            try {
                // Malformed Base64 throws IllegalArgumentException, which is caught below; a key
                // that decodes to zero bytes is rejected as well.
                byte[] data = Base64.decode(streamerChannel, Base64.DEFAULT);
                String channelData = new String(data, "UTF-8");

                if (!channelData.isEmpty()) {
                    check = StreamLandCheckChannel.OK;
                } else {
                    check = StreamLandCheckChannel.INVALID_CHANNEL_KEY;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                check = StreamLandCheckChannel.INVALID_CHANNEL_KEY;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                check = StreamLandCheckChannel.INVALID_CHANNEL_KEY;
            }
        }

        return check;
    }

    /**
     * Decodes with the platform default charset, unlike the UTF-8 used in checkStreamerChannel. A
     * Base64 error is not caught here, so run checkStreamerChannel first. Returns null when the
     * decoded text is not a JSON object.
     */
    public JSONObject extractChannelData(String channelKey) {
        JSONObject jsonObject = null;
        String channelData = new String(Base64.decode(channelKey, Base64.DEFAULT));
        try {
            jsonObject = new JSONObject(channelData);
        } catch (JSONException ex) {
            // not valid JSON: null is returned
        }
        return jsonObject;
    }

    public String getItemTag() {
        // The broadcast tab maps to DB_TAG_BROADCAST; any other tab, play included, maps to
        // DB_TAG_PLAYBACK.
        return isSelectedTabBroadcasts()
                ? DB_TAG_BROADCAST
                : DB_TAG_PLAYBACK;
    }

    public boolean isSelectedTabPlay() {
        return mSelectedTabChannels == StreamLandTab.PLAY_CHANNELS;
    }

    public boolean isSelectedTabBroadcasts() {
        return mSelectedTabChannels == StreamLandTab.BROADCAST_CHANNELS;
    }

    public void setScanType(StreamLandScanType scanType) {
        mVxgScanType = scanType;
    }

    public StreamLandScanType getScanType() {
        return mVxgScanType;
    }

    public boolean isScanType_Player() {
        return mVxgScanType == StreamLandScanType.PLAYER;
    }

    public boolean isScanType_Streamer() {
        return mVxgScanType == StreamLandScanType.STREAMER;
    }
}
