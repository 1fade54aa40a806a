/*
 * Builds an About screen with a header text, a tappable changelog link showing the app name and
 * installed version, a footer text, and a grid of link tiles. onCreate fills two tile adapters,
 * one laid out for portrait and one for landscape, and attaches the one matching the current
 * orientation. onConfigurationChanged later swaps between them without rebuilding, and
 * grid_adapter_cur always names the attached one. A tile tap passes its AboutGridData to
 * onAboutClick, which compares the tile's surl with special strings and package names to choose an
 * intent. The static sAboutActivity lets other code reach the live instance.
 */
package veg.network.mediaplayer.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import veg.mediaplayer.sdk.DebugGuard;
import veg.network.mediaplayer.adapter.AboutGridAdapter;
import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.library.R;

public class AboutActivity extends Activity 
{
	/**
	 * Set on every onCreate and cleared when that instance is destroyed.
	 */
	public static AboutActivity sAboutActivity = null;

	final String TAG = "AboutActivity";	
	
	GridView grid_view;
	
	/**
	 * Portrait and landscape tile sets are built once; grid_adapter_cur must stay the adapter set
	 * on grid_view, because click positions are resolved through it.
	 */
	AboutGridAdapter grid_adapter_port = null;
	AboutGridAdapter grid_adapter_land = null;
	AboutGridAdapter grid_adapter_cur = null;
		
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );       
        setContentView(R.layout.activity_about);   
        sAboutActivity = this;

		ActionBar actionBar = this.getActionBar();    	
       // setHomeAsUpIndicator exists only from API 18, so the call is kept in its own method and
       // runs only behind this version check.
       if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 )
			changeHomeUpIndicator();             
       actionBar.setDisplayHomeAsUpEnabled( true );    	
       
       // The pro flag picks the app name shown in the changelog link and decides whether help and
       // changelog get separate portrait tiles.
       boolean isProVersion = MainActivity.isProVersion(MainActivity.sMainActivity);
       
        TextView text = (TextView) this.findViewById(R.id.text1);
        
        text.setText( 
        		this.getResources().getString(R.string.about_bottom1) );        
        
        TextView text_changelog = (TextView) this.findViewById(R.id.text_changelog);                
        
        // The link text is assembled as HTML, giving an anchor like <a href="changelog_url">app
        // name, a space, versionName</a>.
        String ss1 = "<a href=\"" + this.getResources().getString(R.string.changelog_url) + "\">"; 
        
        String vn = "";
        
        try 
        {
        // --- VERSION ---
        	PackageInfo info;
        	info = getPackageManager().getPackageInfo (getPackageName(), 0);
        	vn = info.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
        	// If the own-package lookup fails, the version is empty and the link shows the name
        	// followed by a trailing space.
        	vn = "";
        }
        	               
        String ss2 = ss1 + (isProVersion ? 
        		this.getResources().getString(R.string.app_name_pro) :
        		this.getResources().getString(R.string.app_name) );
        ss2 += " " + vn;
         
        String ss = ss2 + "</a>";
        
        // LinkMovementMethod makes the anchor respond to taps; without it Html.fromHtml only
        // styles the text as a link.
        text_changelog.setMovementMethod(LinkMovementMethod.getInstance());
        text_changelog.setText(Html.fromHtml(ss));   
        text_changelog.setLinkTextColor(
        		Color.parseColor("#ffffff"));

        // The leading newline puts a blank line above the second footer text.
        ss = "\n" + this.getResources().getString(R.string.about_bottom2);        
        text = (TextView) this.findViewById(R.id.text2);
        text.setText(ss);
                
        // Prepare the list item data
        grid_view = (GridView) this.findViewById(R.id.listDocuments);
        grid_view.setClipToPadding(false);
        grid_view.setDrawSelectorOnTop(true);
                
		// --- P O R T R A I T ---
        
        grid_adapter_port = new AboutGridAdapter(this,grid_view );
        
        // Portrait slots: index 1 is skipped and index 4 adds a tile only in pro. Pro gives
        // homepage, rate, help, changelog (4 tiles); non-pro gives homepage, rate and one combined
        // help/changelog tile (3 tiles).
        for (int i = 0; i < 5; i++) 
        {
        	AboutGridData ii = new AboutGridData();
        	
            switch (i) 
            {
                case 0:
                    // HOMEPAGE
                	ii.title = this.getResources().getString(R.string.about_homepage1);
                	ii.subtitle = this.getResources().getString(R.string.about_homepage2);
                	ii.surl = this.getResources().getString(R.string.about_homepage3);                    
                    break;
                case 1:                   
                    // continue jumps past the add at the bottom of the loop, so this slot produces
                    // no tile.
                    continue;
                case 2:
                    // RATE US
                	ii.title = this.getResources().getString(R.string.about_rateus1);
                	ii.subtitle = this.getResources().getString(R.string.about_rateus2);
                	// The rate tile stores this app's package name as surl, which onAboutClick
                	// recognizes and turns into a store listing link.
                	ii.surl = this.getPackageName();    
                	ii.need_rate = true;
                    break;
                case 3:        
                    // HELP (split with CHANGELOG when not pro)
                    if (isProVersion)
                    {
                     	ii.title = this.getResources().getString(R.string.about_help);
                    	ii.subtitle = "";
                    	ii.surl =  this.getResources().getString(R.string.about_help3);                                	
                    }
                    else
                    {
                     	// In non-pro portrait, help and changelog share one tile, held as two
                     	// entries of split_list under this fixed title.
                     	ii.title = "Split base";
                    	ii.split_list = new ArrayList<AboutGridData>();
                    	
                    	AboutGridData jj1 = new AboutGridData();
                     	AboutGridData jj2 = new AboutGridData();
                     	
                     	jj1.title = this.getResources().getString(R.string.about_help);
                     	jj1.subtitle = "";
                     	jj1.surl = this.getResources().getString(R.string.about_help3); 
                     	
                     	jj2.title = this.getResources().getString(R.string.about_changelog);
                    	jj2.subtitle = "";
                    	jj2.surl = this.getResources().getString(R.string.about_changelog3); 
                    	jj2.need_img = true;
                     	
                    	ii.split_list.add(jj1);
                    	ii.split_list.add(jj2);
                    }
                    break;
                case 4:        
                    // CHANGELOG
                    if (isProVersion)
                    {
                    	ii.title = this.getResources().getString(R.string.about_changelog);
                    	ii.subtitle = "";
                    	ii.surl =  this.getResources().getString(R.string.about_changelog3); 
                    	ii.need_img = true;
                    }
                    else
                    continue;
                    	
                    break;
            }
            grid_adapter_port.itemList.add(ii);
        }   
        
        // --- L A N D S C A P E ---
        
        grid_adapter_land = new AboutGridAdapter(this,grid_view );
        
        // Landscape slots: index 1 is skipped, giving five tiles: homepage, rate, help, changelog
        // and a blank filler. Help and changelog stay separate here whatever the pro flag.
        for (int i = 0; i < 6; i++) 
        {
        	AboutGridData ii = new AboutGridData();
        	
            switch (i) 
            {
                case 0:
                    // HOMEPAGE
                	ii.title = this.getResources().getString(R.string.about_homepage1);
                	ii.subtitle = this.getResources().getString(R.string.about_homepage2);
                	ii.surl = this.getResources().getString(R.string.about_homepage3);                    
                    break;
                case 1:                   
                    continue;
                case 2:
                    // RATE US
                	ii.title = this.getResources().getString(R.string.about_rateus1);
                	ii.subtitle = this.getResources().getString(R.string.about_rateus2);
                	ii.surl = this.getPackageName();    
                	ii.need_rate = true;
                    break;
                case 3:        
                    // HELP
                 	ii.title = this.getResources().getString(R.string.about_help);
                	ii.subtitle = "";
                	ii.surl =  this.getResources().getString(R.string.about_help3);                                	                    	
                    break;
                case 4:        
                    // CHANGELOG
                	ii.title = this.getResources().getString(R.string.about_changelog);
                	ii.subtitle = "";
                	ii.surl =  this.getResources().getString(R.string.about_changelog3); 
                	ii.need_img = true;                    	
                    break;
                case 5:
                	ii.title = "";
                	ii.subtitle = "";
                	// The blank filler's surl "empty" makes onAboutClick do nothing when it is
                	// tapped.
                	ii.surl =  "empty";
                	break;
            }
            grid_adapter_land.itemList.add(ii);
        }   
        
        // Prepare the grid view attributes
        
        int pad = this.getResources().getDimensionPixelSize(R.dimen.grid_spacing_about);
        // One dimension serves as the gap between tiles and as the padding on all four sides.
        grid_view.setHorizontalSpacing(pad);
        grid_view.setVerticalSpacing(pad);
        grid_view.setPadding(pad, pad, pad, pad);        
        
        // Select initial adapter
        Configuration config = this.getResources().getConfiguration();
		
        // Any orientation other than portrait, including an undefined one, selects the landscape
        // set.
        boolean	portrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
        
        grid_adapter_cur = portrait ? grid_adapter_port : grid_adapter_land;
        grid_view.setAdapter(grid_adapter_cur);        
        grid_adapter_cur.notifyDataSetChanged(); 
        
        grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
            	if(DebugGuard.LOG)
            		Log.v(TAG,"onItemClick v=" + v);

            	// The position is resolved in the adapter currently shown, so it matches the
            	// visible layout.
            	AboutGridData item = (AboutGridData)grid_adapter_cur.getItem(position);

            	onAboutClick(item);            	
            }
        });     
    }
                    
    public static Intent getOpenFacebookIntent(Context context) 
	{
    	MainActivity mainActivity = MainActivity.sMainActivity;	    	
    	if (MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity))
    	{
	    	try 
	    	{
	           context.getPackageManager().getPackageInfo("com.facebook.katana", 0);                          
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000001"));
	       } catch (Exception e) {
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleplayer"));
	       }
    	}
    	else
    	{
	    	try 
	    	{
	           context.getPackageManager().getPackageInfo("com.facebook.katana", 0);                          
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000002"));
	       } catch (Exception e) {
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecompany"));
	       }
    	}
	}
    
    /**
     * Same pattern as getOpenFacebookIntent for Twitter: the app link is used when
     * com.twitter.android is installed, otherwise the web profile. Only the app-link intent gets
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public static Intent getOpenTwitterIntent( Context context) 
	{
    	Thread oo = new Thread ()
    	{
    		public void run()
    		{
    			
    		}
    	};
    	
    	MainActivity mainActivity = MainActivity.sMainActivity;	    	
    	if (MainActivity.isMediaPlayerPlus(MainActivity.sMainActivity))
    	{
	    	try 
	    	{
	    		context.getPackageManager().getPackageInfo("com.twitter.android", 0);
	    		Intent ii1 = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_player"));
	    		ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		return ii1;
	    	} 
	    	catch (Exception e) 
	    	{
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_player"));
	    	}
    	}
    	else
    	{
	    	try 
	    	{
	    		context.getPackageManager().getPackageInfo("com.twitter.android", 0);
	    		Intent ii1 = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_company"));
	    		ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	    		
	    		return ii1;	    			           
	    	} catch (Exception e) {
	           return new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_company"));
	       }
    	}
	}
    
    /**
     * NewApi is suppressed because setHomeAsUpIndicator needs API 18; onCreate calls this only
     * after checking the version.
     */
    @SuppressLint("NewApi")
    void changeHomeUpIndicator()
    {
    	ActionBar actionBar = this.getActionBar();
    	
    	actionBar.setHomeAsUpIndicator(R.drawable.ic_up);    	
    }
    
	public void onAboutClick(AboutGridData ii)
	{
		String surl = ii.surl;
		
		// ii.surl must not be null; a string of length 0 or 1 is replaced by the help URL.
		if( ii.surl.length() < 2 )
		{
			surl = getResources().getString(R.string.help_url);
		}
		String pkg1 = getPackageName();
		String pkg2 = getResources().getString(R.string.pro_package_name);
		
		if( surl.equals("empty") )
		{
			
		}
		else
		if( surl.equals("facebook") )
		{
			Intent ii1 = AboutActivity.getOpenFacebookIntent(AboutActivity.this);
			
			if( ii1 != null )
			{
				this.startActivity(ii1);	
			}
		}
		else
		if( surl.equals("twitter") )
		{
			Intent ii1 = AboutActivity.getOpenTwitterIntent(AboutActivity.this);
			if( ii1 != null )
			{
				startActivity(ii1);
			}
		}
		else
		if( surl.equals(pkg1) )
		{
			String url = "";
			try 
			{
				PackageManager pm = getPackageManager();					
				pm.getPackageInfo("com.android.vending", 0);  
				url = "market://details?id=" + surl;
			}
			catch( Exception ee)
			{						
				url = "https://play.google.com/store/apps/details?id=" + surl;
			} 				
			
			Intent ii1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK plus NEW_DOCUMENT open the listing as a separate task and document rather
			// than on top of this screen.
			ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
			ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);				
			this.startActivity(ii1);						
		}
		else
		if( surl.equals(pkg2) )
		{
			String url = "";
			try 
			{
				PackageManager pm = getPackageManager();					
				pm.getPackageInfo("com.android.vending", 0);  
				url = "market://details?id=" + surl;
			}
			catch( Exception ee)
			{
				url = "https://play.google.com/store/apps/details?id=" + surl;
			} 				
			
			Intent ii1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
			ii1.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);				
			this.startActivity(ii1);						
		}
		else
		{
			Uri uri = Uri.parse(surl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);				
			// NO_HISTORY keeps the opened page out of the back stack once the user leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);				
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);				
				
			
			startActivity(intent);       
		}
	}
    	
	/**
	 * Reads the orientation again and swaps adapters only when it differs from the attached one.
	 * Changes that keep the orientation, such as a keyboard change, leave the grid as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	    
	    if(DebugGuard.LOG)
	    	Log.v(TAG,"onConfigurationChanged");
	    	            
		Configuration config = this.getResources().getConfiguration();
		boolean	portrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? true : false;
					
		boolean adapter_change = false;
		
		if(portrait && grid_adapter_cur != grid_adapter_port)
		{	
			adapter_change = true;
			grid_adapter_cur = grid_adapter_port;			
		}
		else
		if(!portrait && grid_adapter_cur != grid_adapter_land)
		{
			adapter_change = true;
			grid_adapter_cur = grid_adapter_land;			
		}
		
		if( adapter_change )
		{		
			grid_view.setAdapter( grid_adapter_cur );			
			grid_adapter_cur.notifyDataSetChanged();  
		}
	}
		
    @Override
    protected void onStart() 
    {    	
        super.onStart();                    
    }    
    
    @Override
    protected void onDestroy() 
    {    	
    	super.onDestroy();
    	// Clears the static only if it still points here, so a newer instance created before this
    	// one is destroyed keeps its reference.
    	if( sAboutActivity == this )
    		sAboutActivity = null;
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret = false;
        
        // The action bar's up arrow acts like the back button.
        if(item.getItemId() == android.R.id.home ) 
        {
        	this.onBackPressed();
        	ret = true;
        }
        else
            ret = super.onOptionsItemSelected(item);
        
        return ret;
    }
    
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Returns true without inflating anything, so no menu items are shown.
        return true;
    }
}
