/*
 * Shows a barcode-scanning overlay on request and turns each barcode scanned while it is visible
 * into a newSettings message carrying the code. The settingsScanShow and settingsScanHide messages
 * flip listenForBarcode together with the overlay, so scans that arrive while it is hidden are
 * dropped. Showing also resumes the camera view inside the overlay and shows a hint toast on the
 * UI thread.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.view.View;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.logic.layout.LayoutTrigger;
import de.wellavel.wallaby.android_lib.ui.views.barcode.BarcodeReader;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Set;

/**
 * Scans for settings.
 */
public class LayoutTriggerSettingsScan extends LayoutTrigger {

    private static final String DISCONNECTED_SCREEN_SCAN_BARCODE = "layout_trigger_settings_scan";
    private static final String SETTINGS = "settings";
    private static final String BARCODE = "barcode";

    /**
     * True only between settingsScanShow and settingsScanHide; barcodeScanned messages are ignored
     * while it is false.
     */
    private boolean listenForBarcode = false;

    public LayoutTriggerSettingsScan(Activity activity, ModuleManager moduleManager, JsonData config) {
        super(activity, moduleManager, config);
    }

    @Override
    protected int obtainDefaultLayoutXMLId() {
        return Resources.obtainOverwritableLayoutId(DISCONNECTED_SCREEN_SCAN_BARCODE, R.layout.__default__layout_trigger_settings_scan);
    }

    @Override
    protected int obtainRootLayoutId() {
        return R.id.trigger_settings_scan;
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        keys.add("settingsScanShow");
        keys.add("settingsScanHide");
        keys.add("barcodeScanned");
        return super.messageKeys(keys);
    }

    @Override
    public void message(String messageName, JsonData data) {
        // The flag is tested first, so a barcodeScanned message that arrives while not listening
        // falls through the other branches and does nothing.
        if (listenForBarcode && messageName.equals("barcodeScanned")) {
            handleBarcodeScanned(data);
        } else if (messageName.equals("settingsScanShow")) {
            listenForBarcode = true;
            showElement();
        } else if (messageName.equals("settingsScanHide")) {
            listenForBarcode = false;
            removeElement();
        }
    }

    private void handleBarcodeScanned(JsonData data) {
        String code = data.obtainStringWithPath(BARCODE);
        // A null result is logged as a missing parameter and no settings are sent.
        if (code == null) {
            Logging.missingParameter(BARCODE);
            return;
        }
        handleBarcodeScanned(code);
    }

    private void handleBarcodeScanned(String barcode) {
        JsonData data = new JsonData();
        // Example: a scan of ABC is sent on as newSettings with {"settings": "ABC"}.
        data.writeValue(SETTINGS, barcode);
        moduleManager.sendMessage("newSettings", data);
    }

    @Override
    protected void showElement() {
        super.showElement();

        // View access must happen on the UI thread, so the overlay lookup, the camera resume and
        // the toast are all done inside this task.
        BaseApplication.runOnUIThread(new Runnable() {

            @Override
            public void run() {
                // nothing to do without an overlay
                if (currentOverlay == null) {
                    return;
                }

                View reader = currentOverlay.findViewById(R.id.barcodeReader);

                // instanceof is also false for null, so a missing view and a view of the wrong
                // type are both logged and skip the camera resume and the toast.
                if (!(reader instanceof BarcodeReader)) {
                    Logging.missingView(R.id.barcodeReader, reader, BarcodeReader.class);
                    return;
                }

                // make sure the camera resumes the last state if view is shown
                ((BarcodeReader) reader).resume();

                // make sure to show the message when scan screen is shown
                ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanSettings), ToastWriter.DURATION_LONG);
            }
        });
    }

}
