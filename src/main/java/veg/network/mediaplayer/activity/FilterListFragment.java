/*
 * Shows the navigation list of view modes, grouped under headers, highlights the selected mode and
 * reports taps to MainActivity. onActivityCreated sets the initial selection from SharedSettings,
 * stores the application context in a static field, and fills SampleAdapter with up to seven rows,
 * each added only when its integer resource equals 1. getView draws each row, keeps one row
 * highlighted, and measures row text widths until the row for last_item has been drawn, then
 * passes the widest to MainActivity.onUpdateSlideSize. Display names come from a static table
 * built once from the first non-null context.
 */
package veg.network.mediaplayer.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import veg.network.mediaplayer.adapter.MenuAdapter.MenuAdapterItem;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

public class FilterListFragment extends ListFragment 
{
    public static final String	TAG = "FilterListFragment";
    
	/**
	 * Built lazily on the first call with a context; the strings are fixed then and are not
	 * reloaded later.
	 */
	private static HashMap<ViewMode, String>	mViewModeNames = null;
	/**
	 * Application context of the last attached activity, used by the context-free
	 * getNameofViewMode overload, so no destroyed activity is kept.
	 */
	static Context context = null;
	
	/**
	 * Mode of the most recently added row; getView uses it to know when the width measuring pass
	 * is complete.
	 */
	ViewMode last_item = ViewMode.VM_Settings;
	
	/**
	 * selected_tag is the highlighted mode; selected_view is the row view currently painted as
	 * selected, or null.
	 */
	ViewMode selected_tag = ViewMode.VM_Files;
	View selected_view = null;
	
	/**
	 * While true, getView measures row text and keeps the widest pixel width in text_width_max.
	 */
	boolean is_check_text_bounds = true;
	int text_width_max = 0;
	
	/**
	 * Returns "" for a null context. Modes absent from the table fall back to tab_name_files;
	 * VM_Files is one of them, so it gets its name this way.
	 */
	static public String getNameofViewMode( Context context, ViewMode mode )
	{
		String result = "";
		
		if( context == null )
			;
		else
		{
			if( mViewModeNames == null )
			{
				mViewModeNames = new HashMap<ViewMode, String>();
								
				mViewModeNames.put( ViewMode.VM_StreamLand, 		context.getResources().getString( R.string.tab_stream_land)  );				
				mViewModeNames.put( ViewMode.VM_StreamLand_Watch,     context.getResources().getString(R.string.streamland_play_tab) );
				mViewModeNames.put( ViewMode.VM_StreamLand_Stream,     context.getResources().getString(R.string.streamland_broadcasts_tab) );
				
	            mViewModeNames.put( ViewMode.VM_Streams, 		MainActivity.GetNameStream(context) );
	            mViewModeNames.put( ViewMode.VM_Streams_Watch,     context.getResources().getString( R.string.streamland_play_tab) );
	            mViewModeNames.put( ViewMode.VM_Streams_Stream,     context.getResources().getString( R.string.streamland_broadcasts_tab) );
	            
	            mViewModeNames.put( ViewMode.VM_Recorded, 		MainActivity.GetNameRecord(context));
				
				mViewModeNames.put( ViewMode.VM_Cams, 			context.getResources().getString( R.string.tab_name_cameras) );
				
				mViewModeNames.put( ViewMode.VM_WiFi, 			context.getResources().getString( R.string.tab_name_wifitransfer) );
				
				mViewModeNames.put( ViewMode.VM_Settings, 		context.getResources().getString( R.string.action_settings)   );
				mViewModeNames.put( ViewMode.VM_Help,     		context.getResources().getString( R.string.action_help)  );
				mViewModeNames.put( ViewMode.VM_Exit,     		context.getResources().getString( R.string.action_exit)   );  
				mViewModeNames.put( ViewMode.VM_M3U,     		context.getResources().getString( R.string.tab_name_m3u)   );  
				
			}
			result = context.getResources().getString(R.string.tab_name_files);
			
			if( mViewModeNames.containsKey(mode) )
			{
				result = mViewModeNames.get(mode);
			}
		}
		
		return result;	
	}
	
	/**
	 * Uses the stored application context; returns "" before any onActivityCreated has set it.
	 */
	static public String getNameofViewMode( ViewMode mode )
	{
		String result = "";
		
		if( context == null )
			;
		else
			result = FilterListFragment.getNameofViewMode(context, mode);
		
		return result;
	}

