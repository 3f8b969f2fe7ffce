/*
 * A decoder that skips any frame arriving within 125 ms of the last attempted decode by returning
 * null for it, and binarizes frames with a global-histogram binarizer instead of the Decoder
 * default.
 */
package de.wellavel.wallaby.android_lib.ui.views.barcode;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.journeyapps.barcodescanner.Decoder;

public class LowPowerFrameDecoder extends Decoder {
    /**
     * Minimum time in milliseconds between two decode attempts.
     */
    private static final int DELTA_SCAN = 125;
    /**
     * Starts at 0, so the first frame is always decoded; only attempted decodes update it, so with
     * an attempt at 1000, a frame at 1100 is skipped and one at 1125 is decoded.
     */
    private long lastDecode;

    public LowPowerFrameDecoder(Reader reader) {
        super(reader);
    }


    @Override
    protected Result decode(BinaryBitmap bitmap) {
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastDecode < DELTA_SCAN) {
            return null;
        } else {
            lastDecode = currentTime;

            return super.decode(bitmap);
        }
    }

    @Override
    protected BinaryBitmap toBitmap(LuminanceSource source) {
        // Called for each frame before decode() is reached.
        return new BinaryBitmap(new GlobalHistogramBinarizer(source));
    }
}
