/*
 * Runs the main screen around two pieces of shared state, mViewMode and mCurrentList. onUpdate
 * switches the mode, saves its tab number in SharedSettings, and puts the streams, files, records
 * or M3U list on the grid. It then sets the title, tab bars and options menu to match. StreamLand
 * modes hand the tab to the StreamLand model instead. Taps, long presses, dialogs and menu items
 * act on mCurrentList, then call refreshList or refreshListEmptyState so the list and its empty
 * text follow. The scan, search, network and player callbacks post their UI work with
 * runOnUiThread. The selected item plays in a movable preview player, which back, a list change
 * and onDestroy all close.
 */
package veg.network.mediaplayer.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import veg.mediaplayer.sdk.MediaPlayer;

import veg.network.mediaplayer.adapter.FilesList;
import veg.network.mediaplayer.adapter.FilesListExt;
import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.adapter.StreamsList;
import veg.network.mediaplayer.controllers.MainController;
import veg.network.mediaplayer.controllers.NetworkStreamsController;
import veg.network.mediaplayer.controllers.StreamLandController;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.database.ChannelListDatabaseHelper;
import veg.network.mediaplayer.database.ItemInfoDatabaseHelper;
import veg.network.mediaplayer.database.VendorsHelpers;
import veg.network.mediaplayer.dialog.AddChannelDialogBase;
import veg.network.mediaplayer.dialog.AddChannelDialogIPTV;
import veg.network.mediaplayer.dialog.AddChannelDialogRTSPPlayer;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.enums.NetworkStreamsTab;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.interfaces.IMainActivity;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.listeners.OnClick.BtnNetworkStreamsBroadcastsTabClickListener;
import veg.network.mediaplayer.listeners.OnClick.BtnNetworkStreamsPlayTabClickListener;
import veg.network.mediaplayer.listeners.OnClick.BtnStreamLandBroadcastsTabClickListener;
import veg.network.mediaplayer.listeners.OnClick.BtnStreamLandPlayTabClickListener;
import veg.network.mediaplayer.tasks.DownloadAndParseM3UList;
import veg.network.mediaplayer.util.DebugGuard;
import veg.network.mediaplayer.util.FitsSystemWindowsRelativeLayout;
import veg.network.mediaplayer.util.OnGridTouchListener;
import veg.network.mediaplayer.util.PreviewMover;
import veg.network.mediaplayer.util.SharedSettings;
import veg.network.mediaplayer.views.SimplePage;
import veg.network.mediaplayer.views.StreamLandListModel;

/**
 * The main screen: a grid of the current mode's list (StreamLand or stream channels, media files,
 * recordings, M3U playlists), the Watch/Stream tab bars, and the side menu of modes.
 */
