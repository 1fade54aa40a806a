package veg.network.mediaplayer.enums;

/**
 * Which channel list is shown: channels to broadcast or channels to play.
 */
public enum NetworkStreamsTab {
    BROADCAST_CHANNELS,  // вкладка чейнлов для вещания
    PLAY_CHANNELS // вкладка чейнлов для проигрывания
}
