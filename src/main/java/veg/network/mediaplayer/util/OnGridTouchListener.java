/*
 * Turns touch gestures on a grid of GridData items into channel actions on MainActivity. The base
 * OnSwipeTouchListener calls the gesture methods with touch coordinates. Each handler maps the
 * point to a grid position with pointToPosition and then fetches that cell's item. Every handler
 * that acts returns at once while activity.isLocked is set; swipeTop, swipeBottom and touch do
 * nothing.
 */
package veg.network.mediaplayer.util;

import android.widget.GridView;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.data.GridData;

public class OnGridTouchListener extends OnSwipeTouchListener
{
	public static final String	TAG	= "OnGridTouchListener";

	private MainActivity				activity;
	private GridView						list;

	public OnGridTouchListener(MainActivity activity, boolean isVibrate, GridView lv)
	{
		super(activity, isVibrate);
		this.activity = activity;
		this.list = lv;
	}

	/**
	 * Returns null when the point hits no cell, or when reading the item at that position throws
	 * IndexOutOfBoundsException.
	 */
	private GridData getChannelByPos(int x, int y)
	{
		GridData res = null;
		int pos = list.pointToPosition(x, y);
		if (pos != GridView.INVALID_POSITION)
		{
			try
			{
				res = (GridData) list.getItemAtPosition(pos);
			}
			catch (IndexOutOfBoundsException e)
			{
			}
		}

		return res;
	}

	private void onChannelEdit(int x, int y)
	{
		int pos = list.pointToPosition(x, y);
		if (pos != GridView.INVALID_POSITION)
		{
			GridData item = null;
			try
			{
				item = (GridData) list.getItemAtPosition(pos);
				activity.onChannelEdit(item, false);
			}
			catch (IndexOutOfBoundsException e)
			{
			}

		}
	}

	private void selectChannel(int x, int y)
	{
		// Selection is skipped while the add-channel dialog is showing, unless the activity was
		// started by an intent.
		if (!activity.mAddChannelDialog.isShowing() || activity.isStartedByIntent)
		{
			GridData item = getChannelByPos(x, y);
			if (item != null)
				try
				{
					activity.selectChannel(item, true);
				}
				catch (IndexOutOfBoundsException e)
				{
					;
				}
		}
	}

	@Override
	public void doubleTap(int x, int y)
	{
		if (activity.isLocked)
			return;
		// In file or M3U mode a double tap selects the channel; in any other mode it opens the
		// edit flow.
		if (activity.isModeFile() || activity.isModeM3U())
		{
			selectChannel(x, y);
		}
		else
		{
			onChannelEdit(x, y);
		}
	}

	@Override
	public void longPress(int x, int y)
	{
		if (activity.isLocked)
			return;
		GridData item = getChannelByPos(x, y);
		if (item != null)
		{
			activity.onChannelLongPress(item);
		}
	}

	@Override
	public void singleTap(int x, int y)
	{
		if (activity.isLocked)
			return;
		selectChannel(x, y);
	}

	@Override
	public void swipeBottom()
	{

	}

	@Override
	public void swipeLeft(int x, int y)
	{
		if (activity.isLocked)
			return;
		int pos = list.pointToPosition(x, y);
		if (pos != GridView.INVALID_POSITION)
		{
			GridData item = null;
			try
			{
				item = (GridData) list.getItemAtPosition(pos);
			}
			catch (IndexOutOfBoundsException e)
			{
				;
			}
			// Swiping left and swiping right both delete the channel with false as the second
			// argument; in file mode swipes delete nothing.
			if (item != null && !activity.isModeFile())
			{
				activity.onDeleteChannel(item, false);
			}
		}
	}

	@Override
	public void swipeRight(int x, int y)
	{
		if (activity.isLocked)
			return;
		int pos = list.pointToPosition(x, y);
		if (pos != GridView.INVALID_POSITION)
		{
			GridData item = null;
			try
			{
				item = (GridData) list.getItemAtPosition(pos);
			}
			catch (IndexOutOfBoundsException e)
			{
				;
			}
			if (item != null && !activity.isModeFile())
			{
				activity.onDeleteChannel(item, false);
			}
		}
	}

	@Override
	public void swipeTop()
	{

	}

	public void touch()
	{

	}
}
