/*
 * Holds the previously shown ViewMode, starting at VM_Files, in a lazily created shared instance.
 * Callers read and replace it through getPrevMode and setPrevMode.
 */
package veg.network.mediaplayer.controllers;

import android.util.Log;

import veg.network.mediaplayer.enums.ViewMode;

public class MainController {

  
  private static MainController self = null;
  
  private final String TAG = "MainController";
  
  public final static int ID_FILE_SELECT_SHARE = 3;
  
  ViewMode mPrevMode = ViewMode.VM_Files;
  
  public static MainController getInstance() {
    if (self == null)
      self = new MainController();
      
    return self;
  }
  
  public MainController() {
    Log.i(TAG, "MainController init");
    
  }
  
  public ViewMode getPrevMode() {
    return mPrevMode;
  }
  
  
  public void setPrevMode(ViewMode mode) {
    mPrevMode = mode;
    
  }

}
