/*
 * Keeps the app's player, streamer, recorder and UI settings as public fields on one shared
 * instance, backed by the default SharedPreferences. The first getInstance(Context) creates the
 * instance and fills the fields with one of two loaders, chosen by the static player_type. It then
 * saves them straight back, so loader defaults and corrections reach storage. Callers read and
 * change the fields directly, and the changes persist only when savePrefSettings runs. The generic
 * get/set*ValueForKey methods read and write single keys and bypass the fields; they share the
 * lazily created preferences and editor with the loaders and the save.
 */
package veg.network.mediaplayer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.library.R;

/**
 * Holds no synchronization around the fields themselves. Only instance creation is guarded, so a
 * caller that writes fields from several threads must order those writes itself.
 */
public class SharedSettings {
    public final static String TAG = "SharedSettings";

    /**
     * Assigned only inside the synchronized getInstance(Context) and never reset, so one instance
     * lives for the rest of the process once created.
     */
    private static volatile SharedSettings _inst = null;
    /**
     * Read only when the instance is first created. Nonzero selects loadPrefSettings1 and zero
     * selects loadPrefSettings, so changing it afterwards does not reload an existing instance.
     */
    private static int player_type = 0;
	
    /**
     * The initializers below hold only until a loader runs, and the loaders pass their own
     * defaults for missing keys. Those defaults can differ: AllowFullscreenMode starts false here,
     * but a missing key loads as true.
     */
    public boolean AllowFullscreenMode = false;  // @string/pref_def_AllowFullscreenMode
    public int LockPlayerViewOrientation = 0;	  // @string/pref_def_LockPlayerViewOrientation
    public boolean AllowPlayStreamsSequentially = true;
    public int connectionProtocol = -1;        // @string/pref_def_protocol
    public int connectionDetectionTime = 5000;	  // @string/pref_def_connectionDetectionTime in milliseconds
    public int connectionBufferingTime = 1000;	  // @string/pref_def_connectionBufferingTime in milliseconds
    public int latencyControl = -2;           // @string/pref_def_LatencyControl stream latency settings mode
    public int decoderType = 1;
    public int decoderNumberOfCpuCores = 0; // use automatic selection by default
    public int rendererType = 1;
    public int rendererEnableColorVideo = 1;	  // @string/pref_def_EnableColorVideo
    public int rendererEnableAspectRatio = 1;     // @string/pref_def_EnableAspectRatio
    public int rendererAspectRatioMode = 1;       // 0=nozoom 1=zoom 2=fill
    public int rendererAspectRatioZoomModePercent = 100;
    /**
     * Neither loader nor savePrefSettings reads or writes the zoom-percent and move fields. Values
     * set on them last only as long as this instance.
     */
    public int rendererAspectRatioMoveModeX = -1;
    public int rendererAspectRatioMoveModeY = -1;

    public int GestureControlRight = 1;  // @string/pref_def_GestureControlRight
    public int GestureControlLeft = 3;   // @string/pref_def_GestureControlLeft
    public int GestureControlDoubleTap = 0; // @string/pref_def_GestureControlDoubleTap
    public int GestureControlRightSwipe = 0; // @string/pref_def_GestureControlRightSwipe
    public int GestureControlLeftSwipe = 0; // @string/pref_def_GestureControlLeftSwipe
    public int synchroEnable = 1;         //@string/pref_def_synchro_enable
    public int synchroNeedDropVideoFrames = 0; // 1=drop video frames, off by default
    public int synchroNeedDropVideoFramesOnFast = 1; // 1=drop video frames on fast playback, on by default
    public int streamer_streamLatency = 0;    // latency mode. 0=low_latency, other=best_latency
    public int streamer_videoBitrate = 500;   // default bitrate in Kb/s               // @string/pref_def_Streamer_VideoBitrate
    public int streamer_videoFrameRate = 30;  // default fps                           // @string/pref_def_Streamer_VideoFrameRate
    public int streamer_videoResolution = 0;  // 0=640x480 1=320x240, 2=176x144        // @string/pref_def_Streamer_VideoResolution
    public int streamer_cameraFacing = 0;     // 0=LEGACY, 1=FRONT, 2=BACK             // @string/pref_def_Streamer_CameraFacing
    public int streamer_bitrateMode = 1;      // 0=Constant Quality, 1=Variable Bitrate, 2=Constant Bitrate
    public boolean streamer_audio_enable = true;
    public int streamer_audio_bitrate = 32;   // default bitrate in Kb/s               // @string/pref_def_Streamer_AudioBitrate
    public int connectionABR = 0;             // enable adaptive bit rate
	
