/*
 * Click handler for the StreamLand play tab. It stores PLAY_CHANNELS as the current tab in the
 * controller returned by getInstance(), then asks the activity to show the tab row and refresh the
 * list.
 */
package veg.network.mediaplayer.listeners.OnClick;

import android.view.View;

import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.enums.StreamLandTab;
import veg.network.mediaplayer.interfaces.IMainActivity;

public class BtnStreamLandPlayTabClickListener implements View.OnClickListener {
    private IMainActivity mMainActivity = null;
    private StreamLandController mStreamLandController = StreamLandController.getInstance();

    /**
     * Слушатель нажатия на вкладку чейнлов для проигрывания
     * @param mainActivity MainActivity
     */
    public BtnStreamLandPlayTabClickListener(IMainActivity mainActivity) {
        this.mMainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // The tab is changed before the activity redraws, so the refresh follows the stored
        // selection.
        mStreamLandController.changeTabChannels(StreamLandTab.PLAY_CHANNELS);
        mMainActivity.showStreamLandTabs();
        mMainActivity.refreshList();
    }
}
