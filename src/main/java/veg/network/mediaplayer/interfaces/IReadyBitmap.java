/*
 * Callback that is handed a bitmap carrying a QR code when it is ready.
 */
package veg.network.mediaplayer.interfaces;

import android.graphics.Bitmap;

public interface IReadyBitmap {
    void onReadyBitmapWithQrCode(final Bitmap bitmapWithQrCode);
}
