/*
 * Holds one entry of a media grid: its name, source URL and credentials, file metadata and sort
 * keys, and thumbnail state. For split "adv" items it also holds a nested grid. The constructors
 * create the key/value list that parseAdditionalInfo fills from a StreamInfo XML description. That
 * parse also sets fileFPS, fileResolution and is_audio_only, which getContentType and
 * GridDataComparator later read. DrawItem decodes image_file into the item's ImageView through a
 * ShadowImage, and Destroy recycles the bitmap held in draw and resets update_state.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import veg.mediaplayer.sdk.Thumbnailer;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.database.ItemInfoTable;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SupportedFormats;

/**
 * General descriptor of a Grid item
 */
public class GridData {
    /**
     * Log tag used by DrawItem's success and failure messages.
     */
    private static final String TAG = "GridItem"; //$NON-NLS-1$

    //-----------------------------------------------------------------------------
    // Public fields

    public enum ContentType {
        Video,
        Audio
    }

    /**
     * If a split item
     */
    public boolean is_adv = false;
    /**
     * pointer to sub blocks (adv block)
     */
    public List<GridData> itemListSubGrid = null;
    /**
     * pointer to sub grid events (adv block)
     */
    public ScaleGridView grid_view = null;
    /**
     * pointer to sub grid events  (adv block)
     */
    public GridAdapter grid_adapter = null;
    /**
     * split ratio 1-?
     */
    public int split_ratio = 1;

    public GridData parent_item = null;

    /**
     * The name of the item
     */
    public String name = ""; //$NON-NLS-1$
    /**
     * The URL of the Source for the item
     */
    public String url = ""; //$NON-NLS-1$
    /**
     * Username
     */
    public String user = ""; //$NON-NLS-1$
    /**
     * Password
     */
    public String password = ""; //$NON-NLS-1$
    /**
     * Camera vendor
     */
    public String vendor = ""; //$NON-NLS-1$
    /**
     * Camera model
     */
    public String model = ""; //$NON-NLS-1$
    /**
     * NVR host address
     */
    public String host = ""; //$NON-NLS-1$
    /**
     * NVR port
     */
    public int port = 0;
    /**
     * NVR channel. For NVR support
     */
    public String camerachannel = ""; //$NON-NLS-1$
    /**
     * Identification of the channel
     */
    public long channel_id = 1;
    /**
     * Last error code
     */
    public int channel_state = 4;

    /**
     * The type of the Content
     */
    public ContentType type = ContentType.Video;
    /**
     * image file
     */
    public String image_file = ""; //$NON-NLS-1$
    /**
     * Back 'directory'
     */
    public boolean isBack = false;
    /**
     * If 'Directory'
     */
    public boolean isDirectory = false;

    public boolean isUpdate = false;
    public boolean isContainNew = false;
    public boolean isLoading = false;
    /**
     * Selection state, also reachable through setCheck and isCheck().
     */
    public boolean isCheck = false;

    /**
     * Numeric id; GridDataComparator with order 0 sorts by it ascending, falling back to the name
     * when two ids are equal.
     */
    public long id;

    /**
     * Timestamp of the content
     */
    public long lastModified = 0;
    /**
     * Resume time
     */
    public long lastViewedPosition = -1;
    /**
     * Bit mask of item flags; isViewed tests the ItemInfoTable.FLAG_VIEWED bit, and both
     * constructors reset it to 0.
     */
    public int flags = 0;
    public int image;


    /**
     * Sort keys for GridDataComparator, each sorted descending: order 2 uses fileSize, order 4
     * lastTimePlayback and order 5 fileResolution.
     */
    public long fileSize = 0;
    public long lastTimePlayback = 0;
    /**
     * Pixel count (width times height) of the first video stream, computed by parseAdditionalInfo;
     * for 640x360 it is 230400. Stays 0 when no numeric width and height were parsed.
     */
    public long fileResolution = 0;
    public boolean isDirNewFiles = false; //Признак каталога, содержащий новые файлы

