/*
 * A GridView that makes itself as tall as all of its rows. It measures with a very large AT_MOST
 * height so every row is laid out, then writes that measured height into its own layout params.
 * Measuring needs at least one of the incoming width or height specs to be EXACTLY or AT_MOST.
 */
package veg.network.mediaplayer.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScaleGridView extends GridView {
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static final String TAG = "ScaleGridView";

    /**
     * Divisor for the column width in onMeasure; setSplitRatio changes it, and a value of zero
     * would make that division throw ArithmeticException.
     */
    private int splitRatio = 1;
    private boolean scaleToWidth = false;

    public ScaleGridView(Context context) {
        super(context);
        init();
    }

    public ScaleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused") final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A bounded width takes precedence, so the height mode is only examined when the width
        // spec is UNSPECIFIED.
        if (widthMode == MeasureSpec.EXACTLY // width = match_parent
                || widthMode == MeasureSpec.AT_MOST) // width = wrap_content
        {
            // keep the width
            scaleToWidth = true;
        } else if (heightMode == MeasureSpec.EXACTLY // height = match_parent
                || heightMode == MeasureSpec.AT_MOST) // height = wrap_content
        {
            // keep the height
            scaleToWidth = false;
        } else {
            // Reached only when both the width and height specs are UNSPECIFIED.
            throw new IllegalStateException(
                    "width or height needs to be set to match_parent or a specific dimension");
        }

        // always scale to width
        scaleToWidth = true;

        int colWidth = (widthSize - this.getPaddingLeft() * 2) / this.splitRatio;

        // measure with an unbounded height so all rows fit, then take that as the layout height
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
        // Copying the measured height into the layout params gives later parent passes a fixed
        // height covering every row; getLayoutParams() must be non-null here, so the view needs a
        // parent before it is measured.
        getLayoutParams().height = this.getMeasuredHeight();
    }

    /**
     * The stored ratio is only read on the next measure pass.
     */
    public void setSplitRatio(int ratio) {
        this.splitRatio = ratio;
    }
}
