package veg.network.mediaplayer.database;

import static org.junit.Assert.*;

import android.app.ListFragment;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.DataSetObserver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import veg.network.mediaplayer.activity.FilterListFragment;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.util.SharedSettings;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProviderTest {

    @Test
    public void queryRefreshesTheSideMenuAndAnswersAsWritten() {
        SharedSettings.getInstance(RuntimeEnvironment.getApplication()).showThumbnails = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            ListFragment menu = (ListFragment) controller.get().getFragmentManager().findFragmentByTag(FilterListFragment.TAG);
            final int[] changed = {0};
            menu.getListAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changed[0]++;
                }
            });
            ContentResolver resolver = controller.get().getContentResolver();
            Uri suggest = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/door");
            assertNull(resolver.query(suggest, null, " ?", new String[] {"door"}, null));
            assertEquals(1, changed[0]);
            for (Uri bad : new Uri[] {suggest, Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/other")}) {
                try {
                    resolver.query(bad, null, null, null, null);
                    fail(bad.toString());
                } catch (IllegalArgumentException e) {
                }
            }
            assertEquals(3, changed[0]);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
