/*
 * Supplies the tiles of an about grid from itemList, which callers fill directly before notifying
 * the adapter. Each item is drawn in one of two ways. If its split_list is set, it becomes a group
 * row holding a nested grid with its own AboutGridAdapter over the split entries. Otherwise it is
 * a plain tile showing either text with an optional rating bar or two image buttons. Taps on
 * nested tiles and on the buttons reach AboutActivity.sAboutActivity.onAboutClick only while that
 * static reference is set.
 */
package veg.network.mediaplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veg.mediaplayer.sdk.DebugGuard;
import veg.network.mediaplayer.activity.AboutActivity;
import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.ScaleImageView;

public class AboutGridAdapter extends BaseAdapter
{
  public static String TAG = "AboutGridAdapter";

  /**
   * Public and filled directly by callers; getView fills a nested adapter's list the same way.
   */
  public List<AboutGridData> itemList = new ArrayList<>();

  Context mContext;

  ViewGroup mParent = null;
  private LayoutInflater mInflater;

  private static final int TYPE_ITEM = 0;
  private static final int TYPE_GROUP = 1;
  private static final int TYPE_MAX_COUNT = 2;

  /**
   * One white drawable is set on every plain tile's image before the tile is shown.
   */
  private ColorDrawable drawableBlank = new ColorDrawable(Color.WHITE);

