/*
 * Places a fixed-size preview frame along the vertical axis of the window. Its position is kept as
 * a bottom-margin percent in SharedSettings.previewCurBottomMarginInProcent. The percent measures
 * the free height: the decor view height minus the action bar, status bar, keyboard and adv
 * heights, minus the preview height and twice the minimum bottom margin. moveToPixelDelta turns a
 * drag delta into a new percent and stores it, and moveToProcent turns a percent back into layout
 * margins. moveToFullscreen instead stretches the frame to fill its parent.
 */
package veg.network.mediaplayer.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import veg.network.mediaplayer.activity.MainActivity;

public class PreviewMover
{
	private final static String	TAG										= "PreviewMover";

	private Activity						context								= null;
	private FrameLayout					subject								= null;

	private int									widthInDP							= 0;										// Width in density-independent pixels (dp)
	private int									heightInDP						= 0;										// Height in density-independent pixels (dp)

	public PreviewMover(Activity activity, FrameLayout frame, int wDP, int hDP)
	{
		context = activity;
		subject = frame;
		widthInDP = wDP;
		heightInDP = hDP;
	}

	/**
	 * Zero delta returns the stored percent unchanged. Otherwise, with a free height of 700 px the
	 * zoom is 7 px per percent, so a stored 50% and a delta of 70 px give (350 - 70) / 7 = 40%. A
	 * positive delta lowers the preview, and the result is clamped to 0..100.
	 */
	private int convertDeltaPixelsToProcent(float procentOrig, int dPix, int hDP, int minMarginPx)
	{
		int res = 0;

		if (dPix == 0)
		{
			res = SharedSettings.getInstance().previewCurBottomMarginInProcent;
		}
		else
		{
			int drawSize = context.getWindow().getDecorView().getHeight() - getActionBarHeight() - getStatusBarHeight() - getKeyboardHeight()
					- getAdvHeight();

			float dpi = context.getResources().getDisplayMetrics().density;
			int wPX = (int) pxFromDp(widthInDP);
			int hPX = (int) pxFromDp(heightInDP);

			int actualDrawSize = drawSize - hPX - minMarginPx * 2;

			// pixels per one percent of the free drawing area
			float zoom = actualDrawSize / 100.0f;

			// The two minMarginPx terms cancel, so only the delta and the original offset count.
			float procent = (minMarginPx + procentOrig * zoom - dPix - minMarginPx) / zoom;

			if (procent < 0.0f)
				procent = 0.0f;
			if (procent > 100.0f)
				procent = 100.0f;

			res = Math.round(procent);
		}

		return res;
	}

	/**
	 * Inverse of the delta conversion: 40% at 7 px per percent with a 50 px minimum margin gives
	 * 280 + 50 = 330 px.
	 */
	private int convertProcentToPixels(int procent, int hDP, int minMarginPx)
	{
		if (procent < 0)
			procent = 0;
		if (procent > 100)
			procent = 100;

		int res = 0;

		int drawSize = context.getWindow().getDecorView().getHeight() - getActionBarHeight() - getStatusBarHeight() - getKeyboardHeight()
				- getAdvHeight();

		float dpi = context.getResources().getDisplayMetrics().density;
		int wPX = (int) pxFromDp(widthInDP);
		int hPX = (int) pxFromDp(heightInDP);

		int actualDrawSize = drawSize - hPX - minMarginPx * 2;

		float zoom = actualDrawSize / 100.0f;

		res = (int) (procent * zoom);
		res += minMarginPx;

		return res;
	}

	protected float dpFromPx(final float px)
	{
		return px / context.getResources().getDisplayMetrics().density;
	}

	public int getActionBarHeight()
	{
		int actionBarHeight = 0;

		// Uses the measured height once the action bar is laid out, otherwise the theme's
		// actionBarSize; the result is 0 when the activity has no action bar.
		if (context.getActionBar() != null)
		{
			if (context.getActionBar().getHeight() > 0)
				actionBarHeight = context.getActionBar().getHeight();
			else
			{
				TypedValue tv = new TypedValue();
				if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				{
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
				}
			}
		}

		return actionBarHeight;
	}

	public int getAdvHeight()
	{
		if (MainActivity.sMainActivity == null)
			return 0;
		return MainActivity.sMainActivity.get_adv_or_edit_height();
	}

