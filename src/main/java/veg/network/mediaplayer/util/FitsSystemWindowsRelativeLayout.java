package veg.network.mediaplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import veg.network.mediaplayer.activity.MainActivity;

/*
 * Adjusts its margins for the status bar and the navigation bar through the fitSystemWindows method.
 */
public class FitsSystemWindowsRelativeLayout extends RelativeLayout{
    private static final String TAG = FitsSystemWindowsRelativeLayout.class.getSimpleName();
    private Context context=null;
    private FitsSystemWindowsAppear callback = null;
    public FitsSystemWindowsRelativeLayout(Context context) {
        super(context);
        this.context=context;
    }
    public FitsSystemWindowsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }
    public FitsSystemWindowsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
    }
    /**
     * <p>get status bar height</p>
     * @return status bar height(pix)
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform "status_bar_height" dimension. If the resource is absent, the height
        // is 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * <p>Get the width of the navigation bar on the right side.</p>
     * @return Navigation bar width(pix)
     */
    
    @SuppressLint("NewApi")
	private int getSoftbuttonsbarWidth() {
        //getRealMetrics is only available with API 17 and +
        if (MainActivity.sMainActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = MainActivity.sMainActivity.getWindowManager();
            wm.getDefaultDisplay().getMetrics(metrics);
            int usableWidth = metrics.widthPixels;
            wm.getDefaultDisplay().getRealMetrics(metrics);
            int realWidth = metrics.widthPixels;
            if (realWidth > usableWidth)
                return realWidth - usableWidth;
            else
                return 0;
        }
        return 0;
    }
    
    /**
     * <p>override fitSystemWindows, adjusts the margins for the system bars.</p>
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        
        int softbuttonsbarWidth = 0;
        
        // getRealMetrics needs API 17, so older releases get no right margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        	softbuttonsbarWidth = getSoftbuttonsbarWidth();

        // true top status bar margin
        // false do not do top margin statusbar
        MarginLayoutParams lp  = (MarginLayoutParams)this.getLayoutParams();
        // The top and right margins apply only when the callback asks for adjustment. The bottom
        // margin always takes the inset.
        lp.topMargin = (callback != null && callback.isNeedAdjust()) ? getStatusBarHeight() : 0;
        // Bottom Navigation bar margin
        lp.bottomMargin = insets.bottom;
        // Right Navigation bar margin
        lp.rightMargin = (callback != null && callback.isNeedAdjust()) ? softbuttonsbarWidth : 0;
        this.requestLayout();
        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }
 
    public void setFitsSystemWindowsAppear(FitsSystemWindowsAppear callback){
        this.callback = callback;
    }
 
    public interface FitsSystemWindowsAppear{
        // If returns true, the view will adjust the top and right margins.
        public boolean isNeedAdjust();
    }
}
