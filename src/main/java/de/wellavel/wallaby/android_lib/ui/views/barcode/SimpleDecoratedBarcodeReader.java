/*
 * A scanner view built on the library's DecoratedBarcodeView that decodes continuously from
 * construction and publishes each accepted text as "barcodeScanned", throttled by time and
 * content. It requests camera permission through the module bus at construction, on attach and on
 * every "applicationResume". A granted answer carrying its request code resumes the camera, while
 * detach or "applicationPause" pauses it. The view is registered as a module while attached.
 */
package de.wellavel.wallaby.android_lib.ui.views.barcode;

import android.content.Context;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;
import java.util.UUID;

public class SimpleDecoratedBarcodeReader extends DecoratedBarcodeView implements IMessageModule {

    private static final String BARCODE = "barcode";

    /**
     * Random for each instance, so permission answers meant for other views are ignored.
     */
    private final String callerRequestCode = UUID.randomUUID().toString();

    public SimpleDecoratedBarcodeReader(final Context context) {
        this(context, null);
    }

    public SimpleDecoratedBarcodeReader(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleDecoratedBarcodeReader(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Same text within 2000 ms and any text within 1000 ms of the last sent scan are dropped;
        // for example, "A" at 0 is sent, "B" at 800 dropped, "B" at 1200 sent, "B" at 3000
        // dropped, and "B" at 3300 sent.
        this.getBarcodeView().decodeContinuous(result -> {
            String barcode = result.getText();

            if (barcode == null)
                return;

            if (barcode.equals(lastScanContent) && lastScan + 2000 > System.currentTimeMillis())
                return;

            if (lastScan + 1000 > System.currentTimeMillis())
                return;

            // Updated only when a scan is sent, so dropped scans do not extend the wait.
            lastScanContent = barcode;

            lastScan = System.currentTimeMillis();

            JsonData payload = new JsonData();
            payload.writeValue(BARCODE, barcode);
            BaseApplication.obtainModuleManager().sendMessage("barcodeScanned", payload);
        });


        // Clears the hint text the decorated view shows.
        setStatusText("");

        requestCameraPermission();
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("permissionRequestCameraGranted");
        messageKeys.add("permissionRequestCameraDenied");
        messageKeys.add("applicationResume");
        messageKeys.add("applicationPause");

        return messageKeys;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BaseApplication.obtainModuleManager().registerModule(this);
        requestCameraPermission();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BaseApplication.obtainModuleManager().deregisterModule(this);
        this.pause();
    }

    @Override
    public void message(String messageKey, JsonData payload) {
        // Lifecycle keys are handled before the request-code check, so they take effect whatever
        // the payload holds.
        if (messageKey.equals("applicationResume")) {
            requestCameraPermission();
        } else if (messageKey.equals("applicationPause")) {
            this.pause();
        }

        final String callerRequestCode = payload.obtainStringWithPath("callerRequestCode");
        if (!this.callerRequestCode.equals(callerRequestCode))
            return;

        if (messageKey.equals("permissionRequestCameraGranted")) {
            this.resume();
        } else if (messageKey.equals("permissionRequestCameraDenied")) {
            Logging.error("Missing permission to access camera.");

            // After a denial, tapping the view asks for the permission again.
            setOnClickListener(v -> requestCameraPermission());
        }
    }

    private void requestCameraPermission() {
        final JsonData payload = new JsonData();
        payload.writeValue("callerRequestCode", callerRequestCode);

        // Send the permission request with a short delay
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseApplication.obtainModuleManager().sendMessage("permissionRequestCamera", payload);
            }
        }, 300);
    }

    // Throttling state for repeated scans
    private long lastScan = 0;
    /**
     * Null until the first scan is sent, and equals never matches null, so the first scan passes
     * the content check.
     */
    private String lastScanContent = null;

}
