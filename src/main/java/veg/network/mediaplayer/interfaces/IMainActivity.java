/*
 * Operations the main screen exposes to listeners and controllers: redrawing the menu and list,
 * reloading data, setting the title for a ViewMode, swapping the grid adapter, and showing or
 * hiding both tab rows.
 */
package veg.network.mediaplayer.interfaces;

import android.widget.GridView;

import veg.network.mediaplayer.adapter.GridAdapter;
import veg.network.mediaplayer.enums.ViewMode;

public interface IMainActivity {
    void invalidateOptionsMenu_();
    void refreshList();
    void refreshListEmptyState();
    void updateFilterListFragment();
    void persistLoad(boolean fromSource);
    void setTitle(ViewMode mode);
    void changeGridAdapter(GridAdapter gridAdapter);
    GridView getListDocuments();
    void showNetworkStreamsTabs();
    void hideNetworkStreamsTabs();

    void showStreamLandTabs();
    void hideStreamLandTabs();
}
