package veg.network.mediaplayer.util;

/**
 * File endings of the media the file lists show. Callers match them with String.endsWith, which
 * is case-sensitive, so every ending is listed in lower and upper case.
 */
public class SupportedFormats {

    public static final String[] VIDEO_SSFORMATS = bothCases(
            ".3g2", ".3gp", ".3gpp", ".asf", ".avi", ".divx", ".dv", ".f4v", ".flv", ".m1v",
            ".m2t", ".m2ts", ".m2v", ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg", ".mts",
            ".mxf", ".ogm", ".ogv", ".rm", ".rmvb", ".ts", ".vob", ".webm", ".wmv");

    // the audio endings that DownloadAndParseM3UList skips
    public static final String[] AUDIO_SSFORMATS = bothCases(
            ".3ga", ".a52", ".aac", ".ac3", ".adt", ".adts", ".aif", ".aifc", ".aiff", ".amr",
            ".aob", ".ape", ".awb", ".caf", ".dts", ".flac", ".it", ".m4a", ".m4p", ".mid",
            ".mka", ".mlp", ".mod", ".mpa", ".mp1", ".mp2", ".mp3", ".mpc", ".mpga", ".oga",
            ".ogg", ".oma", ".opus", ".ra", ".ram", ".rmi", ".s3m", ".spx", ".tta", ".voc",
            ".vqf", ".w64", ".wav", ".wma", ".wv", ".xa", ".xm");

    private static String[] bothCases(String... lower) {
        // Each ending is followed by its upper-case form: .3g2, .3G2, .3gp, .3GP and so on. A
        // mixed-case ending such as .Mp4 matches neither.
        String[] all = new String[lower.length * 2];
        for (int i = 0; i < lower.length; i++) {
            all[2 * i] = lower[i];
            // Locale.US keeps the mapping fixed. Under a Turkish locale, "i" would become a dotted
            // capital I.
            all[2 * i + 1] = lower[i].toUpperCase(java.util.Locale.US);
        }
        return all;
    }
}
