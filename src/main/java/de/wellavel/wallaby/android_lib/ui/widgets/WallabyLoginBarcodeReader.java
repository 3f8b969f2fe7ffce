/*
 * Turns scanned barcodes into login messages. The scanner resumes when attached to a window and
 * pauses when detached; each accepted scan's text is parsed as JSON, tagged with code
 * "action/login" and sent as a "scan" message through the module manager.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeResult;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.barcode.BarcodeReader;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Date;

import org.json.JSONException;

/**
 * A barcode reader that sends scanned login codes.
 */
public class WallabyLoginBarcodeReader extends BarcodeReader {

    /**
     * Last time when (and if) a scan occured.
     */
    private Date lastScan = null;

    public WallabyLoginBarcodeReader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WallabyLoginBarcodeReader(Context context) {
        this(context, null);
    }

    public WallabyLoginBarcodeReader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        pause();
    }

    @Override
    protected void onBarcode(final BarcodeResult result) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Barcode scanned: " + result.toString());
        }

        // lastScan is set only after a successful send, so a scan that is not valid JSON does not
        // start the 2000 ms window; e.g. a send at t=0 makes a scan at t=1500 ignored and one at
        // t=2000 accepted.
        if (lastScan == null || lastScan.getTime() + 2000 <= new Date().getTime()) {
            // ignore rescans within 2 seconds
            try {
                JsonData scan = new JsonData(result.toString());
                scan.writeValue("code", "action/login");
                BaseApplication.obtainModuleManager().sendMessage("scan", scan);
                lastScan = new Date();
            } catch (JSONException e) {
                // OK to ignore that
                Logging.warn("Invalid login scanned.");
            }
        } else {
            Logging.debug("Ignoring (re)scan");
        }
    }
}
