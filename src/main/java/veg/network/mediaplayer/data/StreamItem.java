/*
 * Shows a stream as a grid tile built on GridData, always passing an empty string and 1 as the
 * last two parent arguments. One constructor takes the fields directly; the other copies them from
 * a ChannelInfo, including the connection details. DrawItem lets the parent draw first and only
 * falls back to its own drawable when the parent returns false.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.dialog.ChannelInfo;
import veg.network.mediaplayer.library.R;

public class StreamItem extends GridData {
    static final String TAG="StreamItem";



    public StreamItem(String name, String url, String user, String password, long id, int image, String image_file) {
        super(name, url, user, password, id, image, image_file, "", 1);
    }

    /**
     * After the super call, copies the host, vendor, model, camera channel and port, which the
     * parent constructor does not receive.
     */
    public StreamItem(long id, ChannelInfo ch_info) {
        super(ch_info.getName(), ch_info.getUrl(),ch_info.getUsername(),ch_info.getPassword(), id, ch_info.getPreviewID(), ch_info.getImageFile(), "",1);
        host=ch_info.getHost();
        vendor=ch_info.getVendor();
        model=ch_info.getModel();
        camerachannel=ch_info.getCameraChannel();
        port=ch_info.getPort();
    }


    @Override
    public boolean DrawItem(Context context, View cur_view, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection ){

        boolean result=super.DrawItem(context,cur_view,thumbWidth,thumbHeight,shadowRadius,shadowDirection);

        // When the parent returns true, this returns at once and leaves both image views as they
        // are.
        if(result) return result;

        ImageView doc_img = (ImageView) cur_view.findViewById(R.id.document_item);
        doc_img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Without a drawable the method returns false, and the only change it leaves is the
        // software layer type on the first view.
        if(draw != null) {
            doc_img.setImageDrawable(draw);
            doc_img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            doc_img.setVisibility(View.VISIBLE);
            ImageView doc_img2 = (ImageView) cur_view.findViewById(R.id.document_item2);
            // Shows only the first image view, hides the second, clears isUpdate and returns true
            // so callers know the tile was drawn.
            doc_img2.setVisibility(View.GONE);
            isUpdate = false;
            return true;
        }

        return false;
    }
}