    //Добавим информацию для отображения в таблице деталей документов
    public String fileFPS = ""; //$NON-NLS-1$
    public boolean is_audio_only = false; //if content is mp3 / flac / etc (audio only playback)
    /**
     * Set by the first constructor; the second constructor stores -1. Read back through
     * getMediaStoreId.
     */
    protected long mediastore_id = -1;


    /**
     * Ordered key/value pairs such as "duration" and "resolution"; addAdditionalInfo keeps each
     * key unique. Both constructors create it, so the accessors can use it right after
     * construction.
     */
    private ArrayList<Pair<String, String>> listAdditionalInfo = null;

    // validation
    public UpdateState update_state = UpdateState.none;

    public Thumbnailer thumbnailer = null;
    /**
     * Drawable whose bitmap Destroy recycles when it is a plain BitmapDrawable.
     */
    public Drawable draw = null;

    /**
     * Refresh state of the item; both constructors and Destroy set it back to none.
     */
    public enum UpdateState {
        /**
         * item update stopped
         */
        none,
        /**
         * item update started
         */
        updating,
        /**
         * Data for update is ready
         */
        update
    }

    //-----------------------------------------------------------------------------
    // Public methods

    public GridData(String name, String url, String user, String password, long id, int image, String image_file, long mediastore_id) {
        // Both constructors set the same defaults: no resume position (-1), no flags, state none,
        // and a fresh empty additional-info list, which addAdditionalInfo and
        // getAdditionalInfoSize need to be non-null. This one also records the media store id.
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.id = id;
        this.image = image;
        this.image_file = image_file;
        update_state = UpdateState.none;
        this.mediastore_id = mediastore_id;
        this.lastModified = 0;
        this.lastViewedPosition = -1;
        flags = 0;
        isContainNew = false;
        listAdditionalInfo = new ArrayList<>();
    }