    // tabs AVE
    public int selectedTabNum = 0;             // last selected tab
    public int savedTabNumForSavedId = 0;      // saved tab num for SaveId item menu
    public int selectedPosTab0 = 0;            // last selected position in saved list
    public String selectedItemSTab0 = "";      // full item for last selected position in saved list
    public int selectedPosTab1 = 0;            // last selected position in local media list
    public String selectedItemSTab1 = "";      // full item for last selected position in local media list
    public int selectedPosTab2 = 0;            // last selected position in dlna media list
    public String selectedItemSTab2 = "";      // full item for last selected position in dlna media list
    public int selectedPosTab3 = 0;            // last selected position in m3u list
    public String selectedItemSTab3 = "";      // full item for last selected position in m3u media list
    public int selectedPosTab4 = 0;            // last selected position in e2 list
    public String selectedItemSTab4 = "";      // full item for last selected position in e2 media list
	
    // common settings
    public boolean showThumbnails = true;     // @string/pref_def_ShowThumbnails
    public int thumbnailThreadCount = 2;      // @string/pref_def_threadcount
    public boolean thumbnailAlwaysUpdateWhenVisible = false; // @string/pref_def_AlwaysUpdateThumbnailVisible
    public boolean showPreview = false;       // @string/pref_def_ShowPreview
    public boolean enablePreviewMove = true;  // @string/pref_def_enablePreviewMove
    public boolean hidePreviewOnDisconnect = false;// @string/pref_def_HidePreviewOnDisconnect
    public int fileslistGroupBy = 1;          // @string/pref_def_fileslistGroupBy
    public boolean fileslistAddAudio = false; // @string/pref_def_fileslistAddAudio
    public boolean audioFadeOnStart = true;   // @string/pref_def_AudioFadeOnStart
    public boolean audioFadeOnSeek = true;    // @string/pref_def_AudioFadeOnSeek
    public boolean audioFadeOnRate = true;    // @string/pref_def_AudioFadeOnRate
    public boolean hintOnSeek = true;         // @string/pref_def_HintOnSeek
    public boolean hintOnZoom = true;         // @string/pref_def_HintOnZoom
    public boolean hintOnMove = true;         // @string/pref_def_HintOnMove
    public int previewRightMarginInDP = 8;
    public int previewMinBottomMarginInDP = 8;
    public int previewCurBottomMarginInDP = 8;
    public int previewCurBottomMarginInProcent = 0;
    public boolean resumePlayFromLastPosition = false;
    public int playerShowInfo = 4;  // @string/pref_def_PlayerShowInfo (0-nothing, 4-most)
	public int playerShowInfoVer = 1;
	
    // Recorder
    public boolean RecordOn = true;           // @string/pref_def_RecordOn
    public int RecordQuota = 512;             // @string/pref_def_RecordQuota
    public int RecordFlags = 1;               // @string/pref_def_RecordFlags
    public int RecordSplitByTime = 120;       // @string/pref_def_RecordSplitByTime (sec)
    public int RecordSplitBySize = 10;        // @string/pref_def_RecordSplitBySize (Mb)
    public boolean RecordVideoOnly = false;   // @string/pref_def_RecordVideoOnly
    public boolean RecordOnStart = false;     // @string/pref_def_RecordOnStart
    public int RecordStop = 0;                // @string/pref_def_RecordStop (min)
    public boolean RecordOnFiles = true;      // @string/pref_def_RecordOnFiles
	
    // Uploader
    public int UploaderMaxSize = 0;           // @string/pref_def_UploaderMaxSize
	
    /**
     * Stored under the key "SortOrder", not under the field name.
     */
    public int mSortOrder = 0;                // current file sort order
    /**
     * Stored as "SortOrder_trim". When that key is missing, both loaders fall back to the value
     * just loaded for mSortOrder.
     */
    public int mSortOrder_trim = 0;           // current file sort order until "/"

    /**
     * Both loaders fill this from "RecordPath". When the key is missing, it defaults to the public
     * DCIM directory joined with the recorder_path string resource.
     */
    public String RecordPath = "";            // String for recorder path
    
