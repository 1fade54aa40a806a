/*
 * Base for a screen page identified by an int id. It collects the views that belong to the page so
 * that subclasses can show or hide them together.
 */
package veg.network.mediaplayer.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

public abstract class Page {

	protected ArrayList<View> views = new ArrayList<>();
	protected int id;
	protected Context mActivity;
	protected SharedPreferences settings;


	public Page(int id, Context activity) {
		this.id = id;
		mActivity = activity;
	}

	public void addView(View view) {
		views.add(view);
	}
	public int getId(){
		return id;
	}

	public abstract void hide();

	public abstract void show();
}
