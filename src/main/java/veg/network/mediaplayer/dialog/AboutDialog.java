package veg.network.mediaplayer.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.library.R;

/**
 * Reads the raw resource about and converts it to a web page for displaying in a dialog.
 */
public class AboutDialog {

	private static final String TAG = "AboutDialog"; 
	
	/** main content buffer */
	private StringBuffer sb = null;
	
	private AlertDialog dialog = null;
	/** name of this version */
	private String thisVersion;
    /** application context */   
	private final Context context;

	/**
	 * Represents the list mode (bullets, ordered, unordered)
	 */
	private enum Listmode { NONE, ORDERED, UNORDERED, UNBULLET }

	/** indicates if we are creating an itemized list at the moment */
	private Listmode listMode = Listmode.NONE;

	public AboutDialog(Context context) {
		this(context, PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * prefs is accepted but not used; the whole page is built and the dialog created at
	 * construction time.
	 */
	public AboutDialog(Context context, SharedPreferences prefs) {
    	this.context = context;

        try {
        	// If the package lookup fails, thisVersion stays null and the title line shows
        	// "v.null".
        	thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }   		
    	
        createDialog();
	}
	

	/**
	 * If there was an itemized list, add closing
	 * tags, else do nothing.
	 */
	private void closeList() {
		// UNORDERED and UNBULLET both open with <ul>, so both close with </ul>.
		if (listMode == Listmode.ORDERED) sb.append("</ol></div>\n");
		else if (listMode == Listmode.UNORDERED) sb.append("</ul></div>\n");
		else if (listMode == Listmode.UNBULLET) sb.append("</ul></div>\n");
		
		listMode = Listmode.NONE;
	}
	
	private void createDialog() {
		String about = getAbout();

		RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		WebView client = new WebView(context);
		client.setBackgroundColor(Color.WHITE);
		// A null base URL means relative links in the page have no origin to resolve against.
		client.loadDataWithBaseURL(null, about, "text/html", "UTF-8", null);
		client.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true swallows every link click, so nothing inside the dialog navigates
				// away.
				return true;
			}
			@Override
			public void onLoadResource(WebView view, String url) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
		});
		rl.addView(client);	
		
