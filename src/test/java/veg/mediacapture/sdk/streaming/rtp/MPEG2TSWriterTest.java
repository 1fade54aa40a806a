/*
 * Writes four units through MPEG2TSWriter and parses, packet by packet, the one .ts file it leaves
 * under the public Movies folder. PAT and PMT sections are checked by their CRC. Video packets are
 * joined into PES packets at each payload-start flag. Each PES must hold a header, an access unit
 * delimiter and the unit unchanged.
 */
package veg.mediacapture.sdk.streaming.rtp;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MPEG2TSWriterTest {

    static byte[] unit(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + n);
        return b;
    }

    /**
     * The test expects exactly one .ts file here, so the folder must hold no earlier output when
     * the test runs.
     */
    static File[] written() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "androidcamtrans");
        return dir.listFiles((d, name) -> name.endsWith(".ts"));
    }

    /**
     * MPEG-2 CRC-32: polynomial 0x04C11DB7, initial value all ones, bits taken most significant
     * first, no final inversion. Run over an intact section together with its own 4-byte CRC, it
     * gives 0.
     */
    static int crc(byte[] b, int off, int len) {
        int crc = 0xffffffff;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 24;
            for (int k = 0; k < 8; k++) crc = (crc << 1) ^ ((crc & 0x80000000) != 0 ? 0x04C11DB7 : 0);
        }
        return crc;
    }

    /**
     * A long unit, then one of 181 bytes with its delimiter (fits one packet but for its PCR), one
     * that leaves 180 bytes for its last packet, and one of 10 bytes with its delimiter.
     */
    @Test
    public void writesPacketsTablesAndWholeUnits() throws Exception {
        byte[][] units = { unit(1000), unit(175), unit(336), unit(4) };
        MPEG2TSWriter w = new MPEG2TSWriter();
        w.start();
        for (byte[] u : units) w.input(u, 0, u.length, 0);
        w.stop();

        File[] files = written();
        assertEquals(1, files.length);
        byte[] ts = Files.readAllBytes(files[0].toPath());
        assertEquals(0, ts.length % 188);
        List<ByteArrayOutputStream> pes = new ArrayList<>();
        boolean pat = false, pmt = false;
        for (int p = 0; p < ts.length; p += 188) {
            assertEquals(0x47, ts[p] & 0xff);
            // The PID is the 13 bits after the three flag bits at the top of byte 1.
            int pid = ((ts[p + 1] & 0x1f) << 8) | (ts[p + 2] & 0xff);
            int off = p + 4;
            // Flag 0x20 in byte 3 means an adaptation field follows. Its first byte is its length,
            // and when that length is nonzero the next byte carries the PCR flag 0x10. A PCR needs
            // 6 bytes plus that flag byte, hence at least 7.
            if ((ts[p + 3] & 0x20) != 0) {
                int afl = ts[off] & 0xff;
                if (afl > 0 && (ts[off + 1] & 0x10) != 0) assertTrue("PCR in " + afl + " bytes", afl >= 7);
                off += 1 + afl;
            }
            if (pid == 0 || pid == 480) {
                // The section begins after the pointer field, whose value is the number of bytes
                // to skip.
                int sec = off + 1 + (ts[off] & 0xff);
                // section_length is 12 bits and counts the bytes after it, CRC included, so the
                // CRC runs over 3 + len bytes.
                int len = ((ts[sec + 1] & 0x0f) << 8) | (ts[sec + 2] & 0xff);
                assertEquals(0, crc(ts, sec, 3 + len));
                // Byte 12 of the PMT section is the first stream's stream_type when program info
                // is empty. It follows 3 header bytes, 5 for program number, version and section
                // numbers, 2 for the PCR PID and 2 for the program info length. 0x1b is H.264.
                if (pid == 480) assertEquals(0x1b, ts[sec + 12]);
                pat |= pid == 0;
                pmt |= pid == 480;
            } else {
                assertEquals(481, pid);
                // Bit 0x40 of byte 1 marks the start of a new PES packet; packets without it
                // append to the last one.
                if ((ts[p + 1] & 0x40) != 0) pes.add(new ByteArrayOutputStream());
                pes.get(pes.size() - 1).write(ts, off, p + 188 - off);
            }
        }
        assertTrue(pat && pmt);
        assertEquals(units.length, pes.size());
        // Access unit delimiter: a 4-byte start code, NAL type 9, then 0xf0.
        byte[] aud = { 0, 0, 0, 1, 9, (byte) 0xf0 };
        for (int i = 0; i < units.length; i++) {
            byte[] b = pes.get(i).toByteArray();
            assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xe0 }, Arrays.copyOf(b, 4));
            // PES_packet_length counts every byte after the length field. That is 8 bytes of
            // header extension (3 of flags and header length, 5 of PTS), 6 of delimiter, and the
            // unit. For the 4-byte unit that gives 18.
            assertEquals(units[i].length + 6 + 8, ((b[4] & 0xff) << 8) | (b[5] & 0xff));
            // Start code, stream id and length add 6 more bytes in front, so the 4-byte unit's PES
            // is 24 bytes long.
            assertEquals(14 + 6 + units[i].length, b.length);
            assertArrayEquals(aud, Arrays.copyOfRange(b, 14, 20));
            assertArrayEquals(units[i], Arrays.copyOfRange(b, 20, b.length));
        }
    }
}
