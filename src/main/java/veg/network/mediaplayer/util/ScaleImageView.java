package veg.network.mediaplayer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width at 3:4. With a split ratio n it is one of n tiles
 * stacked in the height of a single tile, the spacing between them taken off.
 */
public class ScaleImageView extends ImageView {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static final String TAG = "ScaleImageView";

    private int splitRatio = 1;
    private int spacing = 0;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first, so getMeasuredWidth() holds the width the parent allowed. Only the
        // height is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // A split ratio of 0 or less counts as 1, which also keeps the division below from
        // dividing by zero.
        int ratio = splitRatio > 0 ? splitRatio : 1;
        // e.g. width 400: one tile is 300 high; with ratio 2 and spacing 10 each is 145
        int height = (width * 3 / 4 - spacing * (ratio - 1)) / ratio;
        // Spacing larger than the tile can make the height negative, so it is clamped to 0.
        setMeasuredDimension(width, Math.max(height, 0));
    }

    public void setSplitRatio(int ratio) {
        // A layout pass is requested only when the value actually changes.
        if (this.splitRatio != ratio) {
            this.splitRatio = ratio;
            requestLayout();
        }
    }

    public void setSpacing(int spacing) {
        if (this.spacing != spacing) {
            this.spacing = spacing;
            requestLayout();
        }
    }
}