		// show dialog
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog));
		alertdialog.setView(rl).setCancelable(true).setPositiveButton(context.getResources().getString(R.string.aboutdialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});	
		dialog = alertdialog.create();
		if (dialog != null) {
	    	// Shown and hidden at once so the view is laid out and the page starts loading before
	    	// showAboutDialog shows it again.
	    	dialog.show();
	    	dialog.hide();
		}
	}	

	/**
	 * reads the raw resource <i>about</i> and converts it to a html styled string
	 * 
	 * @return a html styled version of the <i>about</i> content
	 */
	private String getAboutString() {
    	// A fresh buffer on each call, so repeated calls do not accumulate content; the list state
    	// is reset by the final closeList.
    	sb = new StringBuffer();
        try {
			// read the resource line by line and translate the content to an html-style, bullet-list based help text
            InputStream is = context.getResources().openRawResource(R.raw.about);
		    
        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        	char op;
		    String line;
		    while ((line = reader.readLine()) != null) {
		    	line = line.trim();
		    	// Blank lines give op 0 and fall to the default branch, which closes any open
		    	// list, so an empty line ends a list.
		    	op = line.length() > 0 ? line.charAt(0) : 0;
		    	switch(op) {		    	
		    	case '!':
		    		// free text line
		    		closeList();
		    		// Line text is inserted without HTML escaping, so markup in the resource is
		    		// rendered as markup.
		    		sb.append("<div class='freetext'>"+line.substring(1).trim()+"</div>\n");
		    		break;
		    	case '$':
		    		// application name and version
		        	closeList();
	    			sb.append("<div class='title'>"+context.getResources().getString(R.string.aboutdialog_title)+"</div><hr><br>\n");
	    			sb.append("<div class='freetext'><b>" + (MainActivity.isProVersion(context) ? context.getResources().getString(R.string.app_name_pro) : context.getResources().getString(R.string.app_name)) + "&nbsp;&nbsp; v." + 
	    					thisVersion + "</b></div><br>\n");
	    			break;
		    	case '#':
		    		// an ordered list entry
		    		openList(Listmode.ORDERED);
		    		sb.append("<li>"+line.substring(1).trim()+"</li>\n");
		    		break;
		    	case '*':
		    		// an unordered list entry
		    		openList(Listmode.UNORDERED);
		    		sb.append("<li>"+line.substring(1).trim()+"</li>\n");
		    		break;
		    	case '^':
		    		// a centered list entry without bullets
		    		openList(Listmode.UNBULLET);
		    		// Unlike the other entries, no newline follows, so consecutive centred items
		    		// have no whitespace between them.
		    		sb.append("<li>"+line.substring(1).trim()+"</li>");
		    		break;

		    	case '_':
		    		// subtitle
		    		closeList();
		    		sb.append("<div class='subtitle'>"+line.substring(1).trim()+"</div>\n");
		    		break;
		    	case '%':
		    		// simple paragraph font
		    		closeList();
		    		sb.append("<div class='freetext'>"+line.substring(1).trim()+"</div>\n");
		    		break;
		    	default:
		    		// print all other lines unchanged
		    		closeList();
		    		sb.append(line+"\n");
		    	}
		    }
		    // Closes a list still open at end of file so the HTML stays balanced.
		    closeList();
		    reader.close();
        } catch (IOException e) {
        	// On a read error the partial page built so far is still returned.
        	e.printStackTrace();
		}
		return sb.toString();
	}	

	/**
	 * creates a new dialog to display the about box
	 * 
	 * @return about dialog
	 */
	private AlertDialog getDialog() {
		WebView client = new WebView(context);
		String about = getAbout();
		client.setBackgroundColor(Color.WHITE);
		client.loadDataWithBaseURL(null, about, "text/html", "UTF-8", null);
		client.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Unlike the dialog built in the constructor, this one defers to the default
				// handling, so links may navigate.
				return super.shouldOverrideUrlLoading(view, url);
			}
			@Override
			public void onLoadResource(WebView view, String url) {
			}
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}
			
		});
		// show dialog
		AlertDialog.Builder alertdialog = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Light_Dialog));
		alertdialog.setView(client).setCancelable(true).setPositiveButton(context.getResources().getString(R.string.aboutdialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});	
		// A new, independent dialog on every call; close() does not affect it.
		return alertdialog.create();
	}	

	/**
	 * called from getAboutString. Opens an ordered or unordered list, if not
	 * already open. If the desired list type is not open, closes the existing
	 * list first.
	 * 
	 * @param mode
	 *            Listmode, i.e. bullet, ordered or unordered
	 */
	private void openList(Listmode mode) {
		// Consecutive entries of the same kind stay in one list; switching kind closes the old
		// list before opening the new one.
		if (listMode != mode) {
			closeList();
			if (mode == Listmode.ORDERED) {
				this.sb.append("<div class='list'><ol>\n");
			}
			else if (mode == Listmode.UNORDERED) {
				this.sb.append("<div class='list'><ul>\n");
			}
			else if (mode == Listmode.UNBULLET) {
				this.sb.append("<div class='list'><ul style=\"list-style-type:none; text-align:center; margin-top:0; margin-bottom:0;\">\n");
			}
			listMode = mode;
		}
	}

	/**
	 * shows the about dialog by calling show().
	 */
	private void showDialog() {
		// Does nothing after close(), which clears the stored dialog; a new AboutDialog is then
		// needed.
		if(dialog!=null) dialog.show();
	}	

	public void close() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * @return the about string read from the raw resource <i>about</i> 
	 */
	public String getAbout() {
		return getAboutString();
	}

	public AlertDialog getAboutDialog() {
		return getDialog();
	}

	public void showAboutDialog() {
		showDialog();
	}

}
