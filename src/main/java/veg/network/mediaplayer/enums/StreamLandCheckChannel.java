package veg.network.mediaplayer.enums;

/**
 * Result of checking a link and its channel key before playing it.
 */
public enum StreamLandCheckChannel {
    OK,            // все с чейнлом ок, с этим чейнлом можно играть
    /**
     * Playback can still go ahead through the direct stream named in the link parameters.
     */
    OK_DIRECT_RTMP,// без чейнла, либо чейнло не рабочее, но в параметрах ссылки имеется прямой поток
    HAS_NOT_CHANNEL_PARAM, // у ссылки нет в конце параметров
    INVALID_LINK,          // ссылка не доступна
    INVALID_CHANNEL_KEY    // ключ чейнла не вещает
}
