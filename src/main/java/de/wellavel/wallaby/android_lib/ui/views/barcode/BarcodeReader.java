/*
 * A camera barcode scanner view that also acts as a message module. resume() registers the view
 * and, after a 300 ms delay, sends "permissionRequestCamera" tagged with this instance's request
 * code; with touchToStart set, it first waits for a tap. A matching
 * "permissionRequestCameraGranted" answer runs init() once, which picks the camera, the decoder
 * and the result callback, and then resumes the camera. Each decoded result may flash an overlay
 * and is published as "barcodeScanned". pause() stops the camera and deregisters the view, so
 * another resume() is needed before permission answers reach it again.
 */
package de.wellavel.wallaby.android_lib.ui.views.barcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BarcodeReader extends FrameLayout implements IMessageModule {

    private static final String BARCODE = "barcode";

    /**
     * Random for each instance, so message() can drop permission answers meant for another reader.
     */
    private final String callerRequestCode = UUID.randomUUID().toString();

    private BarcodeView barcodeView;
    private BarcodeCallback barcodeCallback;

    /**
     * Text of the last result; the callback compares against it to decide whether to flash.
     */
    private String previousResult = "";
    /**
     * Set on the first grant, so init() and the listeners and decoder it installs run at most once
     * per instance.
     */
    private boolean initialized = false;

    private final boolean useFront;
    private final boolean switchCamera;
    private final boolean showToast;
    private final boolean touchToStart;
    private final boolean lowPower;

    /**
     * Set when the tap-to-start listener is installed so that repeated resume() calls do not
     * install it again; pause() clears it.
     */
    private boolean touchedToStart = false;
    /**
     * True from a grant until pause(); it guards the camera pause and resume calls made on app
     * lifecycle messages.
     */
    private boolean running = false;
    private CameraSettings cameraSettings;
    private View flashView;
    /**
     * Camera indexes from initCameraIds; both stay 0 when no camera of that facing is found.
     */
    private int cameraFrontId;
    private int cameraBackId;
    private int layoutId;
    /**
     * Time in ms of the last accepted camera-switch tap, used for a 1000 ms debounce.
     */
    private long lastSwitch;
    private View tapToStartView;
    private AlphaAnimation flashAnimationPart1;
    private AnimationSet flashAnimationSet;
    private boolean autoTorch;
    private int animationDuration;
    /**
     * Delay in ms between single decodes; 0 or less selects continuous decoding instead.
     */
    private int decodeDelta;
    private CancelableTimer barcodeDecodePauseTimer;


    public BarcodeReader(final Context context) {
        this(context, null);
    }

    public BarcodeReader(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarcodeReader(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);


        showToast = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_writeToast, true);
        switchCamera = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_switchCamera, true);
        useFront = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_useFront, false);
        decodeDelta = obtainResourceInt(attrs, R.styleable.BarcodeReader_decodeDelta, 0);
        lowPower = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_lowPower, false);
        touchToStart = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_touchToStart, false);
        // -1 marks "no custom layout", and initLayout then resolves the default.
        layoutId = obtainReferenceAttr(attrs, R.styleable.BarcodeReader_layout, -1);

        autoTorch = obtainBooleanAttr(attrs, R.styleable.BarcodeReader_autoTorch, false);

        // Length in ms of each half of the flash; with the default of 130, the overlay fades in by
        // 130 ms and is gone again at 260 ms.
        animationDuration = obtainResourceInt(attrs, R.styleable.BarcodeReader_animationDuration, 130);

        cameraSettings = new CameraSettings();
        cameraSettings.setAutoTorchEnabled(autoTorch);

        barcodeDecodePauseTimer = new CancelableTimer();
        // initLayout must run before initAnimation because the animation is only built when a
        // flash view was found.
        initCameraIds();
        initLayout();
        initAnimation();
    }

    private boolean obtainBooleanAttr(AttributeSet attrs, int resourceId, boolean defaultValue) {
        return Resources.obtainBooleanAttr(attrs, R.styleable.BarcodeReader, resourceId, defaultValue);
    }

    private int obtainResourceInt(AttributeSet attrs, int resourceId, int defaultValue) {
        return Resources.obtainIntAttr(attrs, R.styleable.BarcodeReader, resourceId, defaultValue);
    }

    private static int obtainReferenceAttr(final AttributeSet attrs, final int resource, final int defaultValue) {
        return Resources.obtainResourceId(attrs, R.styleable.BarcodeReader, resource, defaultValue);
    }


    private void initLayout() {
        if (layoutId == -1)
            layoutId = Resources.obtainOverwritableLayoutId("barcodereader", R.layout.__default__barcodereader);
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);

        barcodeView = this.findViewById(R.id.barcodeView);
        // If the inflated layout has no view with the barcodeView id, one is created and added, so
        // later calls always have a view.
        if (barcodeView == null) {
            barcodeView = new BarcodeView(getContext());
            addView(barcodeView);
        }

        // The flash and tap-to-start views are optional and may be null; every use checks for
        // that.
        flashView = findViewById(R.id.flashView);

        tapToStartView = findViewById(R.id.tapToActivateView);
    }

    private void initAnimation() {
        if (flashView == null) {
            Logging.info("No flash view defined");
            return;
        }

        // Part 1 fades the overlay in; part 2 waits one duration and then fades it out, so
        // together they form a single blink.
        flashAnimationPart1 = new AlphaAnimation(0.0f, 1.0f);
        flashAnimationPart1.setDuration(animationDuration);

        AlphaAnimation flashAnimationPart2 = new AlphaAnimation(1.0f, 0.0f);
        flashAnimationPart2.setStartOffset(animationDuration);
        flashAnimationPart2.setDuration(animationDuration);

        flashAnimationSet = new AnimationSet(true);
        flashAnimationSet.addAnimation(flashAnimationPart1);
        flashAnimationSet.addAnimation(flashAnimationPart2);
        // Fill-after keeps the final alpha of 0, so the overlay stays hidden after each blink.
        flashAnimationSet.setFillAfter(true);

    }

    private void initCameraIds() {
        int numberOfCameras = Camera.getNumberOfCameras();

        // If several cameras share a facing, the highest index of that facing is kept.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraFrontId = i;
            } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraBackId = i;
            }
        }
    }

    /**
     * Sets the listener on the view and every descendant, so a tap anywhere triggers it; each call
     * replaces the listeners set before it on the same views.
     */
    private static void addOnClickListenerRecursive(View viewGroup, View.OnClickListener onClickListener) {
        if (viewGroup == null)
            return;
        viewGroup.setOnClickListener(onClickListener);
        if (viewGroup instanceof ViewGroup) {
            ViewGroup vGroup = (ViewGroup) viewGroup;

            for (int i = 0; i < vGroup.getChildCount(); i++) {
                addOnClickListenerRecursive(vGroup.getChildAt(i), onClickListener);
            }
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("permissionRequestCameraGranted");
        messageKeys.add("permissionRequestCameraDenied");
        messageKeys.add("applicationPause");
        messageKeys.add("applicationResume");

        return messageKeys;
    }

    @Override
    public void message(String messageKey, JsonData payload) {
        // Permission answers without this reader's request code are dropped.
        final String callerRequestCode = payload.obtainStringWithPath("callerRequestCode");
        // Only permission answers are filtered by request code; lifecycle messages pass whatever
        // the payload holds.
        if (messageKey.startsWith("permissionRequestCamera") && !this.callerRequestCode.equals(callerRequestCode))
            return;

        if (messageKey.equals("permissionRequestCameraGranted")) {
            if (!initialized) {
                initialized = true;
                init();
            }

            // The camera is resumed on every matching grant, not just the first.
            barcodeView.resume();
            this.running = true;
        } else if (messageKey.equals("permissionRequestCameraDenied")) {
            Logging.error("Missing permission to access camera.");

            // After a denial, tapping the barcode view asks for the permission again.
            barcodeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
        }
        else if (messageKey.equals("applicationPause")) {
            if (running)
                barcodeView.pause();
        }
        else if (messageKey.equals("applicationResume")) {
            if (running)
                barcodeView.resume();
        }
    }

    /**
     * Registration happens before the request is sent so the view can hear the answer.
     */
    private void requestCameraPermission() {
        final JsonData payload = new JsonData();
        payload.writeValue("callerRequestCode", callerRequestCode);

        BaseApplication.obtainModuleManager().registerModule(BarcodeReader.this);

        // Send the permission request with a short delay
        BaseApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                BaseApplication.obtainModuleManager().sendMessage("permissionRequestCamera", payload);
            }
        }, 300);
    }

    private void init() {
        // Used only to detect that the device reports neither a back nor a front camera.
        int camera = obtainAvailableCameras();

        if (camera == -1) {
            Logging.error("No camera available.");
            return;
        }

        // The preferred facing is tried first, then the other one; if neither is reported, the
        // requested camera id stays unchanged.
        if (useFront) {
            if (obtainHasFrontCamera()) {
                cameraSettings.setRequestedCameraId(cameraFrontId);
            } else {
                Logging.warn("No front camera available. Try to use back camera.");
                if (obtainHasBackCamera())
                    cameraSettings.setRequestedCameraId(cameraBackId);
            }
        } else {
            if (obtainHasBackCamera()) {
                cameraSettings.setRequestedCameraId(cameraBackId);
            } else {
                Logging.warn("No back camera available. Try to use front camera.");
                if (obtainHasFrontCamera())
                    cameraSettings.setRequestedCameraId(cameraFrontId);
            }
        }

        if (showToast)
            ToastWriter.writeSuccessMessage(Resources.obtainStringResource(R.string.scanBarcode));

        if (switchCamera) {
            // A tap swaps between the back and front camera, with taps less than 1000 ms apart
            // ignored; for example, a tap at 5000 is accepted, one at 5600 is ignored and one at
            // 6100 is accepted.
            addOnClickListenerRecursive(this, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (System.currentTimeMillis() - lastSwitch < 1000) {
                        Logging.info("Ignore camera switch.");
                        return;
                    }
                    lastSwitch = System.currentTimeMillis();

                    // The swap calls pause(), which deregisters the view, and then resume(), which
                    // asks for the permission again, so the camera restarts only once a new grant
                    // arrives; with touchToStart set, it first waits for a tap again.
                    if (cameraSettings.getRequestedCameraId() == cameraBackId && obtainHasFrontCamera()) {
                        WallabyApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                            }
                        });
                        WallabyApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraSettings.setRequestedCameraId(cameraFrontId);
                                resume();
                            }
                        });

                    } else if (cameraSettings.getRequestedCameraId() == cameraFrontId && obtainHasBackCamera()) {

                        WallabyApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                            }
                        });
                        WallabyApplication.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraSettings.setRequestedCameraId(cameraBackId);
                                resume();
                            }
                        });
                    }
                }
            });

        }

        // Only QR codes and Code 128 are decoded.
        final List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128);

        // lowPower selects the throttled decoder; otherwise the standard decoder is used with
        // tryHarder set to true.
        if (lowPower)
            barcodeView.setDecoderFactory(new LowPowerDecoderFactory(formats));
        else
            barcodeView.setDecoderFactory(new StandardDecoderFactory(formats, true));


        // Passed to the view only after the requested camera id has been chosen above.
        barcodeView.setCameraSettings(cameraSettings);

        barcodeCallback = new BarcodeCallback() {

            @Override
            public void barcodeResult(final BarcodeResult result) {
                // In single mode each result schedules the next decodeSingle after decodeDelta ms;
                // for example, with 500 the next attempt starts half a second later.
                if(decodeDelta > 0){
                    barcodeDecodePauseTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            barcodeView.decodeSingle(barcodeCallback);
                        }
                    }, decodeDelta);
                }

                if (Logging.hasDebugLogLevel())
                    Logging.debug("Barcode scanned: '" + result.toString() + "Pause decoding for: " + decodeDelta + "ms");

                // Flash only when the scanned content changed
                if (flashView != null) {
                    if (!result.toString().equals(previousResult)) {
                        flashView.setVisibility(VISIBLE);
                        if (flashAnimationSet != null)
                            flashView.startAnimation(flashAnimationSet);
                    }
                }

                // Every result is published, repeats included; previousResult is updated only
                // afterwards, so the comparison above sees the old value.
                onBarcode(result);

                previousResult = result.toString();
            }

            @Override
            public void possibleResultPoints(final List<ResultPoint> resultPoints) {
            }

        };

        // A positive decodeDelta starts single-shot decoding, which the callback keeps re-arming;
        // otherwise decoding runs continuously.
        if(decodeDelta > 0){
            barcodeView.decodeSingle(barcodeCallback);
        }
        else {
            barcodeView.decodeContinuous(barcodeCallback);
        }

    }

    /**
     * Clearing touchedToStart makes the next resume() wait for a tap again when touchToStart is
     * set.
     */
    public void pause() {
        if (running)
            barcodeView.pause();
        // The reader listens from the permission request until it is paused;
        // requestCameraPermission registers it again.
        BaseApplication.obtainModuleManager().deregisterModule(this);
        touchedToStart = false;
        running = false;
    }

    public void resume() {
        // The first resume() after construction or after pause() shows the hint and arms the whole
        // view tree; each later tap hides the hint and requests the permission.
        if (touchToStart && !touchedToStart) {
            touchedToStart = true;

            if (tapToStartView != null)
                tapToStartView.setVisibility(VISIBLE);
            addOnClickListenerRecursive(this, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tapToStartView != null)
                        tapToStartView.setVisibility(INVISIBLE);

                    requestCameraPermission();
                }
            });
        } else {
            requestCameraPermission();
        }

    }

    /**
     * Publishes the decoded text from getText(), while the flash comparison uses toString().
     */
    protected void onBarcode(final BarcodeResult result) {
        JsonData payload = new JsonData();
        payload.writeValue(BARCODE, result.getText());

        BaseApplication.obtainModuleManager().sendMessage("barcodeScanned", payload);
    }


    /**
     * Returns the back camera index if the device reports a back camera, else the front index,
     * else -1.
     */
    private int obtainAvailableCameras() {
        if (obtainHasBackCamera()) {
            return cameraBackId;
        }
        if (obtainHasFrontCamera()) {
            return cameraFrontId;
        }

        return -1;
    }

    private boolean obtainHasFrontCamera() {
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private boolean obtainHasBackCamera() {
        // FEATURE_CAMERA is the system feature for a back-facing camera.
        return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

}
