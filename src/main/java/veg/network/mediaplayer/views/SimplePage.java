/*
 * Toggles every added view between VISIBLE and INVISIBLE, so hidden views keep their layout space
 * instead of collapsing as they would with GONE.
 */
package veg.network.mediaplayer.views;

import android.content.Context;
import android.view.View;

public class SimplePage extends Page {

    public SimplePage(int id, Context activity) {
		super(id, activity);
	}

    @Override
	public void hide() {
		for(View view : views) {
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void show() {
		for(View view : views) {
			view.setVisibility(View.VISIBLE);
		}		
	}
}
