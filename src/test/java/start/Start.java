package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.adapter.StreamLandList;
import veg.network.mediaplayer.enums.ViewMode;
import veg.network.mediaplayer.stub.ChannelListServer;

/**
 * Starts the program under Robolectric: builds MainActivity through its whole lifecycle, prints the
 * title, the mode and the texts on the screen, and writes the screen to target/screen.png.
 * Run: mvn -q test -Dtest=Start [-Dmode=VM_Files] [-Dmedia=/folder/with/videos] [-Dmenu] [-Dchannels=list.xml]
 * mode is a ViewMode to open (default: the saved one, StreamLand Watch at first); media names a
 * folder whose files are put on the emulated storage, in Movies, so the Files list shows them;
 * menu opens the side menu, as the action bar's home button does.
 * channels names a StreamLand channel list XML file: a loopback channel server serves it and the
 * StreamLand list loads it from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-port-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Files are registered before the activity is built, so the Files list finds them the
        // first time it loads.
        String media = System.getProperty("media");
        if (media != null)
            for (File f : new File(media).listFiles())
                if (f.isFile())
                    addMediaFile(f);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        String mode = System.getProperty("mode");
        // An empty -Dmode counts as unset; a name that is not a ViewMode makes valueOf throw.
        if (mode != null && !mode.isEmpty())
            activity.onUpdate(ViewMode.valueOf(mode));
        String channels = System.getProperty("channels");
        // A channel list applies only when the current list is StreamLand; otherwise -Dchannels is
        // ignored.
        if (channels != null && activity.getCurrentList() instanceof StreamLandList) {
            ChannelListServer server = new ChannelListServer(new File(channels));
            // The list must point at the loopback server before persistLoad starts the download.
            StreamLandList.HttpChannelsUrl = server.url();
            activity.persistLoad(true);
            // Waits up to 30 s for the download without failing on timeout, then runs the
            // main-looper work that fills the list, all before the server stops.
            StreamLandList.HttpDataDownloadFinish.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            server.stop();
        }
        if (System.getProperty("menu") != null)
            activity.findViewById(veg.network.mediaplayer.library.R.id.menu_frame).setVisibility(View.VISIBLE);
        // Half a second of emulated time lets delayed main-looper tasks run before layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View root = activity.getWindow().getDecorView();
        for (int pass = 0; pass < 2; pass++) { // the second pass takes sizes set while binding rows
            // 400 x 700 pixels matches the w400dp-h700dp qualifiers, since 1 dp is 1 px at mdpi.
            root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 400, 700);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("title: " + activity.getTitle());
        System.out.println("mode:  " + activity.getViewMode());
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("texts:" + texts);

        Bitmap bitmap = Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // Creates target/ under the working directory if it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        // Runs the rest of the lifecycle so that teardown is exercised as well.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the views depth-first in child order; a hidden view is skipped together with its whole
     * subtree, and empty TextViews add nothing.
     */
    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The media provider here keeps rows without files: the file is written where the row says. */
    private static void addMediaFile(File f) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        // RELATIVE_PATH puts the row under Movies, where the Files list looks.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The DATA column holds the path chosen for the row; the folders are created first,
            // and Files.copy throws if a file is already there.
            c.moveToFirst();
            File dest = new File(c.getString(0));
            dest.getParentFile().mkdirs();
            Files.copy(f.toPath(), dest.toPath());
        }
    }
}