public class MainActivity extends Activity implements IMainActivity,
        AddChannelDialogBase.AddChannelDialogListener, GridAdapter.GridAdapterCallback,
        FitsSystemWindowsRelativeLayout.FitsSystemWindowsAppear {
    private static final String TAG = "MainActivity";

    /**
     * The live instance for other code; set in onCreate and cleared in onDestroy only while it
     * still points here, so a newer instance created before this one is destroyed keeps its place.
     */
    public static MainActivity sMainActivity = null;

    /**
     * The dialog shown last, whose IS_EDIT_ID onSaveAddChannelDialog and onCancelAddChannelDialog
     * read, so showChannelDialog sets it before showing; onCreate gives it the RTSP dialog so it
     * is never null.
     */
    public AddChannelDialogBase mAddChannelDialog = null;
    /**
     * Set true by handleIntent when an intent carries a "file" extra; nothing in this class clears
     * it.
     */
    public boolean isStartedByIntent = false;
    /**
     * True while the list is in edit mode or an M3U download runs; setEdit, startM3UDownload and
     * resetPlayerM3UDownloadTask each recompute it from those two conditions.
     */
    public boolean isLocked = false;

    private ChannelListDatabaseHelper mDbChannelList = null;
    private ItemInfoDatabaseHelper mDbItemInfo = null;

    private GridView mListDocuments = null;
    private TextView mEmptyView = null;
    /**
     * The frame that holds both tab bars; it is hidden only when neither a streams mode nor a
     * StreamLand mode needs it.
     */
    private View mTabsFrame = null;
    private SimplePage mStreamsTabs = null;
    private SimplePage mStreamLandTabs = null;
    private Button mBtnStreamsPlay = null;
    private Button mBtnStreamsBroadcasts = null;
    private Button mBtnStreamLandPlay = null;
    private Button mBtnStreamLandBroadcasts = null;
    private View mMenuFrame = null;
    private FilterListFragment mFilterListFragment = null;
    private FrameLayout mPreviewFrame = null;
    private PreviewMover mPreviewMover = null;

    private StreamLandListModel mStreamLandListModel = null;
    private StreamsList mStreamsList = null;
    private FilesList mFilesList = null;
    /**
     * The same list type as mFilesList; onUpdate roots it at the record folder each time
     * VM_Recorded is shown.
     */
    private FilesList mRecordsList = null;
    private FilesListExt mM3UList = null;
    /**
     * The adapter on the grid. It is null until onUpdate shows a non-StreamLand mode, because the
     * StreamLand modes leave it as it was.
     */
    private GridAdapter mCurrentList = null;
    private AddChannelDialogRTSPPlayer mRTSPDialog = null;
    private AddChannelDialogIPTV mIPTVDialog = null;
    /**
     * Non-null while a playlist download runs; startM3UDownload ignores requests while it is set,
     * and resetPlayerM3UDownloadTask clears it.
     */
    private DownloadAndParseM3UList mM3UTask = null;
    private MediaPlayer mPreviewPlayer = null;
    /**
     * True while the preview fills the screen; tapping the player toggles it, and previewItem
     * resets it to the small frame.
     */
    private boolean mPreviewFull = false;

    /**
     * Replaced in onCreate by the mode of the saved tab number.
     */
    private ViewMode mViewMode = ViewMode.VM_StreamLand_Watch;
    /**
     * Picks the empty-list text: "no files" in the Files and Recorded modes, otherwise "no
     * channels". showNoFiles and hideNoFiles override it until the next onUpdate.
     */
    private boolean mNoFiles = false;

    private MainController mMainController = MainController.getInstance();
    private NetworkStreamsController mNetworkStreamsController = NetworkStreamsController.getInstance();
    private StreamLandController mStreamLandController = StreamLandController.getInstance();

    /** Pro edition: its own package. Callers may pass null. */
    public static boolean isProVersion(Context context) {
        // Compares the running package name with the pro_package_name string resource.
        return context != null && context.getPackageName().equals(context.getString(R.string.pro_package_name));
    }

    /** This edition is neither the Plus nor the ad-supported one. */
    public static boolean isMediaPlayerPlus(Context context) {
        return false;
    }

    public static boolean isMediaPlayerNeedAdv(Context context) {
        return false;
    }

    /** Nor the IPTV-only or the RTSP-only player. */
    public static boolean isIPTVPlayer(Context context) {
        return false;
    }

    public static boolean isRTSPPlayer(Context context) {
        return false;
    }

    public static String GetNameStream(Context context) {
        return context.getString(R.string.tab_name_streams);
    }

    public static String GetNameRecord(Context context) {
        return context.getString(R.string.tab_name_records);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The channel dialogs have no no-arg constructor, so no saved fragment may be re-created.
        super.onCreate(null);
        // Set before any view or list is built.
        sMainActivity = this;
        SharedSettings settings = SharedSettings.getInstance(this);
        // Runs before the database helpers below are created.
        VendorsHelpers.copyDatabase(this);

        setContentView(R.layout.activity_main);
        ((FitsSystemWindowsRelativeLayout) findViewById(R.id.main_root)).setFitsSystemWindowsAppear(this);

        mListDocuments = (GridView) findViewById(R.id.listDocuments);
        mEmptyView = (TextView) findViewById(R.id.empty_list);
        mTabsFrame = findViewById(R.id.tabs_frame);
        // The two tab bars are pages 0 and 1 inside mTabsFrame. Each hide method leaves the frame
        // visible while the other bar's mode is the current one.
        mStreamsTabs = new SimplePage(0, this);
        mStreamsTabs.addView(findViewById(R.id.tabs_streams));
        mStreamLandTabs = new SimplePage(1, this);
        mStreamLandTabs.addView(findViewById(R.id.tabs_streamland));
        mBtnStreamsPlay = (Button) findViewById(R.id.btn_streams_play);
        mBtnStreamsBroadcasts = (Button) findViewById(R.id.btn_streams_broadcasts);
        mBtnStreamLandPlay = (Button) findViewById(R.id.btn_streamland_play);
        mBtnStreamLandBroadcasts = (Button) findViewById(R.id.btn_streamland_broadcasts);
        mBtnStreamsPlay.setOnClickListener(new BtnNetworkStreamsPlayTabClickListener(this));
        mBtnStreamsBroadcasts.setOnClickListener(new BtnNetworkStreamsBroadcastsTabClickListener(this));
        mBtnStreamLandPlay.setOnClickListener(new BtnStreamLandPlayTabClickListener(this));
        mBtnStreamLandBroadcasts.setOnClickListener(new BtnStreamLandBroadcastsTabClickListener(this));
        mMenuFrame = findViewById(R.id.menu_frame);
        mPreviewFrame = (FrameLayout) findViewById(R.id.preview_frame);
        // The mover places the preview frame either at its small place or over the whole screen.
        mPreviewMover = new PreviewMover(this, mPreviewFrame, 160, 120);
        mPreviewPlayer = (MediaPlayer) findViewById(R.id.playerViewMain);
        // A tap on the playing preview toggles between fullscreen and the small place.
        mPreviewPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreviewFull = !mPreviewFull;
                if (mPreviewFull)
                    mPreviewMover.moveToFullscreen();
                else
                    mPreviewMover.moveToCurrent();
            }
        });

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            // The home button shows the drawer icon; onOptionsItemSelected toggles the side menu
            // on it.
            bar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }

        mDbChannelList = new ChannelListDatabaseHelper(this);
        mDbItemInfo = new ItemInfoDatabaseHelper(this);
        mStreamLandListModel = new StreamLandListModel(this, this, this);
        // All four lists share the one grid and both database helpers; only the list passed to
        // changeGridAdapter is shown.
        mStreamsList = new StreamsList(this, mDbChannelList, mDbItemInfo, this, mListDocuments);
        mFilesList = new FilesList(this, mDbChannelList, mDbItemInfo, this, mListDocuments);
        mRecordsList = new FilesList(this, mDbChannelList, mDbItemInfo, this, mListDocuments);
        // The M3U list is the extended file list built with "m3u"; VM_M3U shows it.
        mM3UList = new FilesListExt(this, mDbChannelList, mDbItemInfo, this, mListDocuments, "m3u");

        mRTSPDialog = new AddChannelDialogRTSPPlayer(this);
        mIPTVDialog = new AddChannelDialogIPTV(this);
        // The RTSP dialog is the default, so onConfigurationChanged and onCancelAddChannelDialog
        // always have a dialog before the user opens one.
        mAddChannelDialog = mRTSPDialog;

        mFilterListFragment = new FilterListFragment();
        // Because super.onCreate got null, no earlier menu fragment comes back, and this adds the
        // only one.
        getFragmentManager().beginTransaction().replace(R.id.menu_frame, mFilterListFragment, FilterListFragment.TAG).commit();

        // Starts in the saved tab's mode, e.g. a saved 2 opens VM_Recorded.
        onUpdate(getModeOfTab(settings.selectedTabNum));
        // Runs after the mode is set, so a "file" intent can switch to the records list over it.
        handleIntent(getIntent());
        if (DebugGuard.LOG) Log.i(TAG, "onCreate mode=" + mViewMode);
    }

    @Override
    protected void onDestroy() {
        // Only the list on the grid is closed here; changeGridAdapter closes each list as it is
        // replaced.
        mPreviewPlayer.Close();
        if (mCurrentList != null)
            mCurrentList.Close();
        if (sMainActivity == this)
            sMainActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean isNeedAdjust() {
        // The action bar is in the window, above this layout, so no top margin is needed.
        return false;
    }

    /** Saved tab numbers: 0 files, 1 streams watch, 2 recorded, 3 m3u, 5/6 StreamLand, 7 streams stream. */
    private static ViewMode getModeOfTab(int tab) {
        // Any other number, 4 and 5 included, falls to StreamLand Watch; getTabOfMode maps that
        // mode back to 5, so 5 round-trips.
        switch (tab) {
            case 0: return ViewMode.VM_Files;
            case 1: return ViewMode.VM_Streams_Watch;
            case 2: return ViewMode.VM_Recorded;
            case 3: return ViewMode.VM_M3U;
            case 6: return ViewMode.VM_StreamLand_Stream;
            case 7: return ViewMode.VM_Streams_Stream;
            default: return ViewMode.VM_StreamLand_Watch;
        }
    }

    private static int getTabOfMode(ViewMode mode) {
        // The inverse of getModeOfTab. VM_Files and every mode without a tab of its own give 0,
        // which reads back as VM_Files.
        switch (mode) {
            case VM_Streams_Watch: return 1;
            case VM_Recorded: return 2;
            case VM_M3U: return 3;
            case VM_StreamLand_Stream: return 6;
            case VM_Streams_Stream: return 7;
            case VM_StreamLand_Watch: return 5;
            default: return 0;
        }
    }

    private boolean isModeStreamLand() {
        return mViewMode == ViewMode.VM_StreamLand_Watch || mViewMode == ViewMode.VM_StreamLand_Stream;
    }

    private boolean isModeStreams() {
        return mViewMode == ViewMode.VM_Streams_Watch || mViewMode == ViewMode.VM_Streams_Stream;
    }

    public boolean isModeFile() {
        return mViewMode == ViewMode.VM_Files || mViewMode == ViewMode.VM_Recorded;
    }

    public boolean isModeM3U() {
        return mViewMode == ViewMode.VM_M3U;
    }

    public ViewMode getViewMode() {
        return mViewMode;
    }

    // ---- side menu (FilterListFragment) ----

    /**
     * Shows a mode; returns the mode shown, which stays the current one for entries that only
     * open another screen (Wi-Fi) or have nothing to show (group headers).
     */
    public ViewMode onUpdate(ViewMode mode) {
        switch (mode) {
            // StreamLand modes return here. The tab goes to mStreamLandListModel, and none of the
            // later steps run for them: saving the tab number, the title, the adapter swap and the
            // side-menu selection. mNoFiles false keeps the "no channels" text.
            case VM_StreamLand_Watch:
            case VM_StreamLand_Stream:
                mViewMode = mode;
                mNoFiles = false;
                hideNetworkStreamsTabs();
                mStreamLandListModel.onSelectTab(mode);
                return mode;
            case VM_Streams_Watch:
            case VM_Streams_Stream:
                // The controller's tab is switched first, so showNetworkStreamsTabs below marks
                // the button that matches the mode.
                mNetworkStreamsController.changeTabChannels(mode == ViewMode.VM_Streams_Stream
                        ? NetworkStreamsTab.BROADCAST_CHANNELS : NetworkStreamsTab.PLAY_CHANNELS);
                break;
            case VM_Recorded:
                // the files of the record folder, which the settings may have moved
                FileItem records = new FileItem(GetNameRecord(this), SharedSettings.getInstance().RecordPath, "", "", 0, 0, "");
                // Marked as a folder before it becomes the records list's parent.
                records.isDirectory = true;
                mRecordsList.setParentFolder(records);
                break;
            case VM_Files:
            case VM_M3U:
                break;
            case VM_WiFi:
                // Wi-Fi opens the uploader screen and keeps the current mode, which the caller
                // gets back.
                startActivity(new Intent(this, UploaderActivity.class));
                return mViewMode;
            default:
                return mViewMode;
        }
        // mViewMode must be set before the tab-bar calls below, since hideStreamLandTabs and
        // hideNetworkStreamsTabs read it to decide whether the shared frame stays.
        mViewMode = mode;
        mNoFiles = isModeFile();
        // Set before updateFilterListFragment, which highlights getPrevMode in the side menu.
        mMainController.setPrevMode(mode);
        updateFilterListFragment();
        hideStreamLandTabs();
        if (isModeStreams())
            showNetworkStreamsTabs();
        else
            hideNetworkStreamsTabs();
        // Saved at once, e.g. VM_M3U saves 3, which the next onCreate maps back to VM_M3U.
        SharedSettings.getInstance().selectedTabNum = getTabOfMode(mode);
        SharedSettings.getInstance().savePrefSettings();
        // Both streams modes use mStreamsList; the controller's tab tells them apart.
        changeGridAdapter(mode == ViewMode.VM_Files ? mFilesList
                : mode == ViewMode.VM_Recorded ? mRecordsList
                : mode == ViewMode.VM_M3U ? mM3UList : mStreamsList);
        setTitle(mode);
        invalidateOptionsMenu_();
        // false: reloads from the database or storage rather than from the list's source.
        persistLoad(false);
        return mode;
    }

    public void onTabselected() {
        // Hides the side menu after a row is picked and on back.
        mMenuFrame.setVisibility(View.GONE);
    }

    public void showNoFiles() {
        mNoFiles = true;
        refreshListEmptyState();
    }

    public void hideNoFiles() {
        mNoFiles = false;
        refreshListEmptyState();
    }

    /**
     * The widest row title: the menu is as wide as it plus the row's icon and paddings. Rows bind
     * while the menu is laid out, so the new width is set after that pass.
     */
    public void onUpdateSlideSize(final int px) {
        mMenuFrame.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = mMenuFrame.getLayoutParams();
                // The 72 dp extra covers the icon and paddings, e.g. a 200 px title at density 2
                // gives 200 + 144 = 344 px.
                lp.width = px + (int) (72 * getResources().getDisplayMetrics().density);
                mMenuFrame.setLayoutParams(lp);
            }
        });
    }

    public boolean isMenuShown() {
        return mMenuFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order, the side menu, the preview, then the opened folder. Only when
        // none applies does the activity itself go back. A GoBackFromSelectedItem that returns
        // false also falls through.
        if (isMenuShown())
            onTabselected();
        else if (isPreviewShown())
            closePreview();
        else if (mCurrentList != null && mCurrentList.IsCanBackFromSelectedItem() && mCurrentList.GoBackFromSelectedItem())
            refreshListEmptyState();
        else
            super.onBackPressed();
    }

    // ---- IMainActivity ----

    @Override
    public void invalidateOptionsMenu_() {
        invalidateOptionsMenu();
    }

    /**
     * Reloads the current list. A tab bar button changes only its controller's tab, so the mode,
     * the saved tab and the title follow the controller here.
     */
    @Override
    public void refreshList() {
        if (isModeStreamLand() || isModeStreams()) {
            // E.g. in VM_StreamLand_Watch after the Broadcasts button, the controller's tab is not
            // Play, so the mode becomes VM_StreamLand_Stream and tab 6 is saved.
            if (isModeStreamLand())
                mViewMode = mStreamLandController.isSelectedTabPlay() ? ViewMode.VM_StreamLand_Watch : ViewMode.VM_StreamLand_Stream;
            else
                mViewMode = mNetworkStreamsController.isSelectedTabPlay() ? ViewMode.VM_Streams_Watch : ViewMode.VM_Streams_Stream;
            // Preferences are written only when the tab number differs.
            if (SharedSettings.getInstance().selectedTabNum != getTabOfMode(mViewMode)) {
                SharedSettings.getInstance().selectedTabNum = getTabOfMode(mViewMode);
                SharedSettings.getInstance().savePrefSettings();
            }
            mMainController.setPrevMode(mViewMode);
            setTitle(mViewMode);
            updateFilterListFragment();
        }
        if (mCurrentList != null)
            mCurrentList.Refresh();
        refreshListEmptyState();
    }

    @Override
    public void refreshListEmptyState() {
        // Empty with no adapter or no items; the text is chosen from mNoFiles on its own.
        boolean empty = mCurrentList == null || mCurrentList.getCount() == 0;
        mEmptyView.setText(mNoFiles ? R.string.list_no_files : R.string.list_no_channels);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateFilterListFragment() {
        // Highlights the mode held by MainController, which onUpdate and refreshList keep equal to
        // mViewMode.
        if (mFilterListFragment != null)
            mFilterListFragment.select(mMainController.getPrevMode());
    }

    /** fromSource: load the list from its source (StreamLand's channel server); else from the database or storage. */
    @Override
    public void persistLoad(boolean fromSource) {
        if (mCurrentList == null)
            return;
        // Load runs only for fromSource; when fromSource is false or Load returns false, the list
        // falls back to Refresh.
        if (!fromSource || !mCurrentList.Load())
            mCurrentList.Refresh();
        refreshListEmptyState();
    }

    @Override
    public void setTitle(ViewMode mode) {
        String name = FilterListFragment.getNameofViewMode(this, mode);
        // E.g. StreamLand Watch reads as the StreamLand name, " - ", then the Watch name.
        if (mode == ViewMode.VM_StreamLand_Watch || mode == ViewMode.VM_StreamLand_Stream)
            name = FilterListFragment.getNameofViewMode(this, ViewMode.VM_StreamLand) + " - " + name;
        else if (mode == ViewMode.VM_Streams_Watch || mode == ViewMode.VM_Streams_Stream)
            name = FilterListFragment.getNameofViewMode(this, ViewMode.VM_Streams) + " - " + name;
        setTitle(name);
    }

    @Override
    public void changeGridAdapter(GridAdapter gridAdapter) {
        // Leaving a list ends its edit mode first, while mCurrentList is still that list; then the
        // list and the preview are closed. Setting the same adapter again only re-attaches it.
        if (mCurrentList != null && mCurrentList != gridAdapter) {
            if (mCurrentList.isEdit())
                setEdit(false);
            mCurrentList.Close();
            closePreview();
        }
        mCurrentList = gridAdapter;
        mListDocuments.setAdapter(gridAdapter);
        // A fresh touch listener is bound to the grid on every swap.
        mListDocuments.setOnTouchListener(new OnGridTouchListener(this, true, mListDocuments));
    }

    @Override
    public GridView getListDocuments() {
        return mListDocuments;
    }

    @Override
    public void showNetworkStreamsTabs() {
        mTabsFrame.setVisibility(View.VISIBLE);
        mStreamsTabs.show();
        // The buttons are marked from the controller's tab, not from mViewMode.
        markTab(mBtnStreamsPlay, mNetworkStreamsController.isSelectedTabPlay());
        markTab(mBtnStreamsBroadcasts, mNetworkStreamsController.isSelectedTabBroadcasts());
    }

    @Override
    public void hideNetworkStreamsTabs() {
        mStreamsTabs.hide();
        if (!isModeStreamLand())
            mTabsFrame.setVisibility(View.GONE);
    }

    @Override
    public void showStreamLandTabs() {
        mTabsFrame.setVisibility(View.VISIBLE);
        mStreamLandTabs.show();
        markTab(mBtnStreamLandPlay, mStreamLandController.isSelectedTabPlay());
        markTab(mBtnStreamLandBroadcasts, mStreamLandController.isSelectedTabBroadcasts());
    }

    private void markTab(Button button, boolean selected) {
        button.setSelected(selected);
        // A selected tab gets the selected background color; text stays white on both.
        button.setBackgroundColor(getResources().getColor(selected ? R.color.color_background_selected : R.color.color_background));
        button.setTextColor(Color.WHITE);
    }

    @Override
    public void hideStreamLandTabs() {
        mStreamLandTabs.hide();
        if (!isModeStreams())
            mTabsFrame.setVisibility(View.GONE);
    }

    public GridAdapter getCurrentList() {
        return mCurrentList;
    }

    public GridAdapter getStreamsList() {
        return mStreamsList;
    }

    // ---- callbacks from lists, scans, the uploader and the network ----

    @Override
    public void onLoadComplete(boolean onlyTitle) {
        setTitle(mViewMode);
        // onlyTitle updates the title without reloading the list.
        if (!onlyTitle && mCurrentList != null)
            mCurrentList.Refresh();
        refreshListEmptyState();
    }

    /** From a scan thread: 0 when files were added, 1 when none. */
    public void onScanRefreshFinished(final int res) {
        // The scan result is not read; a list is refreshed only while a file or M3U list is
        // showing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isModeFile() || isModeM3U())
                    refreshList();
            }
        });
    }

    /** From the uploader: a file arrived; the media store takes it, so the file lists show it. */
    public void StopRecordUpdateDB(final String path) {
        if (DebugGuard.LOG) Log.i(TAG, "StopRecordUpdateDB " + path);
        // No MIME type and no completion callback are passed to the scanner.
        MediaScannerConnection.scanFile(this, new String[] {path}, null, null);
    }

    /** From the search provider's thread. */
    public void onUpdateSlide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFilterListFragment != null)
                    mFilterListFragment.notify_changed();
            }
        });
    }

    /** From NetworkController: channel lists show the state of their sources again. */
    public void onNetworkChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the channel modes are refreshed.
                if (isModeStreamLand() || isModeStreams())
                    refreshList();
            }
        });
    }

    /** Nothing is shown under the grid: no ad row, and editing runs from the action bar. */
    public int get_adv_or_edit_height() {
        return 0;
    }

    // ---- channel actions ----

    public boolean isUrlExist(String url) {
        // False while no list is on the grid.
        return mCurrentList != null && mCurrentList.isItemExistByUrl(url);
    }

    /**
     * A tap: a StreamLand channel opens its player or broadcaster; a folder opens; another item is
     * selected and plays in the preview frame; an M3U file is imported into the streams list.
     */
    public void selectChannel(GridData item, boolean open) {
        // StreamLand items go to their model, and mCurrentList is not touched.
        if (isModeStreamLand()) {
            mStreamLandListModel.openItem(item);
            return;
        }
        // A failed select only updates the empty text. A selected M3U file switches to the streams
        // list first, so its download starts with that list on the grid. Otherwise open plays the
        // item in the preview.
        if (!mCurrentList.SelectItem(item)) {
            refreshListEmptyState();
        } else if (isModeM3U()) {
            onUpdate(ViewMode.VM_Streams_Watch);
            startM3UDownload(item.url);
        } else if (open) {
            previewItem(item);
        }
    }

    /** Cameras (a vendor set, or StreamLand) edit in the vendor dialog, other streams in the URL dialog. */
    public void onChannelEdit(GridData item, boolean fromMenu) {
        // E.g. a stream with an empty vendor outside StreamLand opens in the IPTV dialog.
        boolean camera = isModeStreamLand() || (item.vendor != null && !item.vendor.isEmpty());
        showChannelDialog(camera ? mRTSPDialog : mIPTVDialog, new ChannelInfo(item), item.id);
    }

    public void onChannelLongPress(final GridData item) {
        final boolean channel = !isModeFile() && !isModeM3U();
        // Channels get Edit and Delete, files Rename and Delete, folders only Delete. So for a
        // folder, which 0 falls through to delete.
        final boolean file = !channel && !item.isDirectory;
        String[] actions = channel || file
                ? new String[] {getString(channel ? R.string.action_edit_item : R.string.action_rename), getString(R.string.action_delete)}
                : new String[] {getString(R.string.action_delete)};
        new AlertDialog.Builder(this).setTitle(item.name).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (channel && which == 0)
                    onChannelEdit(item, true);
                else if (file && which == 0)
                    onRenameFile(item);
                else
                    onDeleteChannel(item, true);
            }
        }).show();
    }

    /** Asks for the new name; the list keeps the file's extension and says why a name is refused. */
    private void onRenameFile(final GridData item) {
        String current = new File(item.url).getName();
        final EditText name = new EditText(this);
        // The extension is left out of the field, e.g. "clip.mp4" shows "clip"; ".hidden" shows
        // whole, since its dot is at index 0.
        name.setText(current.lastIndexOf('.') > 0 ? current.substring(0, current.lastIndexOf('.')) : current);
        new AlertDialog.Builder(this).setTitle(R.string.action_rename).setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int res = mCurrentList.RenameItem(item, name.getText().toString());
                        // 0 is success; -3 and -4 get their own messages, and any other code the
                        // generic one.
                        if (res == 0)
                            mCurrentList.notifyDataSetChanged();
                        else
                            Toast.makeText(MainActivity.this, res == -3 ? R.string.rename_exists
                                    : res == -4 ? R.string.rename_bad_name : R.string.rename_failed, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    public void onDeleteChannel(final GridData item, boolean fromMenu) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_delete_message, item.name))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(item);
                        refreshAfterDelete();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /** Files go by item, channels by their database id. */
    private void deleteItem(GridData item) {
        // Tried by item first; when that returns false, the database id is tried.
        if (!mCurrentList.DeleteItem(item))
            mCurrentList.DeleteItem(item.id);
    }

    /** A file list drops deleted items itself and keeps its folder open; a channel list reloads. */
    private void refreshAfterDelete() {
        if (isModeFile() || isModeM3U())
            refreshListEmptyState();
        else
            refreshList();
    }

    private void deleteChecked() {
        final List<GridData> checked = new ArrayList<GridData>();
        // The checked items are gathered before the dialog opens; with none checked, no dialog
        // opens.
        for (GridData item : mCurrentList.getListCopy())
            if (item.isCheck())
                checked.add(item);
        if (checked.isEmpty())
            return;
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_delete_checked_message)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (GridData item : checked)
                            deleteItem(item);
                        // Leaving edit mode after deleting also clears the remaining checks.
                        setEdit(false);
                        refreshAfterDelete();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /** Check boxes on the tiles; taps and swipes on the grid are off meanwhile. */
    private void setEdit(boolean edit) {
        mCurrentList.setEdit(edit);
        if (!edit)
            mCurrentList.setCheckAll(false);
        // The lock holds while a download is still running, even when edit mode ends.
        isLocked = edit || mM3UTask != null;
        mCurrentList.notifyDataSetChanged();
        invalidateOptionsMenu_();
    }

    private void showChannelDialog(AddChannelDialogBase dialog, ChannelInfo info, long id) {
        mAddChannelDialog = dialog;
        // -1 marks an add, any other value the id of the item being edited.
        dialog.IS_EDIT_ID = id;
        dialog.setContentValues(info);
        dialog.show(getFragmentManager(), "AddChannelDialog");
    }

    public void addChannel(GridAdapter list, ChannelInfo info) {
        list.AddItem(info);
        refreshListEmptyState();
    }

    private void startM3UDownload(String url) {
        // One download at a time; a second request while one runs is dropped.
        if (mM3UTask != null)
            return;
        isLocked = true;
        mM3UTask = new DownloadAndParseM3UList(this);
        mM3UTask.execute(url);
    }

    public void resetPlayerM3UDownloadTask() {
        mM3UTask = null;
        // The lock stays only if the list is still in edit mode.
        isLocked = mCurrentList != null && mCurrentList.isEdit();
        refreshListEmptyState();
    }

    /** A playlist comes from the URL dialog without a name field, saved under the name "m3u". */
    @Override
    public void onSaveAddChannelDialog(ChannelInfo info) {
        AddChannelDialogBase dialog = mAddChannelDialog;
        long id = dialog.IS_EDIT_ID;
        // Reset at once, so the next show starts as an add unless showChannelDialog sets an id.
        dialog.IS_EDIT_ID = -1;
        // Only a new entry from the IPTV dialog named "m3u" is taken as a playlist; its URL is
        // downloaded into the streams list.
        if (id == -1 && dialog == mIPTVDialog && "m3u".equals(info.getName())) {
            if (!isModeStreams())
                onUpdate(ViewMode.VM_Streams_Watch);
            startM3UDownload(info.getUrl());
            return;
        }
        // StreamLand saves go to the list on the grid; in every other mode they go to the streams
        // list, the file modes included.
        GridAdapter list = isModeStreamLand() ? mCurrentList : mStreamsList;
        if (id != -1)
            list.UpdateItem(id, info);
        else
            list.AddItem(info);
        refreshList();
    }

    @Override
    public void onCancelAddChannelDialog() {
        mAddChannelDialog.IS_EDIT_ID = -1;
    }

    // ---- preview: the selected item plays in a small frame; a tap on it fills the screen ----

    private void previewItem(GridData item) {
        mPreviewFrame.setVisibility(View.VISIBLE);
        mPreviewFull = false;
        mPreviewMover.moveToCurrent();
        // The preview opens with the connection detection time from the settings and reports to
        // mPreviewCallback.
        mPreviewPlayer.OpenAsPreview(item.url, SharedSettings.getInstance().connectionDetectionTime, mPreviewCallback);
    }

    private void closePreview() {
        mPreviewPlayer.Close();
        mPreviewFrame.setVisibility(View.GONE);
    }

    public boolean isPreviewShown() {
        return mPreviewFrame.getVisibility() == View.VISIBLE;
    }

    private MediaPlayer.MediaPlayerCallback mPreviewCallback = new MediaPlayer.MediaPlayerCallback() {
        @Override
        public int Status(int arg) {
            // Status may arrive off the UI thread, hence runOnUiThread. On a failed or lost
            // connection, only when the setting asks, the frame is hidden but the player is not
            // closed.
            MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(arg);
            if ((code == MediaPlayer.PlayerNotifyCodes.CP_CONNECT_FAILED || code == MediaPlayer.PlayerNotifyCodes.CP_ERROR_DISCONNECTED)
                    && SharedSettings.getInstance().hidePreviewOnDisconnect) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPreviewFrame.setVisibility(View.GONE);
                    }
                });
            }
            return 0;
        }

        @Override
        public int OnReceiveData(ByteBuffer buffer, int trackno, long timeUS) {
            // Received data is not used.
            return 0;
        }
    };

    // ---- options menu and search ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) search.getActionView();
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and each typed change filter the list; collapsing the search view
                // clears the filter with null.
                setQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                setQuery(query);
                return true;
            }
        });
        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                setQuery(null);
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean edit = mCurrentList != null && mCurrentList.isEdit();
        // E.g. in VM_StreamLand_Watch outside edit mode: add, refresh and QR scan show, add
        // playlist hides.
        menu.findItem(R.id.action_add).setVisible(!edit && (isModeStreams() || isModeStreamLand()));
        menu.findItem(R.id.action_add_playlist).setVisible(!edit && (isModeStreams() || isModeM3U()));
        menu.findItem(R.id.action_refresh).setVisible(!edit);
        menu.findItem(R.id.action_scan_qr).setVisible(!edit && mViewMode == ViewMode.VM_StreamLand_Watch);
        menu.findItem(R.id.action_select_all).setVisible(edit);
        menu.findItem(R.id.action_delete).setVisible(edit);
        // The M3U entry also needs the tab_m3u integer resource to be 1, and it hides while the
        // M3U list is showing.
        menu.findItem(R.id.action_m3u).setVisible(!isModeM3U() && getResources().getInteger(R.integer.tab_m3u) == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            mMenuFrame.setVisibility(isMenuShown() ? View.GONE : View.VISIBLE);
        else if (id == R.id.action_add)
            showChannelDialog(mRTSPDialog, new ChannelInfo(), -1);
        else if (id == R.id.action_add_playlist)
            showChannelDialog(mIPTVDialog, new ChannelInfo(), -1);
        else if (id == R.id.action_scan_qr)
            startActivity(new Intent(this, StreamLandQrCodeScannerActivity.class));
        else if (id == R.id.action_refresh) {
            // File lists rescan storage; channel lists reload, from their source only in
            // StreamLand.
            if (mCurrentList instanceof FilesList)
                ((FilesList) mCurrentList).ScanStart();
            else if (mCurrentList instanceof FilesListExt)
                ((FilesListExt) mCurrentList).ScanStart();
            else
                persistLoad(isModeStreamLand());
        } else if (id == R.id.action_edit)
            setEdit(!mCurrentList.isEdit());
        else if (id == R.id.action_select_all) {
            // Toggles between all checked and none.
            mCurrentList.setCheckAll(!mCurrentList.isCheckAll());
            mCurrentList.notifyDataSetChanged();
        } else if (id == R.id.action_delete)
            deleteChecked();
        else if (id == R.id.action_m3u)
            onUpdate(ViewMode.VM_M3U);
        else if (id == R.id.action_help)
            startActivity(new Intent(this, AboutActivity.class));
        else if (id == R.id.action_exit)
            finish();
        else
            return super.onOptionsItemSelected(item);
        // Every branch above, save the last one, counts the item as handled.
        return true;
    }

    /** Narrows the current list to names holding the text; null or empty shows it all. */
    public void setQuery(String query) {
        if (mCurrentList == null)
            return;
        mCurrentList.setQuery(query);
        mCurrentList.Refresh();
        refreshListEmptyState();
    }

    // ---- intents: search, and the uploader's notification with the received file ----

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getIntent returns the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setQuery(intent.getStringExtra(SearchManager.QUERY));
        } else if (intent.getStringExtra("file") != null) {
            isStartedByIntent = true;
            // onUpdate runs only when the records list is not already showing; either way
            // mCurrentList is the records list below.
            if (mViewMode != ViewMode.VM_Recorded)
                onUpdate(ViewMode.VM_Recorded);
            GridData item = mCurrentList.getItemByString(intent.getStringExtra("file"));
            if (item != null) {
                mListDocuments.setSelection(mCurrentList.getPositionByItem(item));
                // Scrolls the grid to the file, then opens it in the preview.
                selectChannel(item, true);
            }
        }
    }

    /** Rotation keeps this activity (manifest configChanges), so the open dialog stays too. */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the player in the open dialog after the new layout.
        if (mAddChannelDialog.isShowing())
            mAddChannelDialog.refreshPlayer();
        // A small preview is placed again for the new size; a fullscreen one is left as is.
        if (isPreviewShown() && !mPreviewFull)
            mPreviewMover.moveToCurrent();
    }
}
