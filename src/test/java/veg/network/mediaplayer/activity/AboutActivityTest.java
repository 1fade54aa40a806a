/*
 * Builds AboutActivity in a tall portrait configuration and checks what its grid shows and where
 * each tap leads. Taps are read as the ACTION_VIEW intents the shadow application records. Other
 * tests turn the screen to landscape, recycle a split row in AboutGridAdapter, and read the HTML
 * that AboutDialog loads into its WebView.
 */
package veg.network.mediaplayer.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import veg.network.mediaplayer.adapter.AboutGridAdapter;
import veg.network.mediaplayer.data.AboutGridData;
import veg.network.mediaplayer.dialog.AboutDialog;
import veg.network.mediaplayer.library.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp-port")
public class AboutActivityTest {

    /**
     * Takes the next started intent from the shadow application, which consumes it, so calls must
     * follow the order of the clicks. Fails unless that intent is ACTION_VIEW.
     */
    private static String openedUrl(Application app) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    @Test
    public void freeVersionShowsItsTilesAndEachTapOpensItsPage() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // Runs main-looper tasks posted during setup, so the views are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = a.findViewById(R.id.text_changelog);   // the version line links to the changelog
        // The version line is the app name followed by version 1.0, and its one link points to the
        // changelog_url string.
        assertEquals(a.getString(R.string.app_name) + " 1.0", version.getText().toString());
        URLSpan[] link = ((Spanned) version.getText()).getSpans(0, version.length(), URLSpan.class);
        assertEquals(a.getString(R.string.changelog_url), link[0].getURL());

        GridView grid = a.findViewById(R.id.listDocuments);
        // In portrait, help and changelog share one split tile, giving three children.
        assertEquals(3, grid.getChildCount());   // homepage, rate, help over changelog
        View home = grid.getChildAt(0), rate = grid.getChildAt(1);
        assertEquals(a.getString(R.string.about_homepage1), text(home, R.id.document_text1));
        // Only the rate tile shows its rating bar.
        assertEquals(View.GONE, home.findViewById(R.id.ratingBar1).getVisibility());
        assertEquals(View.VISIBLE, rate.findViewById(R.id.ratingBar1).getVisibility());

        // Item clicks pass the child view along with its position as both position and id.
        grid.performItemClick(home, 0, 0);
        assertEquals(a.getString(R.string.about_homepage3), openedUrl(app));
        grid.performItemClick(rate, 1, 1);   // no store app: the store's web page
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), openedUrl(app));

        // The third tile holds a nested grid with the help and changelog tiles side by side.
        GridView split = grid.getChildAt(2).findViewById(R.id.listDocuments2);
        assertEquals(2, split.getChildCount());
        assertEquals(a.getString(R.string.about_help), text(split.getChildAt(0), R.id.document_text1));
        split.performItemClick(split.getChildAt(0), 0, 0);
        assertEquals(a.getString(R.string.about_help3), openedUrl(app));

        View changelog = split.getChildAt(1);
        // The changelog tile hides document_layout and shows two image buttons, each opening its
        // own page.
        assertEquals(View.GONE, changelog.findViewById(R.id.document_layout).getVisibility());
        changelog.findViewById(R.id.document_img1).performClick();
        assertEquals("https://www.facebook.com/examplecompany", openedUrl(app));
        changelog.findViewById(R.id.document_img2).performClick();
        assertEquals("https://twitter.com/example_company", openedUrl(app));
        split.performItemClick(changelog, 1, 1);   // the buttons leave the tile's own link
        assertEquals(a.getString(R.string.about_changelog3), openedUrl(app));
    }

    @Test
    public void turningToLandscapeShowsHelpAndChangelogApart() {
        ActivityController<AboutActivity> c = Robolectric.buildActivity(AboutActivity.class).setup();
        // Adds the land qualifier to the current configuration, then the controller applies the
        // change to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = c.get().findViewById(R.id.listDocuments);
        // In landscape, help and changelog become tiles of their own, plus a filler in position 4,
        // for five items.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(null, 4, 4);   // the filler opens nothing
        // No intent is recorded for the filler tile.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aSplitRowRecycledForAnotherSplitTileShowsThatTilesChildren() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.listDocuments);
        // A fresh adapter on the same grid, filled with two split tiles whose children are named
        // after their tile.
        AboutGridAdapter adapter = new AboutGridAdapter(a, grid);
        for (String name : new String[] {"First", "Second"}) {
            AboutGridData tile = new AboutGridData();
            tile.split_list = new ArrayList<>();
            for (String child : new String[] {name + " help", name + " changelog"}) {
                AboutGridData c = new AboutGridData();
                c.title = child;
                tile.split_list.add(c);
            }
            adapter.itemList.add(tile);
        }
        // The row built for position 0 is passed back as convertView for position 1, as a list
        // does when it recycles. The nested grid must then show the second tile's children, not
        // the first's.
        View row = adapter.getView(1, adapter.getView(0, null, grid), grid);
        GridView split = row.findViewById(R.id.listDocuments2);
        assertEquals("Second help", ((AboutGridData) split.getAdapter().getItem(0)).title);
    }

    @Test
    public void aboutDialogShowsTheRawTextInHtml() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        new AboutDialog(a).showAboutDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's view is a ViewGroup whose first child is the WebView that receives the
        // text.
        WebView web = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The text starts with the title line and a rule, then the app name with its version after
        // two non-breaking spaces, then the first free-text paragraph.
        assertTrue(html.startsWith("<div class='title'>" + a.getString(R.string.aboutdialog_title) + "</div><hr><br>\n"
                + "<div class='freetext'><b>" + a.getString(R.string.app_name) + "&nbsp;&nbsp; v.1.0</b></div><br>\n"
                + "<div class='freetext'>Plays local video"));
        // each list code opens its own list and any other line closes it
        assertTrue(html.contains("<div class='subtitle'>What it does</div>\n<div class='list'><ul>\n<li>Shows your video"));
        assertTrue(html.contains("over Wi-Fi</li>\n</ul></div>\n<div class='subtitle'>Adding a camera</div>\n<div class='list'><ol>\n"));
        assertTrue(html.contains("then Save</li>\n</ol></div>\n<div class='freetext'>Tap a tile"));
        // The last list is still closed at the end of the text, after its final item.
        assertTrue(html.endsWith("margin-bottom:0;\">\n<li>Thank you for using this player.</li></ul></div>\n"));
    }
}
