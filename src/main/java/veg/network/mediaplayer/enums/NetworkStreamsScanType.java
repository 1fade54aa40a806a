package veg.network.mediaplayer.enums;

/**
 * Who is scanning for webcams, or NONE when scanning is off.
 */
public enum NetworkStreamsScanType {
    NONE,  // выключено
    PLAYER, // плеер сканирует вебкамеры
    STREAMER // сканирует вебкамеры для стримера
}