    /**
     * Same initialisation as the other constructor, except that the media store id is fixed at -1
     * and channel_id comes from the caller instead of the default 1.
     */
    public GridData(String name, String url, String user, String password, long id, int image, String image_file,
                    String image_file_zoom, long channel_id) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.id = id;
        this.image = image;
        this.image_file = image_file;
        update_state = UpdateState.none;
        this.mediastore_id = -1;
        this.lastModified = 0;
        this.lastViewedPosition = -1;
        flags = 0;
        isContainNew = false;
        listAdditionalInfo = new ArrayList<>();
        this.channel_id = channel_id;
    }

    /**
     * Returns Audio when is_audio_only was set, for example by parseAdditionalInfo, or when the
     * URL ends with any extension in SupportedFormats.AUDIO_SSFORMATS. Everything else is Video,
     * and a null or empty URL gives Video even when is_audio_only is true. The suffix test is
     * case-sensitive, so "song.MP3" matches only if that exact casing is listed.
     */
    public ContentType getContentType() {
        ContentType rv = ContentType.Video;
        if (url != null && !url.isEmpty()) {
            if (!is_audio_only) {
                rv = ContentType.Video;

                for (String ext : SupportedFormats.AUDIO_SSFORMATS) {
                    if (url.endsWith(ext)) {
                        rv = ContentType.Audio;
                        break;
                    }
                }

            } else
                rv = ContentType.Audio;
        }
        return rv;
    }

    public long getMediaStoreId() {
        return this.mediastore_id;
    }

    /**
     * True only when every bit of ItemInfoTable.FLAG_VIEWED is set in flags; other bits are
     * ignored.
     */
    public boolean isViewed() {
        return (flags & ItemInfoTable.FLAG_VIEWED) == ItemInfoTable.FLAG_VIEWED;
    }

    /**
     * Reads a StreamInfo XML string (layout shown below) and turns it into display info. It adds a
     * "duration" entry and a "resolution" entry from the first video stream, and sets fileFPS and
     * fileResolution. When there is audio but no video, it sets is_audio_only. Null or empty input
     * returns at once and changes nothing. Parse and number errors are caught and printed, so the
     * method never throws; anything filled before the error keeps its value.
     */
    public void parseAdditionalInfo(String content) {
        if (content == null || content.isEmpty())
            return;

        boolean bVideoParsed = false;
        boolean bAudioParsed = false;

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));

            Document doc = builder.parse(is);
            if (doc == null)
                return;

            // Cleared only after the XML has parsed, so malformed input keeps the previous entries
            // rather than wiping them.
            clearAdditionalInfo();

            NodeList nodesList;
            String fullName = ""; //$NON-NLS-1$
            long duration = 0;
            /*
             *  <StreamInfo>
             *  	<name value="1495302071.mkv" />
             *  	<path value="D:\0\1495302071.mkv" />
             *  	<format value="Matroska" />
             *  	<duration value="5680511000" />
             *  	<bitrate value="2317849" />
             *  	<VideoStreams>
             *  		<VideoStream>
             *  			<title value="" />
             *  			<format value="MJPEG" />
             *  			<duration value="5680511000" />
             *  			<bitrate value="2315254" />
             *  			<fps value="15.00" />
             *  			<width value="640" />
             *  			<height value="360" />
             *  		</VideoStream>
             *  	</VideoStreams>
             *  	<AudioStreams />
             *  	<SubtitleStreams />
             *  </StreamInfo>
             */
            XPath xPath = XPathFactory.newInstance().newXPath();
            // video
            Node nodeTmp = (Node) xPath.compile("/StreamInfo/name").evaluate(doc, XPathConstants.NODE); //$NON-NLS-1$
            if (nodeTmp != null) {
                Element elementTmp = (Element) nodeTmp;
                fullName = elementTmp.getAttribute("value"); //$NON-NLS-1$
            }
            // Top-level duration: an empty value counts as 0. A non-numeric value throws
            // NumberFormatException, which skips every step below, including both stream sections.
            nodeTmp = (Node) xPath.compile("/StreamInfo/duration").evaluate(doc, XPathConstants.NODE); //$NON-NLS-1$
            if (nodeTmp != null) {
                Element elementTmp = (Element) nodeTmp;
                String strDuration = elementTmp.getAttribute("value"); //$NON-NLS-1$
                if (strDuration.isEmpty())
                    duration = 0L;
                else
                    duration = Long.parseLong(strDuration);

                // Divides by 1000000 to get seconds before formatting, so 5680511000 becomes 5680
                // s, shown as "01:34:40". A zero or negative duration adds no entry.
                if (duration > 0) {
                    String fulltime = convertStreamPositionToTime2(duration / 1000000); // microseconds
                    addAdditionalInfo("duration", fulltime);
                }
            }

            nodesList = (NodeList) xPath.compile("/StreamInfo/VideoStreams/VideoStream").evaluate(doc, XPathConstants.NODESET); //$NON-NLS-1$
            // Only the first VideoStream is read here; parseAdditionalInfo_Ext lists all of them.
            if (0 < nodesList.getLength()) // only first (major) one
            {
                Node structNode = nodesList.item(0);
                NodeList childNodesList = structNode.getChildNodes();
                if (childNodesList != null) {
                    // Marks video as present as soon as the first stream has a child list, even if
                    // none of its fields turn out to be filled.
                    bVideoParsed = true;
                    String title = ""; //$NON-NLS-1$
                    String sFormat = ""; //$NON-NLS-1$
                    String sDuration = ""; //$NON-NLS-1$
                    String sScaleResX = ""; //$NON-NLS-1$
                    String sScaleResY = ""; //$NON-NLS-1$

                    for (int i = 0; i < childNodesList.getLength(); i++) {
                        Node node = childNodesList.item(i);
                        // The element-type test skips text and whitespace nodes between elements,
                        // and tag names match case-insensitively.
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element elem = (Element) node;
                            if (elem.getNodeName().equalsIgnoreCase("title")) {
                                title = elem.getAttribute("value"); //$NON-NLS-1$
                            } else if (elem.getNodeName().equalsIgnoreCase("format")) {
                                sFormat = elem.getAttribute("value"); //$NON-NLS-1$
                            } else if (elem.getNodeName().equalsIgnoreCase("duration")) {
                                sDuration = elem.getAttribute("value");
                            } else if (elem.getNodeName().equalsIgnoreCase("fps")) {
                                // Written straight into the field in its original form, e.g.
                                // "15.00"; the _Ext variant trims the ".00" tail instead.
                                fileFPS = elem.getAttribute("value"); //$NON-NLS-1$
                            } else if (elem.getNodeName().equalsIgnoreCase("width")) {
                                sScaleResX = elem.getAttribute("value"); //$NON-NLS-1$
                            } else if (elem.getNodeName().equalsIgnoreCase("height")) {
                                sScaleResY = elem.getAttribute("value"); //$NON-NLS-1$
                            }
                        }

                        // Runs after every child node: while neither a title nor an fps has been
                        // seen, fileFPS is set to "0". A later fps element overwrites it, so "0"
                        // survives only if no fps follows. Because fileFPS is a field, a value
                        // left by an earlier parse makes this test false.
                        if (title.isEmpty() && fileFPS.isEmpty()) {
                            fileFPS = "0";
                        }
                    }

                    // The resolution entry needs both width and height; 640 and 360 give
                    // "640x360".
                    if (sScaleResX != null && !sScaleResX.isEmpty() && sScaleResY != null && !sScaleResY.isEmpty())
                    {
                        String sRes = sScaleResX + "x" + sScaleResY; //$NON-NLS-1$
                        addAdditionalInfo("resolution", sRes); //$NON-NLS-1$

                        // Для сортировки по разрешению (сохраняем в гриддата как устанавливалось в GridDataComparator)
                        try {
                            // The numeric product is used only for sorting. A non-numeric
                            // dimension is caught here, leaving fileResolution at its previous
                            // value while the text entry has already been added.
                            long _x = Long.parseLong(sScaleResX);
                            long _y = Long.parseLong(sScaleResY);
                            fileResolution = _x * _y;
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            nodesList = (NodeList) xPath.compile("/StreamInfo/AudioStreams/AudioStream").evaluate(doc, XPathConstants.NODESET); //$NON-NLS-1$
            // Only the first AudioStream counts; finding one sets bAudioParsed, which decides
            // is_audio_only below.
            if (0 < nodesList.getLength()) // only first (major) one
            {
                Node structNode = nodesList.item(0);
                NodeList childNodesList = structNode.getChildNodes();
                if (childNodesList != null) {
                    bAudioParsed = true;
                    String sFormat = ""; //$NON-NLS-1$
                    String sDuration = ""; //$NON-NLS-1$
                    String sSampleRate = ""; //$NON-NLS-1$
                    String sChannels = ""; //$NON-NLS-1$

                    for (int i = 0; i < childNodesList.getLength(); i++) {
                        Node node = childNodesList.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            Element elem = (Element) node;
                            if (elem.getNodeName().equalsIgnoreCase("format")) {
                                sFormat = elem.getAttribute("value"); //$NON-NLS-1$
                            }
                            if (elem.getNodeName().equalsIgnoreCase("duration")) {
                                sDuration = elem.getAttribute("value");
                            }
                            if (elem.getNodeName().equalsIgnoreCase("samplerate")) {
                                sSampleRate = elem.getAttribute("value");
                            }

                            if (elem.getNodeName().equalsIgnoreCase("channels")) //Количество каналов аудио
                            {
                                sChannels = elem.getAttribute("value");
                            }
                        }
                    }
                }
            }

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set only for content with an audio stream and no video stream. The flag is never cleared
        // here, so a later parse that finds video keeps an earlier true.
        if (!bVideoParsed && bAudioParsed)
            is_audio_only = true;
    }

    /**
     * Result of parseAdditionalInfo_Ext, one list per stream kind in document order. Declared as a
     * non-static inner class, so each instance is tied to an enclosing GridData.
     */
    public class StreamInfoExt {
        public ArrayList<StreamInfo> videoStreams = null;
        public ArrayList<StreamInfo> audioStreams = null;
        public ArrayList<StreamInfo> subtStreams = null;
        public StreamInfoExt() {
            videoStreams = new ArrayList<>();
            audioStreams = new ArrayList<>();
            subtStreams = new ArrayList<>();
        }
    }

    /**
     * One stream's display fields, all empty strings until parseAdditionalInfo_Ext fills those
     * present for its kind: fps and resolution for video, samplerate and channels for audio, title
     * and format for all kinds.
     */
    public class StreamInfo {
        public int type = 0;// 0-video, 1-audio, 2-substream
        public String title = "";
        public String format = "";
        public String fps = "";
        public String resolution = "";
        public String samplerate = "";
        public String channels = "";
    }

    /**
     * Fuller variant of parseAdditionalInfo: it builds a StreamInfo for every video, audio and
     * subtitle stream instead of only the first, and changes no field of this item. Returns null
     * for null or empty input. Otherwise it returns a StreamInfoExt whose lists may be only partly
     * filled if an exception stopped the parse.
     */
    public StreamInfoExt parseAdditionalInfo_Ext(String content) {
        if (content == null || content.isEmpty())
            return null;

        StreamInfoExt rv = new StreamInfoExt();

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));

            Document doc = builder.parse(is);
            if (doc == null)
                return null;

            String fullName = ""; //$NON-NLS-1$
            /*
             *  <StreamInfo>
             *  	<name value="1495302071.mkv" />
             *  	<path value="D:\0\1495302071.mkv" />
             *  	<format value="Matroska" />
             *  	<duration value="5680511000" />
             *  	<bitrate value="2317849" />
             *  	<VideoStreams>
             *  		<VideoStream>
             *  			<title value="" />
             *  			<format value="MJPEG" />
             *  			<duration value="5680511000" />
             *  			<bitrate value="2315254" />
             *  			<fps value="15.00" />
             *  			<width value="640" />
             *  			<height value="360" />
             *  		</VideoStream>
             *  	</VideoStreams>
             *  	<AudioStreams />
             *  	<SubtitleStreams />
             *  </StreamInfo>
             */
            XPath xPath = XPathFactory.newInstance().newXPath();
            // video
            Node nodeTmp = (Node) xPath.compile("/StreamInfo/name").evaluate(doc, XPathConstants.NODE); //$NON-NLS-1$
            if (nodeTmp != null) {
                Element elementTmp = (Element) nodeTmp;
                fullName = elementTmp.getAttribute("value"); //$NON-NLS-1$
            }
            nodeTmp = (Node) xPath.compile("/StreamInfo/duration").evaluate(doc, XPathConstants.NODE); //$NON-NLS-1$
            if (nodeTmp != null) {
                Element elementTmp = (Element) nodeTmp;
                String strDuration = elementTmp.getAttribute("value"); //$NON-NLS-1$
            }

            NodeList nodesList = (NodeList) xPath.compile("/StreamInfo/VideoStreams/VideoStream").evaluate(doc, XPathConstants.NODESET); //$NON-NLS-1$
            for (int k=0;k<nodesList.getLength();k++)
            {
                Node structNode = nodesList.item(k);
                NodeList childNodesList = structNode.getChildNodes();
                // A stream node without a child list stops the loop, so later streams of that kind
                // are not listed.
                if (childNodesList == null)
                    break;

                StreamInfo streamInfo = new StreamInfo();
                streamInfo.type = 0;
                String title = ""; //$NON-NLS-1$
                String sFormat = ""; //$NON-NLS-1$
                String sFps = ""; //$NON-NLS-1$
                String sWidth = ""; //$NON-NLS-1$
                String sHeight = ""; //$NON-NLS-1$
                String sScaleRes = ""; //$NON-NLS-1$

                for (int i = 0; i < childNodesList.getLength(); i++) {
                    Node node = childNodesList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        if (elem.getNodeName().equalsIgnoreCase("title")) {
                            title = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.title = title;
                        } else if (elem.getNodeName().equalsIgnoreCase("format")) {
                            sFormat = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.format = sFormat;
                        } else if (elem.getNodeName().equalsIgnoreCase("fps")) {
                            sFps = elem.getAttribute("value"); //$NON-NLS-1$
                            // убираем хвост '.00'
                            if (sFps.endsWith(".00"))
                                sFps = sFps.substring(0, sFps.lastIndexOf('.'));
                            // "15.00" is stored as "15", while values such as "29.97" or "25.0"
                            // are kept exactly as given.
                            streamInfo.fps = sFps;
                        } else if (elem.getNodeName().equalsIgnoreCase("width")) {
                            sWidth = elem.getAttribute("value"); //$NON-NLS-1$
                        } else if (elem.getNodeName().equalsIgnoreCase("height")) {
                            sHeight = elem.getAttribute("value"); //$NON-NLS-1$
                        }
                    }
                }
                // Resolution is filled only when both dimensions are present; a width alone leaves
                // it empty.
                if (sWidth != null && !sWidth.isEmpty() && sHeight != null && !sHeight.isEmpty())
                {
                    sScaleRes = sWidth + "x" + sHeight; //$NON-NLS-1$
                    streamInfo.resolution = sScaleRes;
                }
                rv.videoStreams.add(streamInfo);
            }

            nodesList = (NodeList) xPath.compile("/StreamInfo/AudioStreams/AudioStream").evaluate(doc, XPathConstants.NODESET); //$NON-NLS-1$
            for (int k=0;k<nodesList.getLength();k++)
            {
                Node structNode = nodesList.item(k);
                NodeList childNodesList = structNode.getChildNodes();
                if (childNodesList == null)
                    break;

                StreamInfo streamInfo = new StreamInfo();
                streamInfo.type = 1;
                String sFormat = ""; //$NON-NLS-1$
                String sSampleRate = ""; //$NON-NLS-1$
                String sChannels = ""; //$NON-NLS-1$

                for (int i = 0; i < childNodesList.getLength(); i++) {
                    Node node = childNodesList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        if (elem.getNodeName().equalsIgnoreCase("title")) {
                            String title = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.title = title;
                        } else if (elem.getNodeName().equalsIgnoreCase("format")) {
                            sFormat = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.format = sFormat;
                        } else if (elem.getNodeName().equalsIgnoreCase("samplerate")) { //Частота дискретизации, Гц
                            sSampleRate = elem.getAttribute("value");
                            streamInfo.samplerate = sSampleRate;
                        } else if (elem.getNodeName().equalsIgnoreCase("channels")) { //Количество каналов
                            sChannels = elem.getAttribute("value");
                            streamInfo.channels = sChannels;
                        }

                        // Turns the numeric channel count into a label. 1 gives "Mono" and 2 gives
                        // "Stereo"; n above 2 gives (n-1)+".1", so 6 becomes "5.1" and 8 becomes
                        // "7.1". Text that does not parse counts as 0, so the raw value stays, as
                        // it does for 0 and negative counts.
                        if (elem.getNodeName().equalsIgnoreCase("channels")) //Количество каналов аудио
                        {

                            int iChannels = 0;
                            try {
                                iChannels = Integer.parseInt(streamInfo.channels);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            switch (iChannels)
                            {
                                case 1:
                                    streamInfo.channels = "Mono";
                                    break;
                                case 2:
                                    streamInfo.channels = "Stereo";
                                    break;
                                default:
                                    if (iChannels > 2) {
                                        iChannels--;
                                        streamInfo.channels = iChannels + ".1";
                                    }
                            }
                        }
                    }
                }
                rv.audioStreams.add(streamInfo);
            }

            // Subtitle streams record only title and format.
            nodesList = (NodeList) xPath.compile("/StreamInfo/SubtitleStreams/SubtitleStream").evaluate(doc, XPathConstants.NODESET); //$NON-NLS-1$
            for (int k=0;k<nodesList.getLength();k++)
            {
                Node structNode = nodesList.item(k);
                NodeList childNodesList = structNode.getChildNodes();
                if (childNodesList == null)
                    break;

                StreamInfo streamInfo = new StreamInfo();
                streamInfo.type = 2;
                String sTitle = ""; //$NON-NLS-1$
                String sFormat = ""; //$NON-NLS-1$

                for (int i = 0; i < childNodesList.getLength(); i++) {
                    Node node = childNodesList.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        Element elem = (Element) node;
                        if (elem.getNodeName().equalsIgnoreCase("title")) {
                            sTitle = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.title = sTitle;
                        } else if (elem.getNodeName().equalsIgnoreCase("format")) {
                            sFormat = elem.getAttribute("value"); //$NON-NLS-1$
                            streamInfo.format = sFormat;
                        }
                    }
                }
                rv.subtStreams.add(streamInfo);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    /**
     * Formats a count of seconds as "MM:SS" below one hour and "HH:MM:SS" from one hour up; 125
     * gives "02:05" and 5680 gives "01:34:40". Zero or a negative count returns the empty string,
     * because no part is then above zero.
     */
    private String convertStreamPositionToTime2(long AStreamPosition)
    {
        long ATime_HR = AStreamPosition / 3600; // часы
        long ATime_MIN = AStreamPosition % 3600 / 60; // минуты
        long ATime_SEC = AStreamPosition % 60; // секунды
        String ATime = ""; //$NON-NLS-1$

        if (ATime_HR > 0 || ATime_MIN > 0 || ATime_SEC > 0)
        {
            if (ATime_HR <= 0)
                ATime = String.format("%02d:%02d",ATime_MIN, ATime_SEC); //$NON-NLS-1$
            else
                ATime = String.format("%02d:%02d:%02d",ATime_HR, ATime_MIN, ATime_SEC); //$NON-NLS-1$
        }

        return ATime;
    }

    /**
     * This overload draws nothing and always returns false.
     */
    public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight) {
        return false;
    }

    /**
     * Loads image_file from disk and shows it in the document_item view, wrapped in a ShadowImage
     * sized to the thumbnail, with document_item2 hidden. Returns true only when the file exists
     * and decodes. An existing but undecodable file returns false without logging, while an empty
     * path or a missing file logs the failure. The view must contain a document_item ImageView,
     * and document_item2 as well on success.
     */
    public boolean DrawItem(Context context, View view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
        ImageView item = (ImageView) view.findViewById(R.id.document_item);
        // Set before any early return, so even a failed load leaves the view with a software
        // layer.
        item.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if ((image_file != null) && (!image_file.isEmpty())) {
            Bitmap bmp = null;
            File file = new File(image_file);
            if (file.exists()) {
                // Default options decode the file at full size; the thumbnail width and height are
                // passed on to ShadowImage.
                BitmapFactory.Options opts = new BitmapFactory.Options();
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (bmp != null) {
                    ShadowImage sh = new ShadowImage(context.getResources(), bmp,
                            thumbWidth, thumbHeight,
                            shadowDirection, shadowRadius);
                    item.setImageDrawable(sh);
                    item.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    item.setVisibility(View.VISIBLE);
                    ImageView item2 = (ImageView) view.findViewById(R.id.document_item2);
                    item2.setVisibility(View.GONE);
                    bmp.recycle();

                    Log.i(TAG, "=DrawItem Sh OK thumbWidth=" + thumbWidth + " thumbHeight=" + thumbHeight + " image_file=" + image_file);
                    return true;
                }
                return false;
            }
        }

        Log.i(TAG, "=DrawItem Sh FAIL thumbWidth=" + thumbWidth + " thumbHeight=" + thumbHeight + " image_file=" + image_file);
        return false;
    }

    /**
     * Recycles the bitmap of draw only when draw is exactly a BitmapDrawable, since subclasses
     * fail the class test, and only when it holds a bitmap. The draw reference itself stays set.
     * Then resets update_state to none.
     */
    public void Destroy() {
        if (draw != null) {
            if (draw.getClass() == BitmapDrawable.class)
                if (((BitmapDrawable) draw).getBitmap() != null)
                    ((BitmapDrawable) draw).getBitmap().recycle();
        }
        update_state = UpdateState.none;
    }


    //-----------------------------------------------------------------------------
    // Public methods
    public void addAdditionalInfo(String key, String value) {

        // Replaces an existing entry with the same key: the first match is removed and the new
        // pair is appended at the end, so updating a key moves it to the last position. Entries
        // with a null key never match.
        Iterator<Pair<String, String>> itExistingAdditionalInfo = listAdditionalInfo.iterator();

        String keyString = "";

        while (itExistingAdditionalInfo.hasNext()) {
            Pair<String, String> pairExist = itExistingAdditionalInfo.next();

            if (pairExist.first != null) {
                keyString = pairExist.first;
                if (keyString.equals(key)) {
                    listAdditionalInfo.remove(pairExist);
                    // Leaving the loop right after remove keeps the iterator from advancing over
                    // the changed list, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }

        listAdditionalInfo.add(new Pair<String, String>(key, value));
    }

    public void clearAdditionalInfo() {
        if (listAdditionalInfo != null)
            listAdditionalInfo.clear();
    }

    /**
     * Returns the pair at the given position in insertion order. Returns null when the list is
     * missing or empty, or the index is at or past its size.
     */
    public Pair<String, String> getAdditionalInfo(int iIndex) {
        Pair<String, String> rv = null;

        if (listAdditionalInfo == null || listAdditionalInfo.size() <= 0)
            return rv;

        if (iIndex < listAdditionalInfo.size())
            rv = listAdditionalInfo.get(iIndex);

        return rv;
    }

    /**
     * Unlike getAdditionalInfo, this has no null check and relies on the constructors having
     * created the list.
     */
    public int getAdditionalInfoSize() {
        return listAdditionalInfo.size();
    }


    //-----------------------------------------------------------------------------
    // Internal class

    /**
     * Sort the grid items
     */
    public static class GridDataComparator implements Comparator<GridData> {
        /**
         * Sort key chosen by the constructor. 0 sorts by id ascending. 2 file size, 3 last
         * modified, 4 last playback and 5 resolution sort descending. Any other value sorts by
         * name only.
         */
        int nOrder = 0;

        public GridDataComparator(int nOrder) {
            this.nOrder = nOrder;
        }

        /**
         * Directories come before non-directories whatever the order. Within the same kind, a null
         * name on either side makes the pair compare equal; otherwise the selected key decides and
         * name.compareTo breaks ties. With order 2, for example, a 10 MB file sorts before a 2 MB
         * one, and two 5 MB files fall back to name order.
         */
        public int compare(GridData grid1, GridData grid2) {
            int nCompare = -1;

            if (grid1.isDirectory != grid2.isDirectory) {
                nCompare = grid1.isDirectory ? -1 : 1;
            } else {
                if (grid1.name != null && grid2.name != null) {
                    if (nOrder == 0) {
                        // Ascending: id 3 comes before id 7, and equal ids compare by name.
                        nCompare = (grid1.id == grid2.id) ? grid1.name.compareTo(grid2.name) : ((grid1.id <= grid2.id) ? -1 : 1);
                    } else if (nOrder == 5) {
                        // Descending: the larger pixel count gives -1, so 1920x1080 (2073600)
                        // sorts before 640x360 (230400).
                        if (grid1.fileResolution == grid2.fileResolution)
                            nCompare = grid1.name.compareTo(grid2.name);
                        else nCompare = ((grid1.fileResolution <= grid2.fileResolution) ? 1 : -1);
                    } else if (nOrder == 4) {
                        if (grid1.lastTimePlayback == grid2.lastTimePlayback)
                            nCompare = grid1.name.compareTo(grid2.name);
                        else nCompare = ((grid1.lastTimePlayback <= grid2.lastTimePlayback) ? 1 : -1);
                    } else if (nOrder == 3) {
                        if (grid1.lastModified == grid2.lastModified)
                            nCompare = grid1.name.compareTo(grid2.name);
                        else nCompare = ((grid1.lastModified <= grid2.lastModified) ? 1 : -1);
                    } else if (nOrder == 2) {
                        if (grid1.fileSize == grid2.fileSize)
                            nCompare = grid1.name.compareTo(grid2.name);
                        else nCompare = ((grid1.fileSize <= grid2.fileSize) ? 1 : -1);
                    } else {
                        nCompare = grid1.name.compareTo(grid2.name);
                    }
                } else {
                    nCompare = 0;
                }
            }
            return nCompare;
        }
    }

    /**
     * Backward link to another item, stored and returned by set_prev and get_prev; null until set.
     */
    private GridData gd_prev = null; //указатель на предыдущий айтем
    public void set_prev(GridData prev)
    {
        gd_prev = prev;
    }
    public GridData get_prev()
    {
        return gd_prev;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isCheck() {
        return isCheck;
    }



    //Multitile (save selected params)
    public int selectR = -1;
    public int selectA = -1;
    public int selectS = -1;
}
