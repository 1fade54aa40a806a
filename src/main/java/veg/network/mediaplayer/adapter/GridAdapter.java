/*
 * Base list adapter for media grids and lists. Subclasses supply loading, editing, selection and
 * thumbnail refresh, while this class holds the shared synchronized item list and turns each
 * GridData into a row, a grid cell, a nested sub-grid or an ad placeholder. Sort rebuilds
 * itemList: for FilesList it sorts a one-time snapshot, interleaves ad copies and, in split mode
 * 2, folds runs of four items into group holders whose members getView shows through a nested
 * FilesList. Position methods come in two kinds: getCount and getItem address the top-level list,
 * while getCountSub and getItemSub address the flat list with group members expanded. Edit mode
 * and check-all flags are passed down to items and nested adapters.
 */
package veg.network.mediaplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.FileItem;
import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.OnGridTouchListener;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.ScaleImageView;
import veg.network.mediaplayer.util.ShadowImage;
import veg.network.mediaplayer.util.SharedSettings;

/**
 * Subclasses fill itemList through the abstract operations; when getView receives a non-null host,
 * it casts it to GridView to read its column count.
 */
public abstract class GridAdapter extends BaseAdapter {

    public static interface GridAdapterCallback {
        void onLoadComplete(boolean onlyTitle);
    }
    /**
     * Read by Sort, where only the value 2 turns on grouping of FilesList items into sub-grids,
     * and only under the plus variant. Being static, a change affects every adapter on its next
     * Sort.
     */
    public static int SPLIT_MODE = 1;
    public static final String TAG = "GridAdapter";

    protected Context mContext;
    /**
     * Created in the constructor as a synchronized list; Sort also locks on it explicitly while
     * rebuilding, because the wrapper guards single calls, not a multi-step clear and refill.
     */
    protected List<GridData> itemList = null;

    /**
     * Snapshot taken by the first FilesList Sort and re-sorted on later calls, so ad copies and
     * group removals in itemList never feed into the next sort; clearList drops it so the next
     * Sort takes a fresh snapshot.
     */
    protected List<GridData> itemListBackup = null;
    protected GridData m_sel = null;
    protected GridData m_prev = null;
    /**
     * Blank thumbnail wrapped with a drop shadow at thumbWidth by thumbHeight pixels; shown as the
     * placeholder in single-column rows.
     */
    private  ShadowImage drawableBlank = null;
    /**
     * Shadow radius, offset and thumbnail size start in dp and are converted to pixels once in the
     * constructor; at density 2 the thumbnail becomes 192 by 144 pixels.
     */
    private  float shadowRadius = 1.0f;
    private  PointF shadowDirection = new PointF(1, 1);
    private  float thumbWidth = 96.0f;
    private  float thumbHeight = 72.0f;
    private Bitmap drawableBlankNoShadow = null;
    /**
     * Placeholders: black for grid cells whose item does not draw itself, light gray behind ad
     * images.
     */
    private ColorDrawable drawableBlankBlack = new ColorDrawable(Color.BLACK);
    private ColorDrawable drawableBlankGray = new ColorDrawable(Color.parseColor("#ffeeeeee"));
    private LayoutInflater mInflater;
    protected boolean showThumbnails = true;

    protected String mQuery = null;

    protected boolean isEdit = false;
    protected boolean isCheckAll = false;

    protected GridAdapterCallback callback = null;

    protected ViewGroup parent = null;

    /**
     * Spacing basis for ad insertion in Sort, shared by all adapters; the first ad follows half
     * this many files, later ones come every one and a half times this many.
     */
    private static int mCountVisible = 12;

    /**
     * View type ids from getItemViewType; each must stay below TYPE_MAX_COUNT, which
     * getViewTypeCount reports so the list keeps a recycle pool per type.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_ADV = 2;
    private static final int TYPE_MAX_COUNT = TYPE_ADV + 1;

    /**
     * Stored as the row view's tag; url records which item the view was last built for, so getView
     * can detect a recycled view that belongs to another item.
     */
    public static class ViewHolder {
        public ViewGroup container = null;
        public String url = "";
    }

