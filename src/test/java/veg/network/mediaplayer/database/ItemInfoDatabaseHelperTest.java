package veg.network.mediaplayer.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemInfoDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void infoIsKeptByUrlRenamedMarkedViewedAndDeleted() {
        ItemInfoDatabaseHelper db = new ItemInfoDatabaseHelper(context);
        ItemInfoDatabaseHelper.ItemInfo in = db.new ItemInfo();
        in.name = "clip";
        in.url = "/sd/Movies/clip.mp4";
        in.last_viewed_position = 1234567890123L;
        in.last_modify_date = 77;
        in.thumb_img2 = new byte[] {1, 2, 3};
        in.folder_path_hash = "/sd/Movies".hashCode();
        in.resolution = 640L << 16 | 360;
        in.selectS = 2;
        assertTrue(db.updateOrAddInfo(in));
        in.name = "clip2";
        db.updateOrAddInfo(in); // same url: one row, updated
        assertEquals(1, db.getCount());

        ItemInfoDatabaseHelper.ItemInfo out = db.getItemInfo(in.url, 77);
        assertEquals("clip2", out.name);
        assertEquals(1234567890123L, out.last_viewed_position);
        assertArrayEquals(new byte[] {1, 2, 3}, out.thumb_img2);
        assertEquals(in.resolution, out.resolution);
        assertEquals(2, out.selectS);
        assertNull("stale date", db.getItemInfo(in.url, 78));
        assertFalse(db.updateOrAddInfo(db.new ItemInfo())); // no url

        db.setItemSelectedV(in.url, 1, 5);
        assertEquals(5, db.getItemSelectedV(in.url, 1));
        db.setRenameUrl(in.url, "/sd/Old/clip.mp4");
        assertNull(db.getItemInfo(in.url, 0));
        assertEquals(1234567890123L, db.getItemLastPosition("/sd/Old/clip.mp4"));
        assertEquals("/sd/Old".hashCode(), db.getItemInfo("/sd/Old/clip.mp4", 0).folder_path_hash);
        assertTrue(db.isNotViewedItemExistForFolderHash("/sd/Old"));
        db.setItemFlags("/sd/Old/clip.mp4", 0x01); // viewed
        assertFalse(db.isNotViewedItemExistForFolderHash("/sd/Old"));
        db.setDeleteUrl("/sd/Old/clip.mp4");
        assertEquals(0, db.getCount());
    }

    @Test
    public void versionTwoFileKeepsItsRowsAndGetsTheNewColumns() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("ItemInfoDataBase.db"), null);
        old.execSQL("CREATE TABLE LIST_ITEM_INFO (id INTEGER PRIMARY KEY,hash INTEGER,name TEXT NOT NULL,url TEXT,tag TEXT,category TEXT,user TEXT,password TEXT,flag_favarite INTEGER,lang TEXT,language_code TEXT,country TEXT,country_code TEXT,last_viewed_position LONG,last_modify_date LONG,thumb_width INTEGER,thumb_height INTEGER,thumb_img1 BLOB,thumb_img2 BLOB,thumb_img3 BLOB,thumb_img4 BLOB,thumb_img5 BLOB,additional_information TEXT,flags INTEGER,folder_path INTEGER, UNIQUE(hash) ON CONFLICT REPLACE)");
        old.execSQL("INSERT INTO LIST_ITEM_INFO (hash,name,url,last_viewed_position) VALUES (?,?,?,?)",
                new Object[] {"/sd/a.mp4".hashCode(), "a", "/sd/a.mp4", 42});
        old.setVersion(2);
        old.close();

        ItemInfoDatabaseHelper db = new ItemInfoDatabaseHelper(context);
        ItemInfoDatabaseHelper.ItemInfo out = db.getItemInfo("/sd/a.mp4", 0);
        assertEquals("a", out.name);
        assertEquals(42, out.last_viewed_position);
        db.setItemLastTimePlayback("/sd/a.mp4", 99);
        assertEquals(99, db.getItemLastTimePlayback("/sd/a.mp4"));
        assertEquals(4, db.getReadableDatabase().getVersion());
    }
}
