package veg.network.mediaplayer.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

/**
 * A thumbnail drawable: src fitted into w x h (aspect kept, centred) over a drop shadow offset by
 * shadowDir and blurred by shadowRadius. src is copied, so callers may recycle it at once; a null
 * src gives an empty w x h image.
 */
public class ShadowImage extends BitmapDrawable {

    public ShadowImage(Resources res, Bitmap src, float w, float h, PointF shadowDir, float shadowRadius) {
        super(res, render(src, w, h, shadowDir, shadowRadius));
    }

    private static Bitmap render(Bitmap src, float w, float h, PointF shadowDir, float shadowRadius) {
        // Each side is at least 1 px, since createBitmap rejects a zero size. w and h are rounded,
        // so 99.6 gives 100.
        Bitmap out = Bitmap.createBitmap(Math.max(1, Math.round(w)), Math.max(1, Math.round(h)), Bitmap.Config.ARGB_8888);
        if (src == null || src.isRecycled() || src.getWidth() <= 0 || src.getHeight() <= 0)
            return out;

        float dx = shadowDir != null ? shadowDir.x : 0;
        float dy = shadowDir != null ? shadowDir.y : 0;
        // room left for the image once the shadow fits in on every side it reaches
        float availW = out.getWidth() - Math.abs(dx) - 2 * shadowRadius;
        float availH = out.getHeight() - Math.abs(dy) - 2 * shadowRadius;
        // When the shadow leaves no room, the image fills the whole bitmap and the shadow may be
        // cut off at the edges.
        if (availW < 1 || availH < 1) {
            availW = out.getWidth();
            availH = out.getHeight();
        }
        // The image is fitted inside the free area. For example, a 400x200 src in a 200x150 area
        // with no shadow gives scale 0.5 and a 200x100 image.
        float scale = Math.min(availW / src.getWidth(), availH / src.getHeight());
        float iw = src.getWidth() * scale;
        float ih = src.getHeight() * scale;
        // Half the offset is subtracted, so the image and its shadow are centred together. With dx
        // = 10 the image moves 5 px left.
        float left = (out.getWidth() - iw - dx) / 2;
        float top = (out.getHeight() - ih - dy) / 2;
        RectF dst = new RectF(left, top, left + iw, top + ih);

        Canvas canvas = new Canvas(out);
        if (shadowRadius > 0 || dx != 0 || dy != 0) {
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setColor(Color.BLACK);
            // A radius of 0 removes the shadow layer, so a shadow with only an offset is given at
            // least 0.1.
            shadow.setShadowLayer(Math.max(shadowRadius, 0.1f), dx, dy, 0x80000000);
            // The black rect sits under the bitmap so that only its shadow shows around it.
            // Transparent parts of src let the black through.
            canvas.drawRect(dst, shadow);
        }
        canvas.drawBitmap(src, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
