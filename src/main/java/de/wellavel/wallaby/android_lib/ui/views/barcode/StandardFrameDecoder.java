package de.wellavel.wallaby.android_lib.ui.views.barcode;

import com.google.zxing.Reader;
import com.journeyapps.barcodescanner.Decoder;

/**
 * Decodes every frame with the decoder's default binarizer; LowPowerFrameDecoder is the cheaper
 * counterpart.
 */
public class StandardFrameDecoder extends Decoder {

    public StandardFrameDecoder(Reader reader) {
        super(reader);
    }
}