    /**
     * Used for every lazy preferences lookup and for the product checks in loadPrefSettings. It is
     * held for the whole life of the singleton.
     */
    private Context m_Context = null;
    /**
     * Created on first use by whichever method needs it, and reused after that.
     */
    private SharedPreferences settings = null;
    /**
     * One editor is created lazily and shared by savePrefSettings and every setter, each of which
     * commits after its puts.
     */
    private SharedPreferences.Editor editor = null;
    
    private SharedSettings() {
        this.m_Context = null;
    }

    /**
     * Keeps the context as given. The singleton holds it for as long as the process runs.
     */
    private SharedSettings(Context context) {
        this.m_Context = context;
    }

    /**
     * Does not create anything. It returns null until getInstance(Context) has run at least once,
     * so callers that may run first must use the context variant.
     */
    public static synchronized SharedSettings getInstance() {
        return _inst;
    }

    /**
     * Only the first call uses the context; later calls return the existing instance and ignore
     * their argument. Creation, loading and saving all happen under the class lock, so two racing
     * first calls cannot build two instances.
     */
    public static synchronized SharedSettings getInstance(Context context) {
        if (_inst == null) {
            _inst = new SharedSettings(context);
            // The branch depends on set_player_type having been called before this point.
            // Otherwise player_type is still 0 and loadPrefSettings is used.
            if(player_type != 0) {
                _inst.loadPrefSettings1();
            }
            else {
                _inst.loadPrefSettings();
            }
            // Writes the loaded values back at once. Defaults used for missing keys, the
            // playerShowInfo version update and the recorder minimums therefore become stored
            // values.
            _inst.savePrefSettings();
        }
        return _inst;
    }
	
    /**
     * Not synchronized, and it only matters before the first getInstance(Context). After that the
     * loader choice is fixed.
     */
    public static void set_player_type(int player_type) {
        SharedSettings.player_type = player_type;
    }
	
