/*
 * Builds QR code bitmaps off the UI thread and hands the result to an IReadyBitmap listener on the
 * UI thread, and separately offers a static helper that draws centered text on a blank white
 * bitmap. doInBackground encodes the content with ZXing into a bit matrix and copies it pixel by
 * pixel into an RGB_565 bitmap, giving black for set modules and white otherwise. If encoding
 * throws a WriterException, the listener receives null. The public static WIDTH and HEIGHT fields
 * are shared by every instance and by the helper.
 */
package veg.network.mediaplayer.tasks;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.WriterException;

import veg.network.mediaplayer.interfaces.IReadyBitmap;

public class GenerateQrCodeBitmapTask extends AsyncTask<Void, Void, Bitmap>
{
    private static final String TAG = GenerateQrCodeBitmapTask.class.getSimpleName();
    public static int WIDTH = 720;
    public static int HEIGHT = 720;

    private IReadyBitmap mListener;
    private String mContent;

    public GenerateQrCodeBitmapTask(IReadyBitmap listener, String content)
    {
        mListener = listener;
        mContent = content;
    }

    /**
     * Makes a WIDTH by HEIGHT white bitmap with the content drawn in black at text size 30,
     * centered; with the 720 defaults and text bounds 200 wide and 24 high, x is (720 - 200) / 2 =
     * 260 and the baseline y is (24 + 720) / 2 = 372.
     */
    public static Bitmap prepareWhiteBitmap(String content)
    {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(30);
        Rect bounds = new Rect();
        paint.getTextBounds(content, 0, content.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int height = bitmap.getHeight();
        int y = (bounds.height() + height) / 2;
        canvas.drawText(content, x, y, paint);
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(Void... voids)
    {
        QRCodeWriter writer = new QRCodeWriter();
        com.google.zxing.common.BitMatrix matrix;
        Bitmap bitmap = null;

        try
        {
            // ZXing is asked for a matrix of the requested size, and the bitmap takes the matrix's
            // own width and height.
            matrix = writer.encode(mContent, BarcodeFormat.QR_CODE, WIDTH, HEIGHT);
            int w = matrix.getWidth();
            int h = matrix.getHeight();

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            for( int x = 0; x < w; ++x )
            {
                for( int y = 0; y < h; ++y )
                {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        catch (WriterException e)
        {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

		return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Runs on the UI thread and passes the result on as is, including null after an encoding
        // failure.
        mListener.onReadyBitmapWithQrCode(bitmap);
    }
}
