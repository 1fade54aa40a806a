package veg.mediacapture.sdk.streaming.rtp;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import veg.mediacapture.sdk.MLog;

// Writes an mpeg2 transport stream to memory or disk

public class MPEG2TSWriter
{


    public final static int LOG_LEVEL = 2;

    public final static String TAG = "MPEG2TSWriter";
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    public  ByteArrayOutputStream mMpegtsBAOS;

    public long mNumTSPacketsWritten = 0;
    public long mNumTSPacketsBeforeMeta = 0;    // the next packet position we should write SI tables


    // rotating continuity counters for mpegts (reset to 0)
    public byte mPATContinuityCounter = 0;
    public byte mPMTContinuityCounter = 0;
    public byte mContinuityCounter = 0;


    public byte [] mH264AccessUnitDelimiter = new byte[]{ 0,0,0,1, 9,(byte)0xf0 };


    public long PTSaheadOfPCRus = 500000; // PTS ahead of PCR in uSec
    public long mTimeStampIncr  = 66000; // uSec = 15fps
    public long mTimeStamp      = PTSaheadOfPCRus + 4000;   //start presentation ahead of PCR by a little

    private RandomAccessFile fdump = null;


    public int mCrcTable[] = new int[256];



    public MPEG2TSWriter(){
        initCrcTable();

        mMpegtsBAOS = new ByteArrayOutputStream();

    }
    /**
     * Create a File for dumping the transport stream
     */
    private static File getOutputMediaFile(){
        // Requires access to external storage. It returns null when the directory cannot be
        // created, and start() then runs without a dump.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "androidcamtrans");

        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                // mkdirs can fail because another caller created the directory first, so the
                // directory is checked again.
                if(! mediaStorageDir.isDirectory())
                {
                    Log.e("failed to create directory");
                    return null;
                }
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".ts");
    }

    /**
     * Returns the next value of the video PID continuity counter, wrapping 15 to 0 as the 4-bit TS
     * field requires.
     */
    byte ArnoVideoSourceIncrementContinuityCounter()
    {
        mContinuityCounter++;
        if(mContinuityCounter == 16) mContinuityCounter = 0;

        return  mContinuityCounter;
    }

    public byte[] crc32(byte[] data, int offset, int len) {
        // This is a non-reflected CRC-32 with initial value 0xFFFFFFFF and no final inversion, the
        // MPEG-2 section CRC. It uses the table built in initCrcTable.
        int crc = 0xffffffff;

        for(int i = offset; i < offset + len; i++)
            crc = (crc << 8) ^ mCrcTable[((crc>>24) ^ data[i]) & 0xff];

        return new byte[] { (byte)(crc >>> 24), (byte)(crc >>> 16), (byte)(crc >>> 8), (byte)(crc & 0xff) };
    }

    public void initCrcTable()
    {
        for(int i=0; i<256; i++){
            int crc = i << 24;
            for(int j=0; j<8; j++){
                // Polynomial 0x04C11DB7, processed MSB-first, one table entry per leading byte.
                crc = (crc << 1) ^ (((crc & 0x80000000) != 0)?0x04C11DB7:0);
            }
            mCrcTable[i] = crc;
        }

    }


    /**
     * Each call treats the data as one H.264 access unit in Annex B form. A fixed mTimeStampIncr
     * advances the timestamp, so the real timeUs is ignored.
     */
    public void input(byte[] data, int offset, int size, long timeUs){
        try {
            // The tables are checked before every unit, so they start the stream and repeat ahead
            // of a unit boundary.
            writeTS();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(mH264AccessUnitDelimiter); // required
            baos.write(data, offset, size);
            byte[] accessUnit = baos.toByteArray();
            writeAccessUnit(accessUnit, mTimeStamp);
            // these should increment for a non-constant rate stream
            mTimeStamp += mTimeStampIncr;
        } catch (IOException e) {
            Log.w("IOException in MPEG2TSWriter::input");
        }
    }


    public void output(byte [] buffer){

        try {
            //keep a dump on /sdcard of the streamed mpegts
            if(fdump != null)
                fdump.write(buffer);

            mMpegtsBAOS.write(buffer);

            // Once more than 2048 bytes are buffered, the memory copy is cleared. The snapshot in
            // allBytes is never used after that.
            if(mMpegtsBAOS.size() > 2048) {
                byte[] allBytes = mMpegtsBAOS.toByteArray();
                mMpegtsBAOS.reset();

            }
        } catch (IOException e) {
            Log.w("IOException in MPEG2TSWriter::output");
        }
    }

    public void start(){

        // A second start() keeps the open dump file instead of opening a new one.
        if(fdump==null) {
            try {
                File out = getOutputMediaFile();

                if(out != null)
                    fdump = new RandomAccessFile(out, "rw");

            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }
        }
    }

    public void stop(){

        if(fdump != null){
            try {
                fdump.close();
            } catch (IOException e) {
                Log.e("Couldn't close fdump");
            }
            // fdump is cleared even if close fails, so a later start() opens a new file.
            fdump = null;
        }
    }

    public void writeAccessUnit(byte[] accessUnit, long timeStamp) {

        byte [] mpegtsPacket = new byte[188];

        for (int i = 0; i < 188; i++) {
            mpegtsPacket[i] = (byte) 0xff;
        }

        short pid = (short)481; // video PID
        byte continuityCounter;

        // The 4-bit continuity counter is advanced before each video packet and ORed into the low
        // nibble of byte 3.
        continuityCounter = ArnoVideoSourceIncrementContinuityCounter();

        long PTS = timeStamp;
        // PTS is in microseconds and MPEG clocks run at 90 kHz, so us*9/100 converts it; 1,000,000
        // us becomes 90,000 ticks. The int cast keeps only 32 bits, so bit 32 of the 33-bit PTS is
        // always written as zero.
        int iPTS = (int)(PTS*9/100);


        // PCR is part of the adaptation field which we use to pad out the mod 188 packets
        // configure it so that it is delayed 1/2 sec vs PTS
        long PCR = timeStamp - PTSaheadOfPCRus; // 1/2 second behind PTS
        int iPCR = (int) (PCR*9/100);
        // Shifting the 90 kHz base left by 9 puts it at the top of a 42-bit value, leaving 9 low
        // bits for the PCR extension, which is always zero here.
        long iPCRext = (((long) iPCR) << 9);


        // do first packet with PES header
        int streamID = 0xE0; // 0xe0 = video
        // The PES length is computed from accessUnit, which already includes the 6-byte delimiter
        // added in input().
        int payloadLen = accessUnit.length + 8;

        // A timestamp of zero disables the PCR and the adaptation field for every packet of this
        // access unit. With the default start of 504000, this only happens if mTimeStamp is set to
        // zero from outside.
        boolean includePCR = timeStamp != 0;
        // With a PCR, the first packet has room for 184 - 8 = 176 payload bytes, and the PES
        // header takes 14 of them, so a unit of up to 162 bytes fits. A longer one is split, its
        // first packet keeping an 8-byte adaptation field for the PCR.
        boolean fitsIn1packet  = (accessUnit.length - 0 <= 162);

        // The PES length field is 16 bits. It counts the 8 bytes from the flags through the PTS
        // plus the unit, and a value that does not fit is written as 0.
        if(payloadLen >= 65536) payloadLen = 0;   // zero (unbounded) length is only allowed for video

        int idx = 0;

        mpegtsPacket[idx++] = 0x47;
        mpegtsPacket[idx++] = (byte)(0x40 | pid>>8);
        mpegtsPacket[idx++] = (byte)(pid);


        if(includePCR)
            mpegtsPacket[idx++] = (byte)(0x30 | continuityCounter); //flagse flag
        else
            mpegtsPacket[idx++] = (byte)(0x10 | continuityCounter); // no flags


        int adaptFillLen = 0;
        if(includePCR){
            if(fitsIn1packet){
                //set adapt field to be whatever is left over after the PES header
                adaptFillLen = 184 - 14 - (accessUnit.length - 0);
            }
            else {

                adaptFillLen = 8;
            }


            // adaptation field followed by PCR if specified
            mpegtsPacket[idx++] = (byte) (adaptFillLen - 1); //adaptation field len
            mpegtsPacket[idx++] = (byte) 0x10; //adaptation field flags (PCR flag)
            mpegtsPacket[idx++] = (byte) ((iPCRext >> 34) & 0xFF);
            mpegtsPacket[idx++] = (byte) ((iPCRext >> 26) & 0xFF);
            mpegtsPacket[idx++] = (byte) ((iPCRext >> 18) & 0xFF);
            mpegtsPacket[idx++] = (byte) ((iPCRext >> 10) & 0xFF);
            // high lsb + 6 reserved + extra lsb
            mpegtsPacket[idx++] = (byte) (0x7E | ((iPCRext & 0x200) >> 2) | ((iPCRext & 0x100) >> 8));
            mpegtsPacket[idx++] = (byte) (iPCRext & 0xFF);

            if(fitsIn1packet) {
                // all the payload fits so adapt length must cover the remaining bytes
                // subtract how much of the adaption field we used
                adaptFillLen -= 8;
                idx += adaptFillLen;
            }

        }

        int startByte = 0;
        // finally the payload
        {
            mpegtsPacket[idx++] = 0; // PES start code prefix
            mpegtsPacket[idx++] = 0;
            mpegtsPacket[idx++] = 0x1;
            mpegtsPacket[idx++] = (byte)(0xE0 | streamID);
            mpegtsPacket[idx++] = (byte)(payloadLen >> 8);
            mpegtsPacket[idx++] = (byte)(payloadLen & 0xFF);

            mpegtsPacket[idx++] = (byte)0x84;
            mpegtsPacket[idx++] = (byte)(0x80); // PTS only
            mpegtsPacket[idx++] = (byte)5;

            // what ELSE would you call a bunch of 1-bit markers
            // but a piece of shit?
            mpegtsPacket[idx++] = (byte)(0x21   | (((iPTS >> 30) & 0x7) << 1)); // 0x21 = PTS only
            mpegtsPacket[idx++] = (byte)((iPTS >> 22) & 0xFF);
            mpegtsPacket[idx++] = (byte)(0x1 | ((iPTS >> 15) & 0x7F) << 1);
            mpegtsPacket[idx++] = (byte)((iPTS >> 7) & 0xFF);
            mpegtsPacket[idx++] = (byte)(0x1 | (iPTS & 0x7F) << 1);


            int remain = mpegtsPacket.length - idx; // space left in packet
            // accessUnit goes right after the PES header
            int nbytes = accessUnit.length - startByte;
            if(nbytes > remain) nbytes = remain;
            System.arraycopy(accessUnit, startByte, mpegtsPacket, idx, nbytes);
            startByte += nbytes;


            // send 1st packet of possibly many with PES header
            output(mpegtsPacket);
            mNumTSPacketsWritten++;
        }

        // now continue sending ts packets with the rest of the accessUnit

        while(startByte < accessUnit.length) {
            idx = 0;
            // When at most 176 bytes remain (the PCR needs 8), this is the final packet. The adaptation field
            // then pads it to exactly 188 bytes, so 0xFF fill never appears as payload.
            boolean onLast = (accessUnit.length - startByte) <= 176;

            for (int i = 0; i < 188; i++) {
                mpegtsPacket[i] = (byte) 0xff;
            }


            // add remainder of AccessUnit to this and continue adding more packets, should get smaller each time
            continuityCounter = ArnoVideoSourceIncrementContinuityCounter();

            mpegtsPacket[idx++] = 0x47;
            // Continuation packets clear the payload_unit_start bit (0x40), which is set only on
            // the packet that carries the PES header.
            mpegtsPacket[idx++] = (byte)(0x00 | pid>>8);
            mpegtsPacket[idx++] = (byte)(pid);

            // put in pcr
            if(includePCR)
                mpegtsPacket[idx++] = (byte)(0x30 | continuityCounter); //flagse flag
            else
                mpegtsPacket[idx++] = (byte)(0x10 | continuityCounter); // no flags

            adaptFillLen = 0;
            if(includePCR){
                if(onLast){
                    //set adapt field to be whatever is left over
                    adaptFillLen = 184  - (accessUnit.length - startByte);
                    // adapt field followed by PCR if specified
                }
                else {
                    // always use 8 bytes for adapt field
                    adaptFillLen = 8;
                }

                mpegtsPacket[idx++] = (byte) (adaptFillLen - 1); //adaptation field len
                mpegtsPacket[idx++] = (byte) 0x10; // PCR flag
                mpegtsPacket[idx++] = (byte) ((iPCRext >> 34) & 0xFF);
                mpegtsPacket[idx++] = (byte) ((iPCRext >> 26) & 0xFF);
                mpegtsPacket[idx++] = (byte) ((iPCRext >> 18) & 0xFF);
                mpegtsPacket[idx++] = (byte) ((iPCRext >> 10) & 0xFF);
                // high lsb + 6 reserved + extra lsb
                mpegtsPacket[idx++] = (byte) (0x7E | ((iPCRext & 0x200) >> 2) | ((iPCRext & 0x100) >> 8));
                mpegtsPacket[idx++] = (byte) (iPCRext & 0xFF);

                if(onLast){
                    adaptFillLen -= 8;
                    idx += adaptFillLen;
                }

            }

            // figure out how much of AccessUnit fits in rest of packet
            int remain = mpegtsPacket.length - idx;
            int nbytes = accessUnit.length - startByte;
            if(nbytes > remain) nbytes = remain;


            System.arraycopy(accessUnit, startByte, mpegtsPacket, idx, nbytes);
            startByte += nbytes;

            // sigh, all this just to put PCR in every few packets and fill with 0xFF
            output(mpegtsPacket);
            mNumTSPacketsWritten++;
        }


    }

    public void writePAT(){
        // Program association table, program 1 refers to the program map table on PID 0x1E0
        byte[] PATPkt = new byte[] {0x47, 0x40, 0x00, 0x10, 0x00, 0x00, (byte) 0xB0, 0x0D, 0x00, 0x00, (byte) 0xC3, 0x00, 0x00,0x00, 0x01, (byte) 0xE1, (byte) 0xE0, 0x00, 0x00, 0x00, 0x00};
        byte[] mpegtsPacket = new byte[188];

        for (int i = 0; i < 188; i++) {
            mpegtsPacket[i] = (byte) 0xff;
        }


        System.arraycopy(PATPkt, 0, mpegtsPacket, 0, PATPkt.length);

        // update continuity counter
        mpegtsPacket[3] |= mPATContinuityCounter;
        mPATContinuityCounter++;
        if(mPATContinuityCounter == 16) mPATContinuityCounter = 0;

        // calculate the CRC32 for the section starting at the table id and store it
        byte [] crc32 = crc32(mpegtsPacket, 5, 12);
        for(int i = 0; i < 4; i++) mpegtsPacket[i+17] = crc32[i];
        output(mpegtsPacket);
    }

    public void writePMT(){
        byte[] PMTPkt = new byte[] {0x47, 0x41, (byte)0xe0|0, 0x10, 0x00, 0x02, (byte)0xB0, 0x00,
                0x00,0x01, (byte)0xc3, 0x00, 0x00, (byte)0xe0, 0x00,
                (byte)0xf0, 0x00};
        byte[] mpegtsPacket = new byte[188];

        for (int i = 0; i < 188; i++) {
            mpegtsPacket[i] = (byte) 0xff;
        }

        System.arraycopy(PMTPkt, 0, mpegtsPacket, 0, PMTPkt.length);

        // update continuity counter
        mpegtsPacket[3] |= mPMTContinuityCounter;
        mPMTContinuityCounter++;
        if(mPMTContinuityCounter == 16) mPMTContinuityCounter = 0;

        // ORing with 0 leaves the byte unchanged, so the 0xB0 high bits stay as they are.
        mpegtsPacket[6] |= 0 & 0xff; // section length high bits
        // Section length 18 counts from byte 8 up to the end of the CRC: 5 header + 4 PCR/info + 5
        // stream entry + 4 CRC.
        mpegtsPacket[7] =  (byte) 18; // section length

        // Together with byte 14 this sets the PCR PID to 0x1E1 (481), the same as the video PID in
        // writeAccessUnit.
        mpegtsPacket[13] |= 1 & 0x1f; // PCR PID (high 3 bits are reserved)
        mpegtsPacket[14] =  (byte) 0xe1;


        //stream0 - video stream (with actual pid)
        int index = PMTPkt.length;
        int i = 0;
        {
            mpegtsPacket[index++] = (byte) 0x1b; // stream type H.264

            // 481 must match the PID written by writeAccessUnit.
            short pid = (short)(i + 480+1);
            mpegtsPacket[index++] = (byte)((short) (0xe0 | (short) (pid>>8)));
            mpegtsPacket[index++] = (byte)(pid & 0x00ff);


            mpegtsPacket[index++] = (byte)0xf0;  // this is a zero length section (in bytes), so 1 byte later is CRC32
            mpegtsPacket[index++] = (byte)0;     // zero length additional info len
        }

        // calculate the CRC32 for the section starting at the table id and store it
        byte [] crc32 = crc32(mpegtsPacket, 5, index - 5);
        // The CRC goes straight after the stream entry, at index 22, so it must move if the
        // entries change.
        for(i = 0; i < 4; i++) mpegtsPacket[i+22] = crc32[i];


        output(mpegtsPacket);

    }


    public void writeTS()  // Transport Stream tables
    {

        // write program map table every so often
        if(mNumTSPacketsWritten >= mNumTSPacketsBeforeMeta) {
            writePAT();
            writePMT();


            // Only video packets are counted toward this spacing; table packets are not counted.
            mNumTSPacketsBeforeMeta = mNumTSPacketsWritten + 5*256; // repeat the tables every 1280 packets
        }


    }

}