  public AboutGridAdapter(Context context, ViewGroup parent)
  {
    this.mContext = context;

    this.mParent = parent;

    mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @SuppressLint("NewApi")
  private void draw_stars_lollopop(RatingBar rb)
  {
    // setTint needs API 21, hence the lint suppression and the SDK check at the call site; the
    // whole progress drawable gets one fixed colour.
    rb.getProgressDrawable().setTint(Color.parseColor("#ffd93600"));
  }

  @Override
  public int getCount()
  {
    return itemList.size();
  }

  @Override
  public Object getItem(int position)
  {
    // A position outside the list yields null instead of throwing, which getItemViewType checks
    // for.
    try
    {
      return itemList.get(position);
    }
    catch (IndexOutOfBoundsException e)
    {
    }

    return null;
  }

  @Override
  public long getItemId(int position)
  {
    // The position doubles as the id, so ids shift whenever the list changes.
    return position;
  }

  @Override
  public int getItemViewType(int position)
  {
    // An item with a split_list (say of 2 entries) gives TYPE_GROUP (1); a plain item or a null
    // item gives TYPE_ITEM (0).
    AboutGridData item = (AboutGridData) this.getItem(position);
    if (item != null && item.split_list != null)
      return TYPE_GROUP;

    return TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount()
  {
    // Two types keep the grid from handing a group row to a plain item for reuse, or the other way
    // round.
    return TYPE_MAX_COUNT;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    AboutGridData item = (AboutGridData) this.getItem(position);
    ViewHolder holder;
    // A nested-grid row is built for its own item; one recycled from another item is built anew.
    if (convertView == null || item.split_list != null && convertView.findViewById(R.id.listDocuments2) != item.grid_view)
    {
      holder = new ViewHolder();

      getItemViewType(position);

      if (item.split_list != null)
      {
        convertView = mInflater.inflate(R.layout.item_row_grid2, parent, false);

        holder.container = (FrameLayout) convertView.findViewById(R.id.container);

        // The nested grid and adapter are stored on the data item, which is how the check above
        // recognises this item's own row later.
        item.grid_view = (ScaleGridView) convertView.findViewById(R.id.listDocuments2);

        item.grid_adapter = new AboutGridAdapter(mContext, item.grid_view);

        // With exactly two entries, each gets ratio 2 and the grid gets one column; any other
        // count, e.g. 3, gives ratio 1 and two columns.
        int split_ratio = item.split_list.size() == 2 ? 2 : 1;

        for (AboutGridData split : item.split_list)
        {
          split.split_ratio = split_ratio;

          if (DebugGuard.LOG)
            Log.i(TAG, "getView split name=" + split.title);

          // The nested adapter is created afresh on each rebuild, so appending here never doubles
          // the entries.
          item.grid_adapter.itemList.add(split);
        }

        if (DebugGuard.LOG)
          Log.i(TAG, "getView split item.grid_adapter.size=" + item.grid_adapter.itemList.size());

        if (item.split_list.size() == 2)
          item.grid_view.setNumColumns(1);
        else
          item.grid_view.setNumColumns(2);

        int grid_spacing = mContext.getResources().getDimensionPixelSize(R.dimen.grid_spacing_about);

        item.grid_view.setHorizontalSpacing(grid_spacing);
        item.grid_view.setVerticalSpacing(grid_spacing);

        item.grid_view.setPadding(0, 0, 0, 0);

        item.grid_view.setDrawSelectorOnTop(true);
        item.grid_view.setVisibility(View.VISIBLE);
        item.grid_view.setAdapter(item.grid_adapter);

        item.grid_adapter.notifyDataSetChanged();

        item.grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent, View v, int position, long id)   // split item
          {
            // The item comes from the nested adapter, so it is one of the split entries and not
            // the group.
            AboutGridData item = (AboutGridData) parent.getItemAtPosition(position);

            if (AboutActivity.sAboutActivity != null)
            {
              AboutActivity.sAboutActivity.onAboutClick(item);
            }
          }
        });
      }
      else
      {
        convertView = mInflater.inflate(R.layout.item_row_grid_about, parent, false);

        holder.container = (FrameLayout) convertView.findViewById(R.id.container);
      }

      // The holder rides on the view's tag so a reused view skips inflation in the branch below.
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    if (DebugGuard.LOG)
      Log.i(TAG, "getView item=" + item.title + " position=" + position + " convertView=" + convertView + " parent=" + parent);

    ScaleImageView thumb = null;

    if (item.split_list == null)  // skip split items
    {
      // must update for every item since the image view is reused
      thumb = (ScaleImageView) holder.container.findViewById(R.id.document_item);
      // split_ratio is set only when a parent group builds its nested grid; a top-level tile keeps
      // whatever value its data item holds.
      thumb.setSplitRatio(item.split_ratio);

      thumb.setImageDrawable(drawableBlank);

      thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

      // Same spacing dimension as the nested grid, so the tile can size itself to match.
      int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.grid_spacing_about);

      thumb.setSpacing(spacing);

      View layout1 = holder.container.findViewById(R.id.document_layout);
      View layout2 = holder.container.findViewById(R.id.document_layout_img);

      // need_img false shows the text layout, true shows the two image buttons; the other layout
      // is hidden either way because views are reused.
      if (item.need_img == false)
      {
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);

        TextView t1 = (TextView) holder.container.findViewById(R.id.document_text1);
        t1.setText(item.title);

        TextView t2 = (TextView) holder.container.findViewById(R.id.document_text2);
        t2.setText(item.subtitle);

        // Throws if subtitle is null; an empty subtitle hides the second line.
        if (item.subtitle.length() < 1)
        {
          t2.setVisibility(View.GONE);
        }
        else
        {
          t2.setVisibility(View.VISIBLE);
        }

        RatingBar ratingBar = (RatingBar) holder.container.findViewById(R.id.ratingBar1);

        // On API 21 and up the tint is applied. Below that, layer 2 of the rating bar's layered
        // drawable gets a colour filter instead.
        if (item.need_rate)
        {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          {
            draw_stars_lollopop(ratingBar);
          }
          else
          {
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(mContext.getResources().getColor(R.color.color_about_background), PorterDuff.Mode.SRC_ATOP);
          }

          ratingBar.setVisibility(View.VISIBLE);
        }
        else
        {
          ratingBar.setVisibility(View.GONE);
        }
      }
      else
      {
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);

        ImageButton img1 = (ImageButton) holder.container.findViewById(R.id.document_img1);

        // The item is stored on the button; the listeners below hand on a link of their own, so
        // the item the recycled view shows is never changed by them.
        img1.setTag(item);

        // A fresh listener is set on every bind, replacing the one a reused button had.
        img1.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // A link of the button's own: the tile's item keeps its surl.
            AboutGridData about = new AboutGridData();
            about.surl = "facebook";

            if (AboutActivity.sAboutActivity != null)
            {
              AboutActivity.sAboutActivity.onAboutClick(about);
            }
          }
        });

        ImageButton img2 = (ImageButton) holder.container.findViewById(R.id.document_img2);
        img2.setTag(item);

        img2.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            // Same as the first button, except its link is "twitter".
            AboutGridData about = new AboutGridData();
            about.surl = "twitter";

            if (AboutActivity.sAboutActivity != null)
            {
              AboutActivity.sAboutActivity.onAboutClick(about);
            }
          }
        });
      }
    }

    return convertView;
  }

  /**
   * Holds only the container; the children are looked up again on each bind.
   */
  public static class ViewHolder
  {
    public FrameLayout container = null;
  }
}
