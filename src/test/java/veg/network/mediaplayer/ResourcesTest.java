/*
 * Inflates the library's layouts under the app theme and checks that every view id the code looks
 * up is present with the class the code casts it to. It also checks that the status picture's
 * drawable reacts to a level. A second test checks that resource names shared by the style R and
 * the library R carry equal ids.
 */
package veg.network.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.ScaleGridView;
import veg.network.mediaplayer.util.ScaleImageView;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    // layout, then each id the code looks up in it and the type the code casts it to
    private static final Object[][] LAYOUTS = {
        {R.layout.filterlist, android.R.id.list, ListView.class},
        {R.layout.filterrow, R.id.row_layout, View.class, R.id.row_header, TextView.class,
            R.id.row_divider, View.class, R.id.row_icon, ImageView.class, R.id.row_title, TextView.class},
        {R.layout.activity_about, R.id.text1, TextView.class, R.id.text_changelog, TextView.class,
            R.id.text2, TextView.class, R.id.listDocuments, GridView.class},
        {R.layout.uploader, R.id.UploaderButton, ImageButton.class, R.id.UploaderAddress, TextView.class,
            R.id.UploaderWifi, TextView.class},
        {R.layout.activity_streamland_qrcodescanner, R.id.ImageView01, ImageView.class,
            R.id.centerView, View.class, R.id.sfvCamera, SurfaceView.class, R.id.button2, Button.class},
        {R.layout.item_row_grid, R.id.container, ViewGroup.class, R.id.document_item, ImageView.class,
            R.id.document_item2, ImageView.class, R.id.document_layout, View.class,
            R.id.document_text_1, TextView.class, R.id.document_text_2, TextView.class,
            R.id.layout_thumbnail_progress, ProgressBar.class, R.id.document_checkbox, ImageView.class},
        {R.layout.item_row_doc, R.id.container, ViewGroup.class, R.id.document_item, ImageView.class,
            R.id.document_item2, ImageView.class, R.id.document_layout, View.class,
            R.id.document_text_1, TextView.class, R.id.document_text_2, TextView.class,
            R.id.layout_thumbnail_progress, ProgressBar.class, R.id.document_checkbox, ImageView.class},
        {R.layout.item_row_grid2, R.id.container, FrameLayout.class, R.id.listDocuments2, ScaleGridView.class},
        {R.layout.item_row_grid_about, R.id.container, FrameLayout.class, R.id.document_item, ScaleImageView.class,
            R.id.document_layout, View.class, R.id.document_layout_img, View.class,
            R.id.document_text1, TextView.class, R.id.document_text2, TextView.class,
            R.id.ratingBar1, RatingBar.class, R.id.document_img1, ImageButton.class, R.id.document_img2, ImageButton.class},
        {R.layout.item_row_grid_ad, R.id.container, ViewGroup.class, R.id.native_ad_main_image, ScaleImageView.class},
        {R.layout.dialog_with_vendors, R.id.dialog_img_ico, ImageView.class, R.id.dialog_ed_name, EditText.class,
            R.id.dialog_ed_url, EditText.class, R.id.dialog_edit_username, EditText.class,
            R.id.dialog_edit_password, EditText.class, R.id.dialog_edit_host, EditText.class,
            R.id.dialog_edit_port, EditText.class, R.id.dialog_edit_channel, EditText.class,
            R.id.dialog_select_vendor, Spinner.class, R.id.dialog_select_model, Spinner.class,
            R.id.dialog_btn_generate_url, Button.class, R.id.dialog_but_positive, Button.class,
            R.id.dialog_but_negative, Button.class, R.id.layout_hide_progress, ProgressBar.class,
            R.id.pic_status_disconnected, ImageView.class, R.id.dialog_status_preview, TextView.class,
            R.id.playerViewPreviewContainer, FrameLayout.class, R.id.playerViewPreview, MediaPlayer.class,
            R.id.dialog_imv_preview, ImageView.class},
        {R.layout.dialog_iptv, R.id.dialog_img_ico, ImageView.class, R.id.dialog_ed_name, EditText.class,
            R.id.dialog_ed_url, EditText.class, R.id.dialog_but_positive, Button.class,
            R.id.dialog_but_negative, Button.class, R.id.layout_hide_progress, ProgressBar.class,
            R.id.pic_status_disconnected, ImageView.class, R.id.dialog_status_preview, TextView.class,
            R.id.playerViewPreviewContainer, FrameLayout.class, R.id.playerViewPreview, MediaPlayer.class,
            R.id.dialog_imv_preview, ImageView.class},
        {R.layout.dialog_no_preview_iptv, R.id.dialog_ed_url, EditText.class,
            R.id.dialog_but_positive, Button.class, R.id.dialog_but_negative, Button.class},
        {R.layout.dialog, R.id.dialog_img_ico, ImageView.class},
        {R.layout.dialog_no_preview, R.id.dialog_img_ico, ImageView.class},
    };

    @Test
    public void layoutsInflateWithTheTypesTheCodeCasts() throws Exception {
        // Layouts are inflated in a context wrapped with Theme_Mystyleplayer, so theme attributes
        // they reference can resolve.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Mystyleplayer);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Every field of R.layout is found by reflection and inflated once, so any layout that
        // throws on inflation fails the test, listed or not.
        for (Field layout : R.layout.class.getFields())
            inflater.inflate(layout.getInt(null), null);
        // Each row holds the layout id first, then pairs of view id and expected class.
        for (Object[] layout : LAYOUTS) {
            View root = inflater.inflate((Integer) layout[0], null);
            // The resource entry names make a failure message read as layout: id.
            String name = context.getResources().getResourceEntryName((Integer) layout[0]);
            for (int i = 1; i < layout.length; i += 2) {
                // findViewById returns null for a missing id and isInstance(null) is false, so a
                // missing view fails just as a wrong type would.
                View v = root.findViewById((Integer) layout[i]);
                assertTrue(name + ": " + context.getResources().getResourceEntryName((Integer) layout[i]),
                        ((Class<?>) layout[i + 1]).isInstance(v));
            }
        }
        // the dialogs set level 5000 on the status picture to show its second state
        ImageView status = inflater.inflate(R.layout.dialog_iptv, null).findViewById(R.id.pic_status_disconnected);
        // Drawable.setLevel returns true only when the level change alters the drawable, so a
        // picture that ignores levels fails here.
        assertTrue(status.getDrawable().setLevel(5000));
    }

    @Test
    public void namesInStyleRKeepTheirIds() throws Exception {
        // Counts the names found in both R classes.
        int pinned = 0;
        // Each nested class of style R, such as id or string, is paired by its binary name R$name
        // with the library R class of the same simple name.
        for (Class<?> type : veg.network.mediaplayer.style.R.class.getClasses()) {
            for (Field f : type.getFields()) {
                Field same;
                try {
                    same = Class.forName(R.class.getName() + "$" + type.getSimpleName()).getField(f.getName());
                } catch (ClassNotFoundException | NoSuchFieldException absent) {
                    continue;
                }
                assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), same.getInt(null));
                pinned++;
            }
        }
        // The lower bound of 37 keeps the test from passing when the lookup matches nothing.
        assertTrue("pinned " + pinned, pinned >= 37);
    }
}
