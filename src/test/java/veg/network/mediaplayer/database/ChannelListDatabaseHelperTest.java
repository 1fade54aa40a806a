package veg.network.mediaplayer.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.network.mediaplayer.data.GridData;
import veg.network.mediaplayer.dialog.ChannelInfo;

@RunWith(RobolectricTestRunner.class)
public class ChannelListDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static ChannelInfo channel(String name, String url, int port) {
        ChannelInfo c = new ChannelInfo();
        c.setName(name);
        c.setUrl(url);
        c.setHost("127.0.0.1");
        c.setPort(port);
        c.setVendor("Generic RTSP");
        c.setModel("Main stream");
        return c;
    }

    private static Cursor first(ChannelListDatabaseHelper db, String tag) {
        Cursor c = db.readChannelForPresentation(tag);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void channelsAreAddedReadByTagUpdatedAndDeleted() {
        ChannelListDatabaseHelper db = new ChannelListDatabaseHelper(context);
        ChannelInfo door = channel("Door", "rtsp://127.0.0.1:554/stream1", 554);
        door.setPreviewID(2);
        long id = db.addChannel("cameras", door);
        assertTrue(id > 0);
        door.setName("Door 2");
        assertEquals("same url updates", -1, db.addChannel("cameras", door));
        ChannelInfo news = channel("News", "http://127.0.0.1/news.m3u8", 80);
        news.setImageFile("/sd/news.png");
        news.setPreviewID(3);
        db.addChannel("iptv", news);

        Cursor c = first(db, "cameras");
        assertEquals(1, c.getCount());
        assertEquals("Door 2", c.getString(c.getColumnIndex("name")));
        assertEquals("Generic RTSP", c.getString(c.getColumnIndex("vendor")));
        assertEquals(554, c.getInt(c.getColumnIndex("port")));
        assertEquals("no image file keeps the preview", 2, c.getInt(c.getColumnIndex("image_url")));
        c.close();
        c = first(db, "iptv");
        assertEquals(3, c.getInt(c.getColumnIndex("image_url")));
        assertEquals("/sd/news.png", c.getString(c.getColumnIndex("image_url_str")));
        c.close();
        assertEquals(2, db.readChannelForPresentation("").getCount());

        GridData item = new GridData("Back door", "rtsp://127.0.0.1:8554/stream1", "u", "p", id, 0, "", "", 1);
        item.port = 8554;
        item.channel_state = 0;
        db.updateChannel(item);
        c = first(db, "cameras");
        assertEquals("Back door", c.getString(c.getColumnIndex("name")));
        assertEquals(8554, c.getInt(c.getColumnIndex("port")));
        assertEquals(0, c.getInt(c.getColumnIndex("working")));
        c.close();

        db.deleteChannel(id);
        assertEquals(0, db.readChannelForPresentation("cameras").getCount());
        assertEquals(1, db.getCount());
    }

    @Test
    public void versionSevenFileKeepsRowsAndVersionFiveFileIsRebuilt() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DataBase.db"), null);
        old.execSQL("CREATE TABLE table_name (id INTEGER PRIMARY KEY,name TEXT NOT NULL,url TEXT,user TEXT,password TEXT,connection_type TEXT,quality TEXT,tag TEXT,channel_id INTEGER,name_native TEXT,flag_fovourite INTEGER,lang TEXT,country TEXT,working INTEGER,url_alternatives TEXT,datareceive_timeout INTEGER,country_code TEXT,language_code TEXT,image_url INTEGER,image_url_str TEXT,vendor TEXT,model TEXT,camerachannel TEXT,host TEXT)");
        old.execSQL("INSERT INTO table_name (name,url,tag,host) VALUES ('Gate','rtsp://127.0.0.1/gate','cameras','127.0.0.1')");
        old.setVersion(7);
        old.close();
        ChannelListDatabaseHelper db = new ChannelListDatabaseHelper(context);
        Cursor c = first(db, "cameras");
        assertEquals("Gate", c.getString(c.getColumnIndex("name")));
        assertTrue(c.isNull(c.getColumnIndex("port")));
        c.close();
        db.close();

        context.deleteDatabase("DataBase.db");
        old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DataBase.db"), null);
        old.execSQL("CREATE TABLE table_name (id INTEGER PRIMARY KEY,name TEXT NOT NULL,url TEXT,tag TEXT)");
        old.execSQL("INSERT INTO table_name (name,url,tag) VALUES ('Gate','rtsp://127.0.0.1/gate','cameras')");
        old.setVersion(5);
        old.close();
        db = new ChannelListDatabaseHelper(context);
        assertEquals(0, db.readChannelForPresentation("").getCount());
        db.addChannel("cameras", channel("Door", "rtsp://127.0.0.1:554/stream1", 554));
        c = first(db, "cameras");
        assertEquals(554, c.getInt(c.getColumnIndex("port")));
        c.close();
        assertEquals(8, db.getReadableDatabase().getVersion());
    }
}
