/*
 * Model calls for switching tabs by ViewMode and opening a single grid item.
 */
package veg.network.mediaplayer.interfaces;

import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.enums.ViewMode;

public interface ITabListModel {
    void onSelectTab(final ViewMode viewMode);
    void openItem(final GridData grid);
}
