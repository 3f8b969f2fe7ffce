/*
 * Builds decoders the same way as the low-power factory: the base hints are copied into a new
 * EnumMap and the format list is added when one is given. It can also set TRY_HARDER, and it hands
 * the configured MultiFormatReader to a StandardFrameDecoder.
 */
package de.wellavel.wallaby.android_lib.ui.views.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.journeyapps.barcodescanner.Decoder;
import com.journeyapps.barcodescanner.DecoderFactory;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class StandardDecoderFactory implements DecoderFactory {
    private Collection<BarcodeFormat> decodeFormats;
    private boolean tryHarder;

    public StandardDecoderFactory(Collection<BarcodeFormat> decodeFormats, boolean tryHarder){
        this.decodeFormats = decodeFormats;
        this.tryHarder = tryHarder;
    }

    @Override
    public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.putAll(baseHints);
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        // BarcodeReader passes true here; when false, a TRY_HARDER value from the base hints is
        // kept.
        if(tryHarder){
            hints.put(DecodeHintType.TRY_HARDER, true);
        }

        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return new StandardFrameDecoder(reader);
    }
}