	/**
	 * Whatever hides the bottom of the window counts here, measured as the root height minus the
	 * bottom of the visible frame.
	 */
	public int getKeyboardHeight()
	{
		int result = 0;

		Window w = context.getWindow();
		if(w !=null && w.getDecorView() !=null)
		{
				Rect r = new Rect();
				View contentView = w.getDecorView();
				contentView.getWindowVisibleDisplayFrame(r);
				// Kbd height.
				result = contentView.getRootView().getHeight() - r.bottom;
		}

		return result;
	}

	public int getStatusBarHeight()
	{
		int statusBarHeight = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}

		boolean statusBandOn = true;

		Window w = context.getWindow();
		if(w !=null && w.getDecorView() !=null)
		{
				Rect r = new Rect();
				View v = w.getDecorView();
				v.getWindowVisibleDisplayFrame(r);
				// The status bar height only counts when the visible frame starts below the top of
				// the screen.
				statusBandOn = r.top > 0;
		}

		if (!statusBandOn)
			statusBarHeight = 0;

		return statusBarHeight;
	}

	public void moveToCurrent()
	{
		int bottomProcent = SharedSettings.getInstance().previewCurBottomMarginInProcent;
		moveToProcent(bottomProcent);
	}

	public void moveToFullscreen()
	{
		FrameLayout.LayoutParams frmLprms = (FrameLayout.LayoutParams) subject.getLayoutParams();
		frmLprms.width = FrameLayout.LayoutParams.MATCH_PARENT;
		frmLprms.height = FrameLayout.LayoutParams.MATCH_PARENT;

		frmLprms.rightMargin = 0;
		frmLprms.bottomMargin = 0;

		subject.setLayoutParams(frmLprms);
	}

	public boolean moveToPixelDelta(int evDeltaPix)
	{
		float maxPResult = 100.0f;
		int minMarginPx = (int) pxFromDp(SharedSettings.getInstance().previewMinBottomMarginInDP);

		int bottomProcent = convertDeltaPixelsToProcent(SharedSettings.getInstance().previewCurBottomMarginInProcent, evDeltaPix, heightInDP, minMarginPx);
		boolean isMoved = false;

		// Inside the open range 0..100 an unchanged percent returns false with no relayout. At 0
		// or 100 the position is reapplied and reported as moved even if unchanged.
		if (bottomProcent > 0 && bottomProcent < maxPResult && bottomProcent == SharedSettings.getInstance().previewCurBottomMarginInProcent)
		{
			isMoved = false;
		}
		else
		{
			moveToProcent(bottomProcent);
			SharedSettings.getInstance().previewCurBottomMarginInProcent = bottomProcent;
			isMoved = true;
		}

		return isMoved;
	}

	public void moveToProcent(int bottomProcent)
	{
		if (bottomProcent < 0)
			bottomProcent = 0;
		else if (bottomProcent > 100)
			bottomProcent = 100;

		float density = context.getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams frmLprms = (FrameLayout.LayoutParams) subject.getLayoutParams();

		int w = (int) pxFromDp(widthInDP);
		int h = (int) pxFromDp(heightInDP);

		int left = (int) pxFromDp(0);

		int minMarginBottomPx = (int) pxFromDp(SharedSettings.getInstance().previewMinBottomMarginInDP);

		// The adv height is added to the margin here as well as subtracted from the free height,
		// so the preview range sits above that area.
		int bottom = convertProcentToPixels(bottomProcent, heightInDP, minMarginBottomPx) + getAdvHeight();

		// A bottom margin of zero or less falls back to the minimum margin.
		if (bottom <= 0)
		{
			bottom = minMarginBottomPx;
		}

		frmLprms.width = w;
		frmLprms.height = h;

		frmLprms.topMargin = 0;
		frmLprms.leftMargin = left;
		frmLprms.rightMargin = (int) pxFromDp(SharedSettings.getInstance().previewRightMarginInDP);
		frmLprms.bottomMargin = bottom;

		// Width and height are rounded up to a multiple of 4, so 301 px becomes 304 px.
		if ((frmLprms.width % 4) != 0)
			frmLprms.width += (4 - (frmLprms.width % 4));

		if ((frmLprms.height % 4) != 0)
			frmLprms.height += (4 - (frmLprms.height % 4));

		subject.setLayoutParams(frmLprms);
	}

	protected float pxFromDp(final float dp)
	{
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