	/**
	 * Redraws all rows so the highlight follows selected_tag; does nothing before a list adapter
	 * is set.
	 */
	public void notify_changed()
	{
		SampleAdapter sampleAdapter = (SampleAdapter)this.getListAdapter();
		
		if (sampleAdapter != null) 
		{
			sampleAdapter.notifyDataSetChanged();								
		}		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // Tab 2 selects VM_Recorded, 1 VM_Streams_Watch and 7 VM_Streams_Stream; any other value
        // keeps the VM_Files default.
        if(SharedSettings.getInstance().selectedTabNum == 2)
        	selected_tag = ViewMode.VM_Recorded;
        else
        if(SharedSettings.getInstance().selectedTabNum == 1)
        	selected_tag = ViewMode.VM_Streams_Watch;
        else
        if(SharedSettings.getInstance().selectedTabNum == 7)
        	selected_tag = ViewMode.VM_Streams_Stream;
        
        // Reset so the new adapter's rows are measured again.
        is_check_text_bounds = true;
        
        // Must come before the rows are added, because their names are resolved through this
        // static context.
        context = this.getActivity().getApplicationContext();
        
        SampleAdapter adapter = new SampleAdapter(this.getActivity());
              
        // Rows flagged first show the group header and rows flagged last show the divider. A row
        // whose resource is not 1 is skipped along with its flag, so a group can lose its header
        // or divider. For example, with tab_files off the Files group has no header.
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_StreamLand), R.integer.tab_stream_land2,
        		ViewMode.VM_StreamLand_Watch, R.drawable.s_watch, true, false);
        
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_StreamLand), R.integer.tab_stream_land2,
        		ViewMode.VM_StreamLand_Stream, R.drawable.s_stream, false, true);
                
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_Streams), R.integer.tab_streams,
        		ViewMode.VM_Streams_Watch, R.drawable.s_watch, true, false);
                
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_Streams), R.integer.tab_streams,
        		ViewMode.VM_Streams_Stream, R.drawable.s_streams, false, true);
                
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_Files), R.integer.tab_files,
        		ViewMode.VM_Files, R.drawable.s_files, true, false);
                
        last_item = adapter.addItemGroup( 
        		getNameofViewMode(ViewMode.VM_Files), R.integer.tab_records,
        		ViewMode.VM_Recorded, R.drawable.s_myrecords, false, false);
                
        last_item = adapter.addItemGroup(
        		getNameofViewMode(ViewMode.VM_Files), R.integer.tab_upload,
        		ViewMode.VM_WiFi, R.drawable.s_fuploader, false, true);
                
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the fragment layout gets no layout params from a
        // container.
        return inflater.inflate(R.layout.filterlist, null);
}

    /**
     * Selects a mode from code; the highlight moves at the next redraw that notify_changed
     * triggers.
     */
    public void select( ViewMode viewMode )
    {
   	 selected_tag = viewMode;

   	 notify_changed();
    }
    
    public class SampleAdapter extends ArrayAdapter<MenuAdapterItem> 
    {

        public SampleAdapter(Context context) {
                super(context, 0);
        }

        /**
         * Adds a headerless row flagged as group last. It returns the mode passed in even when the
         * row was not added, unlike addItemGroup.
         */
        public ViewMode addItem( int int_id, ViewMode viewMode, int viewIcon ) 
        {
        	Resources resources = FilterListFragment.this.getResources();
        	
        	int integer = resources.getInteger(int_id);        	
 
        	if( 1 == integer )
        	{	
                add(new MenuAdapterItem("", getNameofViewMode(viewMode) , viewIcon , viewMode,false,true ));
            	last_item = viewMode;
        	}
        	        	
            return viewMode;
        }

        public ViewMode addItemGroup( String group_name, 
        		int int_id, ViewMode viewMode, int viewIcon, boolean first, boolean last ) 
        {
        	Resources resources = FilterListFragment.this.getResources();        		
        	int integer = resources.getInteger(int_id);        	
 
        	if( 1 == integer )
        	{        		
                add(new MenuAdapterItem( group_name, getNameofViewMode(viewMode) , viewIcon , viewMode,first, last ));
            	last_item = viewMode;
        	}
        	        	
            // Returns last_item, the last row actually added, so a skipped final call leaves the
            // caller holding the last visible mode.
            return last_item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
                View view;
                MenuAdapterItem adapterItem = getItem(position);

                if (convertView == null) 
                {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.filterrow, null);
                } 
                else 
                {
                        view = convertView;
                }
                TextView header = (TextView) view.findViewById(R.id.row_header);
                    
                if (adapterItem.isGroupFirst()) 
                {
                        header.setText(adapterItem.getGroupName());
                        header.setVisibility(View.VISIBLE);
                } 	
                else 
                {
                        header.setVisibility(View.GONE);
                }
                // INVISIBLE rather than GONE keeps the divider's space on every row, so row
                // heights stay equal.
                view.findViewById(R.id.row_divider).setVisibility(adapterItem.isGroupLast()?View.VISIBLE:View.INVISIBLE);
                
                ImageView ii = (ImageView) view.findViewById(R.id.row_icon);
                ii.setImageResource(adapterItem.getIconRes());
                 
                TextView title = (TextView) view.findViewById(R.id.row_title);                    
                MainActivity activity = (MainActivity)FilterListFragment.this.getActivity();      
                                
                // The item is kept on the view so the touch listener reads the item the row shows
                // now, even after recycling.
                view.setTag(adapterItem);                

                title.setText(getNameofViewMode(adapterItem.getViewMode()));
                
                // A recycled view that was the selected row loses its highlight when it now shows
                // another item.
                if (selected_tag == adapterItem.getViewMode() ) 
                {
                	onSelectView( view );
                }
                else if( view == selected_view )
                	onSelectView( null );
                
                // Each bind sets a new listener, replacing the one set for the item this view
                // showed before.
                view.setOnTouchListener( new View.OnTouchListener() 
				{  
					
					@Override
					public boolean onTouch(View v, MotionEvent event) 
					{
						// One switch per tap: the row takes the press and acts on its release.
						if( event.getAction() != MotionEvent.ACTION_UP )
							return event.getAction() == MotionEvent.ACTION_DOWN;
						
						MenuAdapterItem adapterItem = (MenuAdapterItem)v.getTag();
						
						selected_tag = adapterItem.getViewMode();
						
						onSelectView( v );
						
						MainActivity activity = (MainActivity)FilterListFragment.this.getActivity();
						                        	

						if( activity != null )
						{
			  				activity.onTabselected();

			  				// onUpdate may return a mode other than the tapped one; selection then
			  				// moves there and the list is redrawn to match.
			  				ViewMode selected_next =selected_tag = activity.onUpdate(adapterItem.getViewMode());

			  				if( selected_next != adapterItem.getViewMode() )
							{
  			  					selected_tag = selected_next;
								notify_changed();
							}			  				
			  				
			  				// The no-files notice is shown only for the files and recorded modes
			  				// and hidden for all others.
			  				if( selected_tag == ViewMode.VM_Files || 
			  					selected_tag == ViewMode.VM_Recorded )
			  					activity.showNoFiles();
			  				else
			  					activity.hideNoFiles();			  				
						}
						
						// Returning false lets the release go on to normal handling.
						return false;
					}
				});
                // --- check for width redefine ---
                
            if( is_check_text_bounds == true )
            {
            	Rect        bounds = new Rect();
            	Paint       textPaint = title.getPaint();
            	// A null tag fails at length().
            	String text = adapterItem.getTag();
            	
            	// Measures the pixel width of the row's tag text with the title's paint, so font
            	// and size match what is drawn.
            	textPaint.getTextBounds(text, 0, text.length(), bounds);
            	
            	int  width = bounds.width();
            	
            	if( width > text_width_max )
            		text_width_max = width;

            	// Measuring stops once the row for last_item is drawn, so rows drawn later are not
            	// measured. A width is reported only if it is above zero.
            	if( adapterItem.getViewMode() == last_item )
            	{
            		is_check_text_bounds = false;
            		            		            		
            		if( activity != null )
            		{
            			if( text_width_max > 0 )
            				activity.onUpdateSlideSize( text_width_max );
            		}
            	}
            }
                
            return view;
		}
        
        /**
         * Restores the old row's normal background, then paints the new one; passing null just
         * clears the highlight. Repeating the same view does nothing.
         */
        public void onSelectView(View v)
        {
        	if( selected_view != v )
        	{        	
        		if( selected_view != null )
        		{
        			View ll = selected_view.findViewById(R.id.row_layout);        	 
        			
        			ll.setBackgroundColor( 
        					FilterListFragment.this.getResources().getColor(R.color.color_background) );
        		}
        		
        		selected_view = v;
        		
        		if( selected_view != null )
        		{
	        		View ll = selected_view.findViewById(R.id.row_layout);        	 
	        			
	        			ll.setBackgroundColor( 
	        					FilterListFragment.this.getResources().getColor(R.color.color_background_selected) );
	        		}
        		
        	}        	
        }
        
  }
}
