/*
 * Drives the StreamLand tabs of the main grid. When a tab is selected, it tells the StreamLand
 * controller which channel set to use, saves the tab number and swaps the activity's grid adapter
 * to a StreamLandList. When an item is opened, it starts the player or the capture activity
 * depending on the controller's current tab. The main activity supplies the document list and the
 * UI refresh calls, while MainController and StreamLandController are shared singletons that hold
 * the current mode and tab.
 */
package veg.network.mediaplayer.views;

import android.app.Activity;
import android.content.Intent;

import veg.network.mediaplayer.activity.StreamLandCaptureActivity;
import veg.network.mediaplayer.activity.StreamLandPlayerActivity;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.adapter.StreamLandList;
import veg.network.mediaplayer.controllers.MainController;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.enums.StreamLandTab;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.interfaces.IMainActivity;
import veg.network.mediaplayer.interfaces.ITabListModel;
import veg.network.mediaplayer.util.SharedSettings;

public class StreamLandListModel implements ITabListModel {
    private static final String TAG = StreamLandListModel.class.getSimpleName();

    private ChannelListDatabaseHelper mDatabaseChannelList = null;
    private ItemInfoDatabaseHelper mDatabaseItemInfo = null;
    private GridAdapter.GridAdapterCallback mCallback = null;
    private Activity mActivity = null;

    private StreamLandList mStreamLandList = null;
	private MainController mMainController = MainController.getInstance();
	private StreamLandController mStreamLandController = StreamLandController.getInstance();

	private IMainActivity mMainActivity = null;

	public StreamLandListModel(IMainActivity mainActivity, Activity activity, GridAdapter.GridAdapterCallback callback) {
		mMainActivity = mainActivity;
		mActivity = activity;
		mCallback = callback;
		
		mDatabaseChannelList = new ChannelListDatabaseHelper(mActivity.getApplicationContext());
		mDatabaseItemInfo = new ItemInfoDatabaseHelper(mActivity.getApplicationContext());

		// The adapter is built once from the documents available at construction, and every later
		// onSelectTab reuses it.
		mStreamLandList = new StreamLandList(mActivity, mCallback, mMainActivity.getListDocuments());
	}

	@Override
	public void onSelectTab(ViewMode mode) {
		mMainController.setPrevMode(mode);

		// With no document list, the switch stops after recording the mode, leaving the controller
		// tab, the saved settings and the adapter unchanged.
		if(mMainActivity.getListDocuments() == null)
			return;

		// Only VM_StreamLand_Stream maps to broadcast channels and, below, to tab number 6; any
		// other mode is treated as the play tab, number 5.
		StreamLandTab tab = mode == ViewMode.VM_StreamLand_Stream ? StreamLandTab.BROADCAST_CHANNELS : StreamLandTab.PLAY_CHANNELS;
		mStreamLandController.changeTabChannels(tab);

		int tabnum = mode == ViewMode.VM_StreamLand_Stream ? 6 : 5;
		SharedSettings.getInstance().selectedTabNum = tabnum;
		SharedSettings.getInstance().savePrefSettings();

		mMainActivity.showStreamLandTabs();
		mMainController.setPrevMode(mode);
		mStreamLandList.set_sel(null);
		mMainActivity.changeGridAdapter(mStreamLandList);
		mMainActivity.refreshListEmptyState();
		mMainActivity.invalidateOptionsMenu_();
		// The title comes from the mode stored just above, so the order of these calls matters.
		mMainActivity.setTitle(mMainController.getPrevMode());
		mMainActivity.persistLoad(false);
		mMainActivity.updateFilterListFragment();
	}

	@Override
	public void openItem(GridData selected) {
		// Both checks are separate ifs that read only the controller's current tab. The play tab
		// passes a channel extracted from the item's url, while the broadcast tab passes the raw
		// url.
		if (mStreamLandController.isSelectedTabPlay()) {
			Intent myIntent = new Intent(mActivity, StreamLandPlayerActivity.class);
			String channel = mStreamLandController.extractPlayerChannel(selected.url);
			myIntent.putExtra(StreamLandController.STREAMLAND_CHANNEL, channel);
			mActivity.startActivity(myIntent);
		}

		if (mStreamLandController.isSelectedTabBroadcasts()) {
			Intent myIntent = new Intent(mActivity, StreamLandCaptureActivity.class);
			myIntent.putExtra(StreamLandController.STREAMLAND_CHANNEL, selected.url);
			mActivity.startActivity(myIntent);
		}
	}
}
