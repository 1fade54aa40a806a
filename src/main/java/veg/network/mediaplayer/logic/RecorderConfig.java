/*
 * Recording configuration built on MediaPlayerConfig: the no-argument constructor calls
 * resetToDefault, which only defers to the parent, and the copy constructor passes another config
 * to the parent's copy constructor.
 */
package veg.network.mediaplayer.logic;

import veg.mediaplayer.sdk.MediaPlayerConfig;

//------------------------------------------------------------
// RecorderConfig class
//------------------------------------------------------------

public class RecorderConfig extends MediaPlayerConfig {
    private final static String TAG = "RecorderConfig";

    public RecorderConfig() {
        super();
        resetToDefault();
    }
    public RecorderConfig(RecorderConfig mpl)
    {
        super(mpl);
    }

    @Override
    public void resetToDefault()
    {
        super.resetToDefault();
    }
}
