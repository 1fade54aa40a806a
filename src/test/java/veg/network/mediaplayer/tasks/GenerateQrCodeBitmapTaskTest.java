package veg.network.mediaplayer.tasks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenerateQrCodeBitmapTaskTest {

    @Test
    public void qrBitmapDecodesBackToItsText() throws Exception {
        final Bitmap[] got = new Bitmap[1];
        String text = "rtmp://127.0.0.1/live/key-123";
        new GenerateQrCodeBitmapTask(b -> got[0] = b, text).execute();
        for (int i = 0; i < 1000 && got[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap bmp = got[0];
        assertNotNull(bmp);
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        assertEquals(text, new QRCodeReader().decode(bin).getText());
    }
}
