/*
 * Reacts to each delivered broadcast by reading whether the active network is connected, without
 * looking at the intent. It stores the result in the static sNETWORK_ON. It then passes a
 * NetworkEvent to the capture activity and calls onNetworkChanged on the main activity, each only
 * while its static reference is set. The capture activity is notified first.
 */
package veg.network.mediaplayer.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.activity.StreamLandCaptureActivity;

public class NetworkController extends BroadcastReceiver
{
  private static final String TAG = NetworkController.class.getSimpleName();
  
  /**
   * False until the first broadcast arrives; readable from anywhere as the last known state.
   */
  public static boolean sNETWORK_ON = false;

  public static class NetworkEvent
  {
    public boolean connected;

    public NetworkEvent(boolean connected)
    {
      this.connected = connected;
    }
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Log.i(TAG, "onReceive");
    
    ConnectivityManager cm =
        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    // Having no active network at all counts as disconnected.
    boolean isConnected = activeNetwork != null &&
                          activeNetwork.isConnected();

    if (StreamLandCaptureActivity.getSelf() != null)
    {
      StreamLandCaptureActivity.getSelf().onEvent(new NetworkController.NetworkEvent(isConnected));
    }

    // Both branches notify the main activity in the same way; only the flag value differs.
    if (isConnected) {
      sNETWORK_ON = true;
      
      if (MainActivity.sMainActivity != null) {
        
        MainActivity.sMainActivity.onNetworkChanged();
      }
      
    } else {
      sNETWORK_ON = false;
      
      if (MainActivity.sMainActivity != null) {
        
        MainActivity.sMainActivity.onNetworkChanged();
      }
      
    }

    Log.i(TAG, "onReceive1");
  }
  

}
