/*
 * Draws a file or directory entry in a grid cell: a directory gets a fixed archive icon, a file
 * gets its drawable, and the second image view is hidden. Both DrawItem overloads follow this
 * logic and first defer to the base class. The copy constructor duplicates the fields that the
 * base constructor does not take.
 */
package veg.network.mediaplayer.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import veg.network.mediaplayer.library.R;

public class FileItem extends GridData {
    public FileItem(String name, String url, String user, String password, long id, int image, String image_file) {
        // Passes an extra empty string and 1L to a different base constructor than the other two
        // constructors use.
        super(name, url, user, password, id, image, image_file, "", 1L);
    }

    public FileItem(String name, String url, String user, String password, long id, int image, String image_file, long mediastore_id) {
        super(name, url, user, password, id, image, image_file, mediastore_id);
    }

    /**
     * lastModified, fileSize, lastTimePlayback and fileResolution are not constructor arguments,
     * so they are copied by hand; any new field of that kind needs a line here too.
     */
    public FileItem(FileItem fl) {
        super(fl.name, fl.url, fl.user, fl.password, fl.id, fl.image, fl.image_file, fl.mediastore_id);
        lastModified = fl.lastModified;
        fileSize = fl.fileSize;
        lastTimePlayback = fl.lastTimePlayback;
        fileResolution = fl.fileResolution;
    }

    @Override
    public boolean DrawItem(Context con, View v, float thumbWidth, float thumbHeight, float shadowRadius, PointF shadowDirection) {
        if (super.DrawItem(con, v, thumbWidth, thumbHeight, shadowRadius, shadowDirection))
            return true;

        ImageView img = (ImageView) v.findViewById(R.id.document_item);
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A directory draws even without a drawable; a file without one returns false after only
        // switching the layer type.
        if (!isDirectory && draw == null)
            return false;
        if (isDirectory) {
            img.setImageResource(R.drawable.ic_menu_archive);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            img.setImageDrawable(draw);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Only the file branch clears isUpdate, so a directory keeps the isUpdate value it
            // already had.
            isUpdate = false;
        }

        img.setVisibility(View.VISIBLE);

        ImageView img2 = (ImageView) v.findViewById(R.id.document_item2);
        img2.setVisibility(View.GONE);

        return true;
    }

    /**
     * Works like the overload above without the shadow parameters, except that a file image keeps
     * whatever scale type the view already has instead of FIT_CENTER.
     */
    @Override
    public boolean DrawItem(Context con, View v, float thumbWidth, float thumbHeight) {
        if (super.DrawItem(con, v, thumbWidth, thumbHeight))
            return true;

        ImageView img = (ImageView) v.findViewById(R.id.document_item);
        img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (!isDirectory && draw == null)
            return false;
        if (isDirectory) {
            img.setImageResource(R.drawable.ic_menu_archive);
            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            img.setImageDrawable(draw);
            isUpdate = false;
        }

        img.setVisibility(View.VISIBLE);
        ImageView img2 = (ImageView) v.findViewById(R.id.document_item2);
        img2.setVisibility(View.GONE);

        return true;
    }

}
