package veg.network.mediaplayer.enums;

/**
 * Who is scanning for webcams in StreamLand, or NONE when scanning is off.
 */
public enum StreamLandScanType {
    NONE,  // выключено
    PLAYER, // плеер сканирует вебкамеры
    STREAMER // сканирует вебкамеры для стримера
}