    /**
     * Formats a position in seconds as mm:ss, or hh:mm:ss from one hour on: 3725 gives 01:02:05,
     * 125 gives 02:05, and zero gives an empty string.
     */
    private String convertStreamPositionToTime2(long position)
    {
        long hours = position / 3600;
        long minutes = (position % 3600) / 60;
        long seconds = position % 60;

        if (hours <= 0 && minutes <= 0 && seconds <= 0)
            return "";

        if (hours <= 0)
            return String.format("%02d:%02d",minutes,seconds);
        else
            return String.format("%02d:%02d:%02d",hours,minutes,seconds);

    }
    /**
     * The host kept in parent is the GridView that Sort rebinds; it may be null, in which case
     * Sort only restarts thumbnail updates.
     */
    public GridAdapter(Context c, GridAdapterCallback cb, final ViewGroup p) {
        mContext = c;
        callback = cb;
        parent = p;
        // Must run before the ShadowImage is built, since its size and shadow arguments are passed
        // in pixels.
        thumbWidth = pxFromDp(thumbWidth);
        thumbHeight = pxFromDp(thumbHeight);
        shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
        shadowRadius = pxFromDp(shadowRadius);
        drawableBlank = new ShadowImage(mContext.getResources(), BitmapFactory.decodeResource(c.getResources(), R.drawable.blank), thumbWidth, thumbHeight, shadowDirection, shadowRadius);
        drawableBlankNoShadow = BitmapFactory.decodeResource(c.getResources(), R.drawable.blank);

        itemList = Collections.synchronizedList(new ArrayList<GridData>());

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Multiplies by display density, so at density 1.5 a value of 96 dp becomes 144 px; dpFromPx
     * below is the inverse.
     */
    protected float pxFromDp(float dp) {
        return dp * mContext.getResources().getDisplayMetrics().density;
    }

    protected float dpFromPx(float px) {
        return px / mContext.getResources().getDisplayMetrics().density;
    }

    public abstract boolean Load();

    public abstract boolean AddItem(ChannelInfo cInfo);
    public abstract int RenameItem(GridData item, String name);
    public abstract boolean DeleteItem(GridData item);
    public abstract boolean DeleteItem(long id);

    public abstract boolean SelectItem(GridData item);
    public abstract boolean SelectItem(long id);

    public abstract GridData getSelectedItem();
    public abstract GridData getItem(long id);
    public abstract GridData getFirstItem();
    public abstract GridData getNextSelectedItem(long id);
    public abstract GridData getPreviousSelectedItem(long id);

    public abstract boolean UpdateItem(long id, ChannelInfo c);

    public abstract boolean IsCanBackFromSelectedItem();
    public abstract boolean GoBackFromSelectedItem();

    public abstract boolean Refresh();
    public abstract boolean RefreshThumbnailUpdate();

    public abstract boolean isItemExistByUrl(final String url);

    public abstract boolean StartThumbnailUpdate();

    public abstract boolean StopThumbnailUpdate();

    public abstract boolean Close();
    /**
     * Reorders itemList by the sort order stored in settings, then refreshes the view.
     * Non-FilesList adapters are sorted in place; FilesList rebuilds itemList from the sorted
     * snapshot, adding ad copies and groups when enabled. The plus variant shifts both stored
     * orders up by one before building the comparator. Always returns true.
     */
    public boolean Sort() {
        boolean needSort = false;

        boolean mpPlus = MainActivity.isMediaPlayerPlus(mContext);
        boolean mpNeedAdv = MainActivity.isMediaPlayerNeedAdv(mContext);

        int sort_order = SharedSettings.getInstance().getIntValueForKey("SortOrder");
        int sort_order_trim = SharedSettings.getInstance().getIntValueForKey("SortOrder_trim");

        if (mpPlus) {
            sort_order++;
            sort_order_trim++;
        }

        synchronized(itemList) {
            if (this.getClass() != FilesList.class) {
                Collections.sort(itemList, new GridData.GridDataComparator(sort_order));
            } else {
                // A non-null parent folder under the plus variant selects the separate trim order
                // instead of the main one.
                boolean mIsSingle = ((FilesList) this).getParentFolder() != null;

                // Copied only once; later calls re-sort this same snapshot.
                if (itemListBackup == null) {
                    itemListBackup = new ArrayList<GridData>();

                    for (GridData i: itemList) {
                        itemListBackup.add(i);
                    }
                }

                int currentOrder = (mIsSingle && mpPlus) ? sort_order_trim : sort_order;
                Collections.sort(itemListBackup, new GridData.GridDataComparator(currentOrder));

                itemList.clear();

                int i = 0;
                int iVideo = mCountVisible / 2;
                boolean bWithAdv = false;

                // Clearing group, parent and ad fields on every snapshot item lets repeated sorts
                // rebuild groups and ads from scratch instead of nesting on the last result.
                for (GridData gi: itemListBackup) {
                    gi.itemListSubGrid = null;
                    gi.parent_item = null;
                    gi.is_adv = false;

                    // i counts files already placed, so directories neither trigger nor shift ads.
                    // With the default of 12, iVideo starts at 6 and an ad copy goes before the
                    // 7th file; iVideo then becomes 18, so further ads go before the 19th, 37th
                    // file and so on.
                    if (mpNeedAdv && !gi.isDirectory && this.getClass() == FilesList.class) {
                        if (i > 0 && (i % iVideo == 0)) {
                            iVideo  = mCountVisible * 3 / 2;
                            bWithAdv = true;
                            // The ad entry is a copy of the current file with "adv" appended to
                            // url and name, so its url differs from the file's for getItemByString
                            // and the ViewHolder check; is_adv selects the ad layout.
                            FileItem sInfo = new FileItem ((FileItem) gi);

                            sInfo.url = sInfo.url + "adv";
                            sInfo.name = sInfo.name + "adv";
                            sInfo.itemListSubGrid = null;
                            sInfo.parent_item = null;
                            sInfo.is_adv = true;

                            itemList.add(sInfo);
                        }
                    }

                    itemList.add(gi);

                    if (!gi.isDirectory) ++i;
                }

                // When no ad was interleaved and the list ends with a file, one ad copy of that
                // last file is appended.
                if (mpNeedAdv && this.getClass() == FilesList.class) {
                    if (!bWithAdv && itemList.size() > 0) {
                        GridData sel = itemList.get(itemList.size() - 1);

                        if (sel != null && !sel.isDirectory) {
                            FileItem sInfo = new FileItem ((FileItem) sel);

                            sInfo.url = sInfo.url + "adv";
                            sInfo.name = sInfo.name + "adv";
                            sInfo.itemListSubGrid = null;
                            sInfo.parent_item = null;
                            sInfo.is_adv = true;

                            itemList.add(sInfo);
                        }
                    }
                }

                // Grouping and the adapter rebind happen only when the rebuilt list is non-empty
                // and starts with a file; otherwise the view is just notified.
                if (itemList.size() > 0 && !itemList.get(0).isDirectory) {
                    needSort = true;

                    // every fifth item stays single, the four after it are grouped into a sub-grid
                    if (this.getClass() == FilesList.class && mpPlus && SPLIT_MODE == 2) {
                        Log.i(TAG, "=FilesList grid. Sort parent=" + parent + " itemList.size()=" + itemList.size());

                        if (itemList.size() > 4) {

                            int single = 0;
                            int count = itemList.size();
                            GridData base = null;

                            // iglobal walks original positions while single indexes the live list,
                            // which shrinks as members are removed. Positions 0 modulo 5 stay
                            // single; the next four form a group whose holder keeps its place and
                            // gets a copy of itself as first member, and the other three move into
                            // the holder's sub-list. A..J yields A, B[B',C,D,E], F, G[G',H,I,J];
                            // with A..G the loop stops at F and G stays single.
                            for (int iglobal = 0; iglobal < count; iglobal++) {
                                GridData full = itemList.get(single);
                                if ((iglobal + 5) % 5 == 0) {
                                    Log.i(TAG, "=FilesList grid. single i=" + single + " iglobal=" + iglobal + " url=" + full.url);
                                    single++;
                                    base = null;
                                    // Stops once fewer than four items follow the single one, so
                                    // no partial group is formed.
                                    if (count - iglobal - 1 < 4) {
                                        break;
                                    }
                                } else {
                                    boolean removeFull = false;
                                    GridData subgrid = full;
                                    if (base == null) {
                                        Log.i(TAG, "=FilesList grid. group base i=" + single + " iglobal=" + iglobal + " url=" + full.url);
                                        // The holder itself becomes the group row, so its first
                                        // member is a copy whose parent_item points back at the
                                        // holder.
                                        subgrid = new FileItem((FileItem) full);
                                        full.itemListSubGrid = new ArrayList<GridData>();
                                        base = full;
                                    } else {
                                        Log.i(TAG, "=FilesList grid. group simple i=" + single + " iglobal=" + iglobal + " url=" + full.url);
                                        removeFull = true;
                                    }
                                    subgrid.parent_item = base;
                                    base.itemListSubGrid.add(subgrid);

                                    if (removeFull) {
                                        // Removing the current element shifts the next one into
                                        // index single, which is why single is not advanced here.
                                        itemList.remove(full);
                                    } else {
                                        single++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Setting the adapter again makes the GridView rebuild every row, since rows may have
        // changed between group, ad and plain types; thumbnail updates are then restarted for the
        // new order.
        if (needSort) {
            if (parent != null) {
                GridView layout = (GridView) parent;
                layout.setAdapter(this);
            }
            this.StartThumbnailUpdate();
        } else {
            notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Calls Destroy on every item, empties the list and drops the sort snapshot, so the next Sort
     * starts from whatever is loaded next. An index that vanishes during the loop yields null and
     * is skipped.
     */
    public void clearList() {
        itemListBackup = null;
        if (itemList != null && !itemList.isEmpty()) {
            for (int index = 0; index < itemList.size(); ++index) {
                GridData item = null;
                try {
                    item = itemList.get(index);
                } catch (IndexOutOfBoundsException e) {
                }
                if (item != null) {
                    item.Destroy();
                }
            }
            itemList.clear();
        }
    }

    /**
     * Returns a new ArrayList of the current items that callers can iterate while itemList
     * changes; the GridData objects themselves are shared.
     */
    public synchronized List<GridData> getListCopy() {
        return new ArrayList<GridData>(itemList);
    }

    public ViewGroup getAdapterList() {
        return parent;
    }

    public List<GridData> getList() {
        return itemList;
    }

    public int getCount() {
        return itemList.size();
    }

    /**
     * For a FilesList starting with a file, counts group members instead of group rows, matching
     * getItemSub: A, B[B',C,D,E], F counts 6 while getCount returns 3. Other adapters return
     * getCount.
     */
    public int getCountSub() {
        int count = getCount();

        if (count < 1) {
            return count;
        }

        if (this.getClass() != FilesList.class) {
            return count;
        }

        if (itemList.get(0).isDirectory) {
            return count;
        }

        count = 0;

        for (GridData i: itemList) {
            if (i.itemListSubGrid != null) {
                count += i.itemListSubGrid.size();
            } else {
                count++;
            }
        }

        return count;
    }

    /**
     * Out-of-range positions return null instead of throwing; getItemId likewise returns -1.
     */
    public Object getItem(int position) {
        GridData item = null;
        try {
            item = itemList.get(position);
        } catch (IndexOutOfBoundsException e) {
        }
        return item;
    }

    /**
     * Returns the first item whose url equals the given one, or null for a null or empty url or
     * when none matches.
     */
    public GridData getItemByString(String url) {
        if (url != null && url.length() >= 1 && itemList != null) {
            for (GridData i : itemList) {
                if (i.url.equals(url))
                    return i;
            }
        }
        return null;
    }

    public long getItemId(int position) {
        GridData item;
        try {
            item = itemList.get(position);
            if (item != null)
                return item.id;
        } catch (IndexOutOfBoundsException e) {
        }
        return -1;
    }

    /**
     * Maps a flat position to an item, expanding groups in order: for A, B[B',C,D,E], F, position
     * 1 is B', 4 is E and 5 is F, and a position past the end gives null. Other adapters and lists
     * starting with a directory use getItem.
     */
    public Object getItemSub(int position) {
        Object item = null;

        if (this.getClass() != FilesList.class) {
            item = getItem(position);
        } else {
            if (itemList.get(0).isDirectory) {
                item = getItem(position);
            } else {
                int iglobal = 0;

                for (GridData i : itemList) {
                    item = i;
                    if (i.itemListSubGrid != null) {
                        for (GridData f : i.itemListSubGrid) {
                            item = f;
                            if (iglobal == position)
                                return item;
                            iglobal++;
                        }
                    } else if (iglobal == position)
                        return item;
                    else
                        iglobal++;
                }
                return null;
            }
        }

        return item;
    }

    @Override
    public int getViewTypeCount() {

        return TYPE_MAX_COUNT;

    }

    /**
     * Ad entries take precedence over group rows; a null item falls back to TYPE_ITEM.
     */
    @Override
    public int getItemViewType(int position) {

        GridData itemData = (GridData) getItem(position);

        if (itemData != null && itemData.is_adv)

            return TYPE_ADV;

        else if(itemData!=null&&itemData.itemListSubGrid!= null)

            return TYPE_GROUP;

        else

            return TYPE_ITEM;

    }

    /**
     * Placeholder for single-column rows when an item does not draw itself: shows the shadowed
     * blank in the main image, drawn in a software layer, and hides the second image.
     */
    public boolean Draw(Context context, View view, GridData.ContentType type, float fWidth, float fHeight, float radius, PointF direction) {
        ImageView image = (ImageView) view.findViewById(R.id.document_item);

        image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        image.setImageDrawable(drawableBlank);

        image.setScaleType(ScaleType.FIT_CENTER);
        image.setVisibility(View.VISIBLE);

        ImageView image2 = (ImageView) view.findViewById(R.id.document_item2);
        image2.setVisibility(View.GONE);

        return true;
    }

    /**
     * Grid-cell counterpart: fills the main image with plain black and hides the second image.
     */
    public boolean Draw(Context context, View view, GridData.ContentType type, float fWidth, float fHeight) {
        ImageView image = (ImageView) view.findViewById(R.id.document_item);

        image.setImageDrawable(drawableBlankBlack);

        image.setScaleType(ScaleType.FIT_CENTER);
        image.setVisibility(View.VISIBLE);

        ImageView image2 = (ImageView) view.findViewById(R.id.document_item2);
        image2.setVisibility(View.GONE);

        return true;
    }

    /**
     * Paints the light gray placeholder into the ad image when the ad layout contains one.
     */
    public boolean DrawAdv(Context context, View view, GridData.ContentType type, float fWidth, float fHeight) {

        ImageView image = (ImageView) view.findViewById(R.id.native_ad_main_image);
        if(image != null){
            image.setImageDrawable(drawableBlankGray);
            image.setScaleType(ScaleType.FIT_CENTER);
        }

        return true;
    }

    public GridData get_sel() {
        return m_sel;
    }

    public void set_sel(GridData m_sel) {
        this.m_sel = m_sel;
    }

    public GridData get_prev() {
        return m_prev;
    }

    /**
     * Matches by id rather than by reference, so a selected item reloaded as a new object still
     * counts as present.
     */
    public boolean is_sel_exist() {
        GridData s = get_sel();

        if (s != null && itemList != null && itemList.size() > 0) {
            for (GridData i : itemList) {
                if (i.id == s.id)
                    return true;
            }
        }

        return false;
    }
    /**
     * Returns the index among items of the same kind only: in D1, F1, D2, F2 the file F2 is at 1
     * and the directory D2 is also at 1. Returns -1 when no url matches.
     */
    public int getPositionByItem(GridData item) {
        if (itemList != null) {
            int i = 0;

            // counts only items of the same kind (directory or file)
            for (GridData e : itemList) {
                if (e.isDirectory == item.isDirectory) {
                    if (e.url.equals(item.url)) {
                        return i;
                    }
                    i++;
                }
            }
        }
        return -1;
    }

    /**
     * Builds or reuses the view for a top-level position: ads get their own layout, group rows
     * host a nested grid, and plain items get a grid cell or a document row. Plain items are then
     * filled with thumbnail, progress, texts, checkbox and info line on every bind.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridData item = null;

        try {
            item = itemList.get(position);
        } catch (IndexOutOfBoundsException e) {
        }

        if (item == null)
            return null;

        View view = convertView;

        // The hosting GridView's column count picks the layout: more than one column means grid
        // cells, otherwise document rows; with no host it stays 1.
        int count_temp = 1;
        boolean isNewView = false;

        if(parent != null){
            count_temp = ((GridView)parent).getNumColumns();
        }


        ViewHolder holder_e = null;

        if (view != null) {
            holder_e = (ViewHolder) view.getTag();

            // A recycled view built for another url is rebuilt; group rows and plain items keep
            // the recycled view object and only refresh the holder, while ad rows are always
            // inflated anew.
            if (!holder_e.url.equals(item.url)) {
                isNewView = true;
                Log.i(TAG, "getView: " + position + " change tag prev=" + holder_e.url + " new=" + item.url);
            }
        }

        if (view == null || isNewView == true) {

            if (holder_e == null)
                holder_e = new ViewHolder();

            if(item.is_adv){

                view = mInflater.inflate(R.layout.item_row_grid_ad, parent, false);
                holder_e.container = (ViewGroup) view.findViewById(R.id.container);

                ScaleImageView image = (ScaleImageView) view.findViewById(R.id.native_ad_main_image);

                DrawAdv(mContext, holder_e.container, item.getContentType(), thumbWidth, thumbHeight);

            } else if(item.itemListSubGrid!= null){

                if(view == null)
                    view = mInflater.inflate(R.layout.item_row_grid2, parent, false);

                holder_e.container = (ViewGroup) view.findViewById(R.id.container);

                item.grid_view = (ScaleGridView) view.findViewById(R.id.listDocuments2);

                // Each group row gets one nested FilesList created from this adapter and kept on
                // the item across rebinds; its list is refilled from the sub-list on every
                // rebuild.
                if(item.grid_adapter == null){
                    item.grid_adapter =  new FilesList((FilesList)this);
                }

                item.grid_adapter.parent = item.grid_view;
                item.grid_adapter.itemList.clear();

                int eSplit = 1;

                // A two-member group is laid out in one column with split ratio 2; any other size
                // uses two columns, so a four-member group shows as 2 by 2.
                if (item.itemListSubGrid.size() == 2) {
                    eSplit = 2;
                }

                for(final GridData g:item.itemListSubGrid){

                    g.split_ratio = eSplit;

                    item.grid_adapter.itemList.add(g);
                }

                if (item.itemListSubGrid.size() == 2)
                    item.grid_view.setNumColumns(1);
                else
                    item.grid_view.setNumColumns(2);

                int padding = mContext.getResources().getDimensionPixelSize(R.dimen.grid_spacing);

                item.grid_view.setHorizontalSpacing(padding);
                item.grid_view.setVerticalSpacing(padding);

                item.grid_view.setPadding(0, 0, 0, 0); // left top right bottom

                item.grid_view.setDrawSelectorOnTop(true);

                item.grid_view.setVisibility(View.VISIBLE);
                item.grid_view.setAdapter(item.grid_adapter);

                // Touch handling for the nested grid goes to a listener bound to the main
                // activity, and thumbnail loading is started on the nested adapter itself.
                item.grid_view.setOnTouchListener(
                        new OnGridTouchListener(MainActivity.sMainActivity,false,item.grid_view));

                item.grid_adapter.StartThumbnailUpdate();

            } else {
                if(view == null)
                {
                    if(count_temp > 1)
                        view = mInflater.inflate(R.layout.item_row_grid, parent, false);
                    else {
                        Log.i(TAG, "item_row_doc");
                        view = mInflater.inflate(R.layout.item_row_doc, parent, false);
                    }
                }

                holder_e.container = (ViewGroup) view.findViewById(R.id.container);
            }



            holder_e.url = item.url;
            view.setTag(holder_e);
        }

        ViewGroup container = holder_e.container;

        // Ad and group rows are finished by the build step; only plain items are filled below,
        // including when the view is reused.
        if (!item.is_adv && item.itemListSubGrid== null) {

            if (count_temp > 1) {

                // When both settings are on, every bind requests a thumbnail refresh.
                if(SharedSettings.getInstance().showThumbnails &&
                        SharedSettings.getInstance().thumbnailAlwaysUpdateWhenVisible){
                    RefreshThumbnailUpdate();
                }

                // When DrawItem returns false, the black placeholder is drawn instead; the row
                // branch below does the same with the shadowed blank.
                if(!item.DrawItem(mContext, container, thumbWidth, thumbHeight))
                    Draw(mContext, container, item.getContentType(), thumbWidth, thumbHeight);
            } else {

                if(SharedSettings.getInstance().showThumbnails &&
                        SharedSettings.getInstance().thumbnailAlwaysUpdateWhenVisible){
                    RefreshThumbnailUpdate();
                }

                if(!item.DrawItem(mContext, container, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
                    Draw(mContext, container, item.getContentType(), thumbWidth, thumbHeight, shadowRadius, shadowDirection);
            }

            ProgressBar progress =  (ProgressBar) container.findViewById(R.id.layout_thumbnail_progress);

            if(progress != null){

                // The spinner is tinted gray and is visible exactly while the item is loading.
                progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#B1B1B1"), PorterDuff.Mode.SRC_IN);

                if(item.isLoading && progress.getVisibility() != View.VISIBLE)
                    progress.setVisibility(View.VISIBLE);
                else if(!item.isLoading && progress.getVisibility() == View.VISIBLE)
                    progress.setVisibility(View.GONE);

            }

            View document_layout = container.findViewById(R.id.document_layout);

            TextView text = (TextView) container.findViewById(R.id.document_text_1);
            TextView text2 = (TextView) container.findViewById(R.id.document_text_2);

            // Stream rows show the name, or " #" plus the channel id when the name is empty, and
            // on the play tab a state text: 1 Unauthorized, 2 or 3 Inactive, 4 Offline, anything
            // else Active.
            if (this instanceof StreamLandList) {
                String channel_id_str = (item.channel_id == 1) ? "" : " #" + item.channel_id;

                String name_str = (item.name.length() < 1) ? " #"+item.channel_id : item.name;

                String state_str = "";

                if(((StreamLandList)this).isSelectedTabPlay())
                    switch (item.channel_state){
                        case 1:
                            state_str += "Unauthorized";
                            break;
                        case 2:
                        case 3:
                            state_str += "Inactive";
                            break;
                        case 4:
                            state_str += "Offline";
                            break;
                        default:
                            state_str += "Active";
                            break;
                    };

                text.setText(name_str);
                text2.setText(state_str);
            } else
                text.setText(item.name);

            if(count_temp > 1){
                text.setTextColor(Color.WHITE);
            } else {
                // In rows, names of never-played items and of folders flagged with new files use
                // the new-item color; other items use the played color.
                if(item.lastTimePlayback == 0 || item.isDirNewFiles){
                    text.setTextColor(mContext.getResources().getColor(R.color.color_text_name_new));
                }else{
                    text.setTextColor(mContext.getResources().getColor(R.color.color_text_name_played));
                }
            }

            final ImageView image_2 = (ImageView) container.findViewById(R.id.document_checkbox);

            if (image_2 != null) {
                // The tag and the captured checked state tie the click handler to the item bound
                // at this moment; a click flips the icon and writes the new state back to that
                // item. The box shows only in edit mode.
                image_2.setTag(item);
                image_2.setImageResource(item.isCheck() ? R.drawable.check_a : R.drawable.check_p);

                final boolean checked = item.isCheck();

                image_2.setOnClickListener(new View.OnClickListener() {
                    boolean isChecked = checked;

                    @Override
                    public void onClick(View view) {
                        isChecked = !isChecked;

                        image_2.setImageResource(isChecked ? R.drawable.check_a : R.drawable.check_p);

                        GridData item_2 = (GridData) image_2.getTag();

                        if (item_2 != null)
                            item_2.setCheck(isChecked);
                    }
                });

                if (isEdit())
                    image_2.setVisibility(View.VISIBLE);
                else
                    image_2.setVisibility(View.GONE);
            }

            // Detail level from settings: single-column rows under the plus variant and any
            // directory are raised to 4, and stream lists always use 5.
            int info_level = SharedSettings.getInstance().playerShowInfo;

            if ((count_temp < 2 && MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity)) // mini row or media + - show full
                    || item.isDirectory)
                info_level = 4;

            if(this instanceof StreamLandList)
                info_level = 5;

            String sizeUnit = "", infoArgs = "";
            int infoCount = item.getAdditionalInfoSize();

            if (infoCount > 0) {

                // Sizes above 1048576 bytes are shown in MB, others in KB, with one decimal:
                // 3145728 gives 3.0M, 2048 gives 2.0K. String.format uses the default locale, so
                // the decimal separator may be a comma.
                sizeUnit = String.format("%.1f%c", (item.fileSize > 1048576) ? item.fileSize / 1048576.0f : item.fileSize / 1024.0f, (item.fileSize > 1048576) ? 'M' : 'K');
                // Directories list every pair as label then value, stopping at the first missing
                // pair; files keep only duration from level 2 and resolution from level 3,
                // skipping incomplete pairs. Size is added from level 4, so a file with duration
                // 01:02, resolution 1920x1080 and 3145728 bytes reads "01:02  1920x1080 3.0M".
                if (item.isDirectory) {
                    for (int i = 0; i < infoCount; ++i) {
                        Pair<String, String> value = item.getAdditionalInfo(i);

                        if (value == null) break;

                        if (!value.first.isEmpty()) {
                            infoArgs += value.first;
                        }

                        infoArgs += value.second + " ";
                    }
                } else {
                    for (int i = 0; i < infoCount; ++i) {
                        Pair<String, String> value = item.getAdditionalInfo(i);

                        if (value == null) continue;
                        if (value.first.isEmpty() || value.second.isEmpty()) continue;

                        if (info_level >= 2) {
                            if (value.first.equalsIgnoreCase("duration"))
                                infoArgs += value.second + " ";
                        }
                        if (info_level >= 3) {
                            if (value.first.equalsIgnoreCase("resolution"))
                                infoArgs += " " + value.second;
                        }

                    }
                }

                if (info_level >= 4 && item.fileSize > 0)
                    infoArgs += " " + sizeUnit;

                // When the item has info, this replaces the stream state text set above.
                text2.setText(infoArgs);

                if(count_temp > 1)
                    text2.setTextColor(Color.WHITE);
                else
                    text2.setTextColor(Color.parseColor("#848584"));

            }

            // Level 0 hides all text, 1 shows only the name, 5 shows both lines with gray info,
            // and other levels show the info line only if the item has info.
            switch (info_level) {
                case 0:
                    document_layout.setVisibility(View.GONE);
                    text.setVisibility(View.GONE);
                    text2.setVisibility(View.GONE);
                    break;
                case 5:
                    document_layout.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    text2.setTextColor(Color.parseColor("#848584"));
                    text2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    document_layout.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    text2.setVisibility(View.GONE);
                    break;
                default:
                    document_layout.setVisibility(View.VISIBLE);
                    text.setVisibility(View.VISIBLE);
                    text2.setVisibility(infoCount > 0 ? View.VISIBLE : View.GONE);
                    break;
            }
        }

        return view;
    }



    public String getQuery() {
        return mQuery;
    }

    /**
     * Stored lower-cased; a null or empty query is stored as null.
     */
    public void setQuery(String mQuery) {
        if (mQuery != null && mQuery.length() > 0)
            this.mQuery = mQuery.toLowerCase();
        else
            this.mQuery = null;
    }

    public boolean getShowThumbnails() {
        return showThumbnails;
    }

    /**
     * Static, so the new spacing applies to every adapter from its next Sort.
     */
    public static void setVisibleItemCountADV(int mCountVisible) {
        GridAdapter.mCountVisible = mCountVisible;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public boolean isCheckAll() {
        return isCheckAll;
    }

    /**
     * Acts only when the flag changes; group rows pass the state to their members instead of to
     * the holder.
     */
    public void setCheckAll(boolean isCheckAll) {
        boolean isChanged = isCheckAll() != isCheckAll;

        if (isChanged) {
            this.isCheckAll = isCheckAll;
            for (GridData i: itemList) {
                if (i.itemListSubGrid != null) {
                    for (GridData j: i.itemListSubGrid) {
                        j.setCheck(isCheckAll);
                    }
                } else {
                    i.setCheck(isCheckAll);
                }
            }
        }
    }

    /**
     * Only the nested adapters of non-empty groups are updated and invalidated here, so their
     * checkboxes redraw; this adapter's own rows pick up the flag on their next bind.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;

        for (GridData i: itemList) {
            if (i.itemListSubGrid != null && i.itemListSubGrid.size() > 0) {
                if (i.grid_adapter != null) {
                    i.grid_adapter.setEdit(isEdit);
                    i.grid_adapter.notifyDataSetInvalidated();
                }
            }
        }
    }
}
