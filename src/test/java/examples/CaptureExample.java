package examples;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.streaming.rtp.MPEG2TSWriter;

/**
 * Capture SDK example: writes H.264 access units as an MPEG-2 transport stream and prints what it
 * wrote. Run: mvn -q test -Dtest=CaptureExample
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    static byte[] nal(int header, int size) {
        byte[] b = new byte[size];
        b[3] = 1;
        b[4] = (byte) header;
        return b;
    }

    @Test
    public void run() throws Exception {
        MPEG2TSWriter ts = new MPEG2TSWriter();
        ts.start();
        byte[][] units = { nal(0x65, 3000), nal(0x41, 500), nal(0x41, 500) };
        for (byte[] u : units) ts.input(u, 0, u.length, 0);
        ts.stop();

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "androidcamtrans");
        for (File f : dir.listFiles())
            System.out.println("wrote " + f.getName() + ": " + f.length() + " bytes, " + f.length() / 188
                    + " TS packets (" + ts.mNumTSPacketsWritten + " video) from " + units.length + " access units");
    }
}
