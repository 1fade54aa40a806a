package veg.network.mediaplayer.enums;

/**
 * Which StreamLand channel list is shown: broadcast or play.
 */
public enum StreamLandTab {
    BROADCAST_CHANNELS,  // вкладка чейнлов для вещания
    PLAY_CHANNELS // вкладка чейнлов для проигрывания
}
