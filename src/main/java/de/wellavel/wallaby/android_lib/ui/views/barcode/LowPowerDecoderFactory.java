/*
 * Builds decoders for the barcode view by copying the hints the view supplies into a new EnumMap
 * and adding the format list when one is given. It then wraps a MultiFormatReader configured with
 * those hints in a LowPowerFrameDecoder, which throttles decode attempts. Unlike
 * StandardDecoderFactory, it never adds TRY_HARDER.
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

public class LowPowerDecoderFactory implements DecoderFactory {
    private Collection<BarcodeFormat> decodeFormats;

    public LowPowerDecoderFactory(Collection<BarcodeFormat> decodeFormats){
        this.decodeFormats = decodeFormats;
    }

    @Override
    public Decoder createDecoder(Map<DecodeHintType, ?> baseHints) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.putAll(baseHints);
        // With a null list, whatever format hint the base hints carry is kept.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }

        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return new LowPowerFrameDecoder(reader);
    }
}
