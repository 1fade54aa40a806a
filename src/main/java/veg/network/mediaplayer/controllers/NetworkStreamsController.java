/*
 * Keeps two pieces of state for the network-streams screens in a lazily created shared instance.
 * One is the selected tab, starting at PLAY_CHANNELS. The other is the discovery scan type,
 * starting at NONE. Each predicate compares one of these against a single enum value, and
 * getItemTag turns the tab into a database tag.
 */
package veg.network.mediaplayer.controllers;

import android.util.Log;

import veg.network.mediaplayer.enums.NetworkStreamsScanType;
import veg.network.mediaplayer.enums.NetworkStreamsTab;

public class NetworkStreamsController
{
  private static final String TAG = NetworkStreamsController.class.getSimpleName();

  private static NetworkStreamsController mInstance = null;
  
  private NetworkStreamsTab mSelectedTabChannels = NetworkStreamsTab.PLAY_CHANNELS;
  
  // discovery scan type
  private NetworkStreamsScanType mVxgScanType = NetworkStreamsScanType.NONE;

  /**
   * Database tags chosen by getItemTag, one for the broadcast tab and one for every other tab.
   */
  public final static String DB_TAG_BROADCAST = "ns_broadcasts";
  public final static String DB_TAG_PLAYBACK = "my";
  
  public static NetworkStreamsController getInstance()
  {
    if (mInstance == null)
    {
      mInstance = new NetworkStreamsController();
    }
    
    return mInstance;
  }
  
  /**
   * Public, so instances made directly do not share state with the one from getInstance.
   */
  public NetworkStreamsController()
  {
    Log.i(TAG, "NetworkStreamsController init");
  }

  public void setScanType(NetworkStreamsScanType type) {
    mVxgScanType = type;
  }
  
  public NetworkStreamsScanType getScanType() {
    return mVxgScanType;
  }
  
  public boolean isScanType_Streamer() {
    
    if (mVxgScanType == NetworkStreamsScanType.STREAMER) {
      return true;
    }
    return false;
  }
  
  public boolean isScanType_Player() {
    
    if (mVxgScanType == NetworkStreamsScanType.PLAYER) {
      return true;
    }
    return false;
  }

  public void changeTabChannels(NetworkStreamsTab tab)
  {
    mSelectedTabChannels = tab;
  }
  
  public boolean isSelectedTabPlay() {
    if (mSelectedTabChannels == NetworkStreamsTab.PLAY_CHANNELS)
      return true;
    
    return false;
  }
  
  
  public boolean isSelectedTabBroadcasts() {
    if (mSelectedTabChannels == NetworkStreamsTab.BROADCAST_CHANNELS)
      return true;
    
    return false;
  }

  public String getItemTag()
  {
    // BROADCAST_CHANNELS gives "ns_broadcasts"; PLAY_CHANNELS or any other tab gives "my".
    return isSelectedTabBroadcasts() ? DB_TAG_BROADCAST : DB_TAG_PLAYBACK;
  }
  
}
