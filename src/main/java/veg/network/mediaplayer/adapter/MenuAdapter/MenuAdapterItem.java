/*
 * Carries one menu entry: its group name, tag, icon resource id, the ViewMode it selects, and
 * whether it opens or closes its group. All values are set once in the constructor and there are
 * no setters.
 */
package veg.network.mediaplayer.adapter.MenuAdapter;

import veg.network.mediaplayer.enums.ViewMode;

public class MenuAdapterItem
{
  private ViewMode mViewMode;
  private String mGroupName = null;
  
  private boolean is_group_first = false;
  private boolean is_group_last = true;
  
  private String mTag = null;
  private int mIconRes;
  
  public MenuAdapterItem(String groupName, String tag, int iconRes, ViewMode viewMode, boolean group_first, boolean group_last) {

    mTag = tag;
    mIconRes = iconRes;
    mViewMode = viewMode;
    mGroupName = groupName;
    
    is_group_first = group_first;
    is_group_last = group_last;
  }
  
  public String getGroupName() {
    return mGroupName;
  }
  
  public int getIconRes() {
    return mIconRes;
  }
  
  public String getTag() {
    return mTag;
  }
  
  public ViewMode getViewMode() {
    return mViewMode;
  }

  public boolean isGroupFirst()
  {
    return is_group_first;
  }

  public boolean isGroupLast()
  {
    return is_group_last;
  }
}