    /**
     * An empty key returns false without touching storage, and a null key throws
     * NullPointerException from isEmpty. A key that is absent also yields false. As with
     * SharedPreferences, a key stored as another type makes getBoolean throw ClassCastException.
     */
    public boolean getBooleanValueForKey(String Key) {
        boolean res = false;
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            res = settings.getBoolean(Key, false);
        }
        return res;
    }

    /**
     * Same rules as the boolean getter, returning 0 for an empty or absent key. A key stored as a
     * long or boolean makes getInt throw ClassCastException instead of converting.
     */
    public int getIntValueForKey(String Key) {
        int res = 0;
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            res = settings.getInt(Key, 0);
        }
        return res;
    }
    
    /**
     * Returns 0 for an empty or absent key. It only reads values written with putLong, for example
     * by setLongValueForKey, because int values are stored as a different type.
     */
    public long getLongValueForKey(String Key) {
        long res = 0;
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            res = settings.getLong(Key, 0);
        }
        return res;
    }
	
    /**
     * Fills every persisted field from storage, passing a default for keys never saved. Some
     * defaults depend on product checks from MainActivity. It also upgrades old playerShowInfo
     * values and raises recorder quotas and split sizes that are too small. It does not write
     * anything back; getInstance(Context) saves right afterwards.
     */
    public void loadPrefSettings() {

        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
        }

        AllowFullscreenMode = settings.getBoolean("AllowFullscreenMode", true);
        LockPlayerViewOrientation = settings.getInt("LockPlayerViewOrientation", 0);
        AllowPlayStreamsSequentially = settings.getBoolean("AllowPlayStreamsSequentially", true);
        connectionProtocol = settings.getInt("connectionProtocol", -1);
        // default connectionDetectionTime (5000)
        connectionDetectionTime = settings.getInt("connectionDetectionTime", 5000);
        // default connectionBufferingTime (1000)
        connectionBufferingTime = settings.getInt("connectionBufferingTime", 1000);
        latencyControl = settings.getInt("latencyControl", -2);
        decoderType = settings.getInt("decoderType", 1);
        rendererType = settings.getInt("rendererType", 1);
        rendererEnableColorVideo = settings.getInt("rendererEnableColorVideo", 1);
        rendererEnableAspectRatio = settings.getInt("rendererEnableAspectRatio", 1);
        rendererAspectRatioMode = settings.getInt("rendererAspectRatioMode", 1);
        GestureControlRight = settings.getInt("GestureControlRight", 1);
        // The left-gesture default is 2 for the IPTV or RTSP player and 3 otherwise. A stored
        // value always wins over either default.
        if(MainActivity.isIPTVPlayer(m_Context) || MainActivity.isRTSPPlayer(m_Context))
        {
            GestureControlLeft = settings.getInt("GestureControlLeft", 2);
        }
        else
        {
            GestureControlLeft = settings.getInt("GestureControlLeft", 3);
        }
        // A missing key gives 1 here, although the field starts at 0 and loadPrefSettings1 uses 0.
        GestureControlDoubleTap = settings.getInt("GestureControlDoubleTap", 1);
        GestureControlRightSwipe = settings.getInt("GestureControlRightSwipe", 0);
        GestureControlLeftSwipe = settings.getInt("GestureControlLeftSwipe", 0);
        synchroEnable = settings.getInt("synchroEnable", 1);
        synchroNeedDropVideoFrames = settings.getInt("synchroNeedDropVideoFrames", 0);
        synchroNeedDropVideoFramesOnFast = settings.getInt("synchroNeedDropVideoFramesOnFast", 1);
        connectionABR = settings.getInt("connectionABR", 0);
        
        // tabs AVE
        selectedTabNum = settings.getInt("selectedTabNum", 5);
        selectedPosTab0 = settings.getInt("selectedPosTab0", 0);
        selectedPosTab1 = settings.getInt("selectedPosTab1", 0);
        selectedPosTab2 = settings.getInt("selectedPosTab2", 0);
        selectedPosTab3 = settings.getInt("selectedPosTab3", 0);
        selectedPosTab4 = settings.getInt("selectedPosTab4", 0);
        selectedItemSTab0 = settings.getString("selectedItemSTab0", "");
        selectedItemSTab1 = settings.getString("selectedItemSTab1", "");
        selectedItemSTab2 = settings.getString("selectedItemSTab2", "");
        selectedItemSTab3 = settings.getString("selectedItemSTab3", "");
        selectedItemSTab4 = settings.getString("selectedItemSTab4", "");
        savedTabNumForSavedId = settings.getInt("savedTabNumForSavedId", 0);
        
        // common settings
        showPreview = settings.getBoolean("showPreview", false);
        enablePreviewMove = settings.getBoolean("enablePreviewMove", true);
        hidePreviewOnDisconnect = settings.getBoolean("hidePreviewOnDisconnect", false);
        fileslistGroupBy = settings.getInt("fileslistGroupBy", 1);
        showThumbnails = settings.getBoolean("showThumbnails", true);
        thumbnailThreadCount = settings.getInt("thumbnailThreadCount", 2);
        thumbnailAlwaysUpdateWhenVisible = settings.getBoolean("thumbnailAlwaysUpdateWhenVisible", false);
        fileslistAddAudio = settings.getBoolean("fileslistAddAudio", false);
        audioFadeOnStart = settings.getBoolean("audioFadeOnStart", true);
        audioFadeOnSeek = settings.getBoolean("audioFadeOnSeek", true);
        audioFadeOnRate = settings.getBoolean("audioFadeOnRate", true);
        hintOnSeek = settings.getBoolean("hintOnSeek", true);
        hintOnZoom = settings.getBoolean("hintOnZoom", true);
        hintOnMove = settings.getBoolean("hintOnMove", true);
        // default streamer_videoBitrate
        streamer_videoBitrate = settings.getInt("streamer_videoBitrate", 500);
        // streamer_videoFrameRate
        streamer_videoFrameRate = settings.getInt("streamer_videoFrameRate", 30);
        // streamer_videoResolution
        streamer_videoResolution = settings.getInt("streamer_videoResolution", 0);
        // streamer_cameraFacing
        streamer_cameraFacing = settings.getInt("streamer_cameraFacing", 0);
        streamer_bitrateMode = settings.getInt("streamer_bitrateMode", 1);
        // streamer_streamLatency
        streamer_streamLatency = settings.getInt("streamer_streamLatency", 0);
        streamer_audio_enable = settings.getBoolean("streamer_audio_enable", true);
        streamer_audio_bitrate = settings.getInt("streamer_audio_bitrate", 32);
        previewCurBottomMarginInDP = settings.getInt("previewCurBottomMarginInDP", 8);
        previewMinBottomMarginInDP = settings.getInt("previewMinBottomMarginInDP", 8);
        previewCurBottomMarginInProcent = settings.getInt("previewCurBottomMarginInProcent", 0);
        resumePlayFromLastPosition = settings.getBoolean("resumePlayFromLastPosition", false);
        // player show info
        playerShowInfo = settings.getInt("playerShowInfo", 4);
		// older schema (version < 1): low values are reset to default 4
        playerShowInfoVer = settings.getInt("playerShowInfoVer", 0);
        // A missing version key reads as 0 and triggers the upgrade. For example, stored
        // playerShowInfo 1 with no version becomes 4, while stored 3 stays 3. Setting the version
        // to 1 means the next save stores it, so the upgrade runs only once.
        if(playerShowInfoVer < 1) {
            playerShowInfoVer = 1;
            if(playerShowInfo < 2) {
                playerShowInfo = 4;
            }
        }
        // recorder
        RecordOn = settings.getBoolean("RecordOn", true);
        RecordQuota = settings.getInt("RecordQuota", 512);
        RecordFlags = settings.getInt("RecordFlags", 0x1);
        RecordSplitByTime = settings.getInt("RecordSplitByTime", 120);
        RecordSplitBySize = settings.getInt("RecordSplitBySize", 10);
        RecordVideoOnly = settings.getBoolean("RecordVideoOnly", false);
        RecordOnStart = settings.getBoolean("RecordOnStart", false);
        RecordOnFiles = settings.getBoolean("RecordOnFiles", true);
        // A missing key gives 0 minutes on the pro version and 60 otherwise. A stored value is
        // used as it is on either version.
        RecordStop = settings.getInt("RecordStop", MainActivity.isProVersion(m_Context) ? 0 : 60);
        //RecordPath
		RecordPath = settings.getString("RecordPath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + m_Context.getString(R.string.recorder_path));
		
		// Minimums applied after loading: quota at least 10, split time and split size at least 1.
		// For example, a stored quota of 0 loads as 10 and is stored as 10 by the save in
		// getInstance(Context).
		if(RecordQuota < 10) {
			RecordQuota = 10;
		}
		if(RecordSplitByTime < 1) {
			RecordSplitByTime = 1;
		}
		if(RecordSplitBySize < 1) {
			RecordSplitBySize = 1;
		}

        mSortOrder = settings.getInt("SortOrder", 0);
        mSortOrder_trim = settings.getInt("SortOrder_trim", mSortOrder);
    }

    /**
     * Loads the same keys as loadPrefSettings but with several different defaults for missing
     * keys. These are playerShowInfo 1, fileslistGroupBy 0, resumePlayFromLastPosition true,
     * hintOnMove false, left gesture 2, double tap 0, RecordFlags 0, and recorder splits of 300
     * seconds and 100 MB. It applies no recorder minimums and uses no product checks. Like the
     * other loader, it leaves writing back to the caller.
     */
    public void loadPrefSettings1() {

        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
        }

        // load main settings
        showPreview = settings.getBoolean("showPreview", false);
        enablePreviewMove = settings.getBoolean("enablePreviewMove", true);
        hidePreviewOnDisconnect = settings.getBoolean("hidePreviewOnDisconnect", false);
        AllowPlayStreamsSequentially = settings.getBoolean("AllowPlayStreamsSequentially", true);
        showThumbnails = settings.getBoolean("showThumbnails", true);
        thumbnailThreadCount = settings.getInt("thumbnailThreadCount", 2);
        thumbnailAlwaysUpdateWhenVisible = settings.getBoolean("thumbnailAlwaysUpdateWhenVisible", false);
        playerShowInfo = settings.getInt("playerShowInfo", 1);
        fileslistGroupBy = settings.getInt("fileslistGroupBy", 0);
		// if was 0 (another schema) -> set default 1
        playerShowInfoVer = settings.getInt("playerShowInfoVer", 0);
        // The upgrade here only raises values below 1. For example, stored 0 with no version key
        // becomes 1, and stored 2 stays 2. The version becomes 1 so the check does not repeat
        // after the next save.
        if(playerShowInfoVer < 1) {
            playerShowInfoVer = 1;
            if(playerShowInfo < 1) {
                playerShowInfo = 1;
            }
        }
		
        // load player settings
        resumePlayFromLastPosition = settings.getBoolean("resumePlayFromLastPosition", true);
        AllowFullscreenMode = settings.getBoolean("AllowFullscreenMode", true);
        rendererEnableAspectRatio = settings.getInt("rendererEnableAspectRatio", 1);
        GestureControlRight = settings.getInt("GestureControlRight", 1);
        // This loader uses a fixed default of 2, with no check on which player is running.
        GestureControlLeft = settings.getInt("GestureControlLeft", 2);
        GestureControlRightSwipe = settings.getInt("GestureControlRightSwipe", 0);
        GestureControlDoubleTap = settings.getInt("GestureControlDoubleTap", 0);
        GestureControlLeftSwipe = settings.getInt("GestureControlLeftSwipe", 0);
        hintOnSeek = settings.getBoolean("hintOnSeek", true);
        hintOnZoom = settings.getBoolean("hintOnZoom", true);
        hintOnMove = settings.getBoolean("hintOnMove", false);
        // default streamer_videoBitrate
        streamer_videoBitrate = settings.getInt("streamer_videoBitrate", 500);
        // streamer_videoFrameRate
        streamer_videoFrameRate = settings.getInt("streamer_videoFrameRate", 30);
        // streamer_videoResolution
        streamer_videoResolution = settings.getInt("streamer_videoResolution", 0);
        // streamer_cameraFacing
        streamer_cameraFacing = settings.getInt("streamer_cameraFacing", 0);
        streamer_bitrateMode = settings.getInt("streamer_bitrateMode", 1);
        // streamer_streamLatency
        streamer_streamLatency = settings.getInt("streamer_streamLatency", 0);
        streamer_audio_enable = settings.getBoolean("streamer_audio_enable", true);
        streamer_audio_bitrate = settings.getInt("streamer_audio_bitrate", 32);
        fileslistAddAudio = settings.getBoolean("fileslistAddAudio", false);
        audioFadeOnStart = settings.getBoolean("audioFadeOnStart", true);
        audioFadeOnSeek = settings.getBoolean("audioFadeOnSeek", true);
        audioFadeOnRate = settings.getBoolean("audioFadeOnRate", true);
        decoderType = settings.getInt("decoderType", 1);
        rendererType = settings.getInt("rendererType", 1);
        rendererEnableColorVideo = settings.getInt("rendererEnableColorVideo", 1);
        rendererAspectRatioMode = settings.getInt("rendererAspectRatioMode", 1);
        synchroEnable = settings.getInt("synchroEnable", 1);
        synchroNeedDropVideoFrames = settings.getInt("synchroNeedDropVideoFrames", 0);
        synchroNeedDropVideoFramesOnFast = settings.getInt("synchroNeedDropVideoFramesOnFast", 1);
        connectionProtocol = settings.getInt("connectionProtocol", -1);
        // default connectionDetectionTime (5000)
        connectionDetectionTime = settings.getInt("connectionDetectionTime", 5000);
        // default connectionBufferingTime (1000)
        connectionBufferingTime = settings.getInt("connectionBufferingTime", 1000);
        connectionABR = settings.getInt("connectionABR", 0);
        latencyControl = settings.getInt("latencyControl", -2);
        // recorder
        RecordOn = settings.getBoolean("RecordOn", true);
        RecordQuota = settings.getInt("RecordQuota", 512);
        RecordFlags = settings.getInt("RecordFlags", 0x0);
        RecordSplitByTime = settings.getInt("RecordSplitByTime", 300);
        RecordSplitBySize = settings.getInt("RecordSplitBySize", 100);
        RecordVideoOnly = settings.getBoolean("RecordVideoOnly", false);
        RecordOnStart = settings.getBoolean("RecordOnStart", false);
        RecordOnFiles = settings.getBoolean("RecordOnFiles", true);
        // Ignores any stored value and sets 0. The save in getInstance(Context) then overwrites
        // the stored "RecordStop" with 0.
        RecordStop = 0;
        //RecordPath
		RecordPath = settings.getString("RecordPath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + m_Context.getString(R.string.recorder_path));
        
        LockPlayerViewOrientation = settings.getInt("LockPlayerViewOrientation", 0);
		
        // tabs AVE
        selectedTabNum = settings.getInt("selectedTabNum", 5);
        selectedPosTab0 = settings.getInt("selectedPosTab0", 0);
        selectedPosTab1 = settings.getInt("selectedPosTab1", 0);
        selectedPosTab2 = settings.getInt("selectedPosTab2", 0);
        selectedPosTab3 = settings.getInt("selectedPosTab3", 0);
        selectedPosTab4 = settings.getInt("selectedPosTab4", 0);
        selectedItemSTab0 = settings.getString("selectedItemSTab0", "");
        selectedItemSTab1 = settings.getString("selectedItemSTab1", "");
        selectedItemSTab2 = settings.getString("selectedItemSTab2", "");
        selectedItemSTab3 = settings.getString("selectedItemSTab3", "");
        selectedItemSTab4 = settings.getString("selectedItemSTab4", "");
        savedTabNumForSavedId = settings.getInt("savedTabNumForSavedId", 0);
        previewCurBottomMarginInDP = settings.getInt("previewCurBottomMarginInDP", 8);
        previewMinBottomMarginInDP = settings.getInt("previewMinBottomMarginInDP", 8);
        previewCurBottomMarginInProcent = settings.getInt("previewCurBottomMarginInProcent", 0);
        
        mSortOrder = settings.getInt("SortOrder", 0);
        mSortOrder_trim = settings.getInt("SortOrder_trim", mSortOrder);
    }
	
    /**
     * Puts each persisted field under the same key the loaders read, then commits in one step. The
     * zoom-percent and move fields, decoderNumberOfCpuCores, previewRightMarginInDP and
     * UploaderMaxSize are not written. Any key written by a setter with the same name as a field
     * is replaced here by the field's current value.
     */
    public void savePrefSettings() {
        if (settings == null) {
            settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
        }
        // The cached editor is reused across calls. Puts collect in it until a commit, so each
        // commit here or in a setter also applies whatever else was put on it.
        if (editor == null) {
            editor = settings.edit();
        }
        editor.putBoolean("AllowFullscreenMode", AllowFullscreenMode);
        editor.putInt("LockPlayerViewOrientation", LockPlayerViewOrientation);
        editor.putBoolean("AllowPlayStreamsSequentially", AllowPlayStreamsSequentially);
        editor.putInt("connectionProtocol", connectionProtocol);
        editor.putInt("connectionDetectionTime", connectionDetectionTime);
        editor.putInt("connectionBufferingTime", connectionBufferingTime);
        editor.putInt("latencyControl", latencyControl);
        editor.putInt("decoderType", decoderType);
        editor.putInt("rendererType", rendererType);
        editor.putInt("rendererEnableColorVideo", rendererEnableColorVideo);
        editor.putInt("rendererEnableAspectRatio", rendererEnableAspectRatio);
        editor.putInt("rendererAspectRatioMode", rendererAspectRatioMode);
        editor.putInt("GestureControlRight", GestureControlRight);
        editor.putInt("GestureControlLeft", GestureControlLeft);
        editor.putInt("GestureControlDoubleTap", GestureControlDoubleTap);
        editor.putInt("GestureControlRightSwipe", GestureControlRightSwipe);
        editor.putInt("GestureControlLeftSwipe", GestureControlLeftSwipe);
        editor.putInt("synchroEnable", synchroEnable);
        editor.putInt("synchroNeedDropVideoFrames", synchroNeedDropVideoFrames);
        editor.putInt("synchroNeedDropVideoFramesOnFast", synchroNeedDropVideoFramesOnFast);
        editor.putInt("connectionABR", connectionABR);
        
        // tabs AVE
        editor.putInt("selectedTabNum", selectedTabNum);
        editor.putInt("selectedPosTab0", selectedPosTab0);
        editor.putInt("selectedPosTab1", selectedPosTab1);
        editor.putInt("selectedPosTab2", selectedPosTab2);
        editor.putInt("selectedPosTab3", selectedPosTab3);
        editor.putInt("selectedPosTab4", selectedPosTab4);
        editor.putString("selectedItemSTab0", selectedItemSTab0);
        editor.putString("selectedItemSTab1", selectedItemSTab1);
        editor.putString("selectedItemSTab2", selectedItemSTab2);
        editor.putString("selectedItemSTab3", selectedItemSTab3);
        editor.putString("selectedItemSTab4", selectedItemSTab4);
        editor.putInt("savedTabNumForSavedId", savedTabNumForSavedId);
        
        // common settings
        editor.putBoolean("showPreview", showPreview);
        editor.putBoolean("enablePreviewMove", enablePreviewMove);
        editor.putBoolean("hidePreviewOnDisconnect", hidePreviewOnDisconnect);
        editor.putInt("fileslistGroupBy", fileslistGroupBy);
        editor.putBoolean("showThumbnails", showThumbnails);
        editor.putInt("thumbnailThreadCount", thumbnailThreadCount);
        editor.putBoolean("thumbnailAlwaysUpdateWhenVisible", thumbnailAlwaysUpdateWhenVisible);
        editor.putBoolean("fileslistAddAudio", fileslistAddAudio);
        editor.putBoolean("audioFadeOnStart", audioFadeOnStart);
        editor.putBoolean("audioFadeOnSeek", audioFadeOnSeek);
        editor.putBoolean("audioFadeOnRate", audioFadeOnRate);
        editor.putBoolean("hintOnSeek", hintOnSeek);
        editor.putBoolean("hintOnZoom", hintOnZoom);
        editor.putBoolean("hintOnMove", hintOnMove);
        editor.putInt("streamer_videoBitrate", streamer_videoBitrate);
        editor.putInt("streamer_videoFrameRate", streamer_videoFrameRate);
        editor.putInt("streamer_videoResolution", streamer_videoResolution);
        editor.putInt("streamer_cameraFacing", streamer_cameraFacing);
        editor.putInt("streamer_bitrateMode", streamer_bitrateMode);
        editor.putInt("streamer_streamLatency", streamer_streamLatency);
        editor.putBoolean("streamer_audio_enable", streamer_audio_enable);
        editor.putInt("streamer_audio_bitrate", streamer_audio_bitrate);
        editor.putInt("previewCurBottomMarginInDP", previewCurBottomMarginInDP);
        editor.putInt("previewMinBottomMarginInDP", previewMinBottomMarginInDP);
        editor.putInt("previewCurBottomMarginInProcent", previewCurBottomMarginInProcent);
        editor.putBoolean("resumePlayFromLastPosition", resumePlayFromLastPosition);
        editor.putInt("playerShowInfo", playerShowInfo);
        editor.putInt("playerShowInfoVer", playerShowInfoVer);
        editor.putBoolean("RecordOn", RecordOn);
        editor.putInt("RecordQuota", RecordQuota);
        editor.putInt("RecordFlags", RecordFlags);
        editor.putInt("RecordSplitByTime", RecordSplitByTime);
        editor.putInt("RecordSplitBySize", RecordSplitBySize);
        editor.putBoolean("RecordVideoOnly", RecordVideoOnly);
        editor.putBoolean("RecordOnStart", RecordOnStart);
        editor.putInt("RecordStop", RecordStop);
        editor.putBoolean("RecordOnFiles", RecordOnFiles);
        editor.putString("RecordPath", RecordPath);
        editor.putInt("SortOrder", mSortOrder);
        editor.putInt("SortOrder_trim", mSortOrder_trim);
        // SharedPreferences.commit writes to storage synchronously on the calling thread. Calling
        // this from the UI thread blocks it until the write finishes.
        editor.commit();
    }
    
    /**
     * An empty key does nothing, and a null key throws NullPointerException. The value is
     * committed at once, but no field is updated. For example, setting "showPreview" here leaves
     * the showPreview field unchanged, and a later savePrefSettings writes the field's old value
     * back over it.
     */
    public void setBooleanValueForKey(String Key, boolean value) {
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            if (editor == null) {
                editor = settings.edit();
            }
            editor.putBoolean(Key, value);
            editor.commit();
        }
    }

    /**
     * Same rules as the boolean setter: empty key ignored, immediate commit, matching fields not
     * updated. A key later read with getBooleanValueForKey or getLong will fail, because
     * SharedPreferences keeps each value's type.
     */
    public void setIntValueForKey(String Key, int value) {
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            if (editor == null) {
                editor = settings.edit();
            }
            editor.putInt(Key, value);
            editor.commit();
        }
    }
    
    /**
     * Stores a long, so getIntValueForKey on the same key throws ClassCastException rather than
     * truncating. Use getLongValueForKey to read it back.
     */
    public void setLongValueForKey(String Key, long value) {
        if(!Key.isEmpty()) {
            if (settings == null) {
                settings = PreferenceManager.getDefaultSharedPreferences(m_Context);
            }
            if (editor == null) {
                editor = settings.edit();
            }
            editor.putLong(Key, value);
            editor.commit();
        }
    }
}
