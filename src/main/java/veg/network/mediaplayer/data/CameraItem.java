/*
 * Shows a camera entry in a grid cell by placing its drawable in the main image view and hiding
 * the second image view, unless the base class has already drawn the cell.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.library.R;

public class CameraItem extends GridData {
    static final String TAG = "CameraItem";

    public CameraItem(String name, String url, String user, String password, long id, int image, String image_file) {
        super(name, url, user, password, id, image, image_file, 1L);

        Log.i(TAG, "debug CameraItem name: " + name);
        Log.i(TAG, "debug CameraItem url: " + url);
    }


    /**
     * Returns true without touching the views when the base DrawItem handled the cell. Returns
     * false when there is no drawable, after only switching the image view to a software layer.
     * Otherwise it sets the image fitted to center, hides the second view, clears isUpdate and
     * returns true.
     */
    @Override
    public boolean DrawItem(Context con, View v, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
        if (super.DrawItem(con, v, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
            return true;

        ImageView img = (ImageView) v.findViewById(R.id.document_item);
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (draw == null)
            return false;

        img.setImageDrawable(draw);

        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setVisibility(View.VISIBLE);

        ImageView img2 = (ImageView) v.findViewById(R.id.document_item2);
        img2.setVisibility(View.GONE);
        isUpdate = false;

        return true;
    }
}
