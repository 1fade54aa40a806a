/*
 * Click handler for the network-streams broadcast tab. It stores BROADCAST_CHANNELS as the current
 * tab in the controller returned by getInstance(), then asks the activity to show the tab row and
 * refresh the list.
 */
package veg.network.mediaplayer.listeners.OnClick;

import android.view.View;

import veg.network.mediaplayer.controllers.NetworkStreamsController;
import veg.network.mediaplayer.enums.NetworkStreamsTab;
import veg.network.mediaplayer.interfaces.IMainActivity;

public class BtnNetworkStreamsBroadcastsTabClickListener implements View.OnClickListener {
    private IMainActivity mMainActivity = null;
    private NetworkStreamsController mNetworkStreamsController = NetworkStreamsController.getInstance();

    /**
     * Слушатель нажатия на вкладку чейнлов для вещания
     * @param mainActivity MainActivity
     */
    public BtnNetworkStreamsBroadcastsTabClickListener(IMainActivity mainActivity) {
        this.mMainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // The tab is changed before the activity redraws, so the refresh comes after the new
        // selection is stored.
        mNetworkStreamsController.changeTabChannels(NetworkStreamsTab.BROADCAST_CHANNELS);
        mMainActivity.showNetworkStreamsTabs();
        mMainActivity.refreshList();
    }
}
