/*
 * Turns the inflated layout into a camera capture screen that uploads the picture it takes. When a
 * "permissionRequestCameraGranted" message arrives, message calls initCamera. initCamera puts a
 * preview view from cameraSource into the preview group and wires the trigger, repeat, upload,
 * abort and switch-camera buttons. A taken picture is shown with repeat/upload controls, or is
 * sent at once as an "uploadFileRequest" message. "uploadFileProgress" messages drive a circular
 * progress bar in the optional upload container. When orientation support is on, onScreenShow
 * records the current orientation and requests sensor rotation, and onScreenChange requests the
 * recorded orientation again.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.camera.CameraView;
import de.wellavel.wallaby.android_lib.ui.views.camera.IPictureListener;
import de.wellavel.wallaby.android_lib.ui.views.progress.CircularProgressBar;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.nio.ByteBuffer;
import java.util.Set;

public class WallabyCameraTriggerView extends CameraView implements IWallabyView {

    private static final String NAME = "name";
    private static final String BACK = "back";
    private static final String SIZE = "size";
    private static final String FILE_NAME = "fileName";
    private static final String DATA = "data";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    private static final String CAMERATRIGGERVIEW = "cameratriggerview";
    private static final String PROGRESS = "progress";
    /**
     * Set by configureInteraction and sent with each upload request, so it is null if the
     * interaction has no fileName.
     */
    private String fileName;
    /**
     * -1 when the interaction gives no size, and then maxPictureSize is left unchanged.
     */
    private int size;
    private boolean showUploadProgress;
    private ViewGroup uploadProgressContainer;
    private CircularProgressBar progressBar;
    /**
     * Captured in onScreenShow; it stays 0 until then, which is neither landscape nor portrait, so
     * onScreenChange logs an error.
     */
    private int defaultOrientation;
    /**
     * Blocks the trigger button from taking a second picture until repeat or initCamera resets it.
     */
    private boolean pictureTaken = false;
    /**
     * inflate with attachToRoot true returns the root, so this holds this view itself and
     * findViewById searches the inflated children.
     */
    private View layout;
    private final boolean showControls;
    private boolean supportOrientationChange;
    /**
     * The preview view currently inside the preview group, kept so it can be removed before a new
     * one is added.
     */
    private View cameraPreview;
    private Utils utils;

    public WallabyCameraTriggerView(Context context) {
        this(context, null);
    }

    public WallabyCameraTriggerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallabyCameraTriggerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout can be replaced under the key "cameratriggerview", and the library default is
        // used otherwise.
        int layoutId = Resources.obtainOverwritableLayoutId(CAMERATRIGGERVIEW, R.layout.__default__cameratriggerview);
        layout = LayoutInflater.from(context).inflate(layoutId, this, true);
        // Defaults to true; when false, the trigger uploads right away instead of showing the
        // repeat/upload controls.
        showControls = obtainResourceBoolean(attrs, R.styleable.WallabyCameraTriggerView_showControls, true);
        supportOrientationChange = obtainResourceBoolean(attrs, R.styleable.WallabyCameraTriggerView_supportOrientationChange, false);
        // Defaults to true, so a layout with an upload progress container shows the progress.
        showUploadProgress = obtainResourceBoolean(attrs, R.styleable.WallabyCameraTriggerView_showUploadProgress, true);
        utils = new Utils(this, context, attrs);
    }

    @Override
    public Utils getUtils() {
        return utils;
    }


    // messages

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        // Adds this view's keys to the caller's set before the superclass adds its own.
        messageKeys.add("permissionRequestCameraGranted");
        messageKeys.add("permissionRequestCameraDenied");
        messageKeys.add("uploadFileProgress");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String name, JsonData data) {
        // Progress is handled before the request-code check below, so it is shown whatever
        // callerRequestCode it carries.
        if (name.equals("uploadFileProgress")) {
            if (uploadProgressContainer == null) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("No uploadProgressContainer defined.");
                }
                return;
            }
            // Read as a fraction, because handleLoadFileProgress multiplies it by 100; a missing
            // value gives 0.
            float progress = data.obtainNonEmptyNumberWithPath(PROGRESS, 0f).floatValue();
            handleLoadFileProgress(uploadProgressContainer, progress);
        } else if (name.equals("configurationChange")) {
            // Reconfigures the camera source, then stops and restarts the preview so it picks up
            // the new configuration.
            cameraSource.configurationChange();
            cameraSource.stop();
            cameraSource.startPreview();
        }
        // Permission results for another request code are dropped; a message without a code is
        // handled.
        String callerRequestCode = data.obtainStringWithPath("callerRequestCode");
        if (callerRequestCode != null && !this.callerRequestCode.equals(callerRequestCode)) {
            return;
        }
        if (name.equals("permissionRequestCameraGranted")) {
            initCamera();
        } else if (name.equals("permissionRequestCameraDenied")) {
            Logging.error("Missing permission to access camera.");
            // allow to click on layout to trigger permission request
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // send notification to core
                    BaseApplication.obtainModuleManager().sendMessage("permissionRequestCamera");
                }
            });
        }
    }

    /**
     * Resets the upload and picture state, then builds the preview and wires the controls; each
     * call replaces the listeners set by an earlier call.
     */
    protected void initCamera() {
        // Without a progress bar, the next progress message creates a fresh bar in the emptied
        // container.
        if (uploadProgressContainer != null) {
            uploadProgressContainer.removeAllViews();
            progressBar = null;
        }
        pictureTaken = false;
        // Without a layout, the whole view becomes the trigger, and the picture callback does
        // nothing.
        if (layout == null) {
            // bind default onClick listener to image to let the user take a picture
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraSource.takePicture(new IPictureListener() {
                        @Override
                        public void pictureCallback(ByteBuffer bytes, int width, int height) {

                        }
                    });
                }
            });
        } else {
            View preview = layout.findViewById(R.id.preview);
            // The container is replaced only when the layout has an uploadProgress ViewGroup;
            // otherwise the earlier value, or null, stays.
            if (showUploadProgress) {
                View uploadProgressLayout = layout.findViewById(R.id.uploadProgress);
                if (uploadProgressLayout instanceof ViewGroup) {
                    uploadProgressContainer = (ViewGroup) uploadProgressLayout;
                }
            }
            // Without a preview ViewGroup, the method returns before any button or preview is set
            // up.
            if (!(preview instanceof ViewGroup)) {
                Logging.error("Could not find preview layout.");
                return;
            } else {
                final ViewGroup previewGroup = (ViewGroup) preview;
                registerAbortButton();
                registerSwitchCameraButton(previewGroup);
                // remove current camera preview when attached
                if (cameraPreview != null) {
                    previewGroup.removeView(cameraPreview);
                }
                View focusView = layout.findViewById(R.id.triggerFocus);
                // A new preview is built with the current settings, so a maxPictureSize from
                // configureInteraction only applies to previews made afterwards; focusView may be
                // null.
                cameraPreview = cameraSource.obtainPreviewView(getContext(), compressionLevel, maxPictureSize, flipFrontPicture, useFront, focusView);
                previewGroup.addView(cameraPreview);
                cameraSource.startPreview();
                final View controls = layout.findViewById(R.id.controls);
                View repeatButton = layout.findViewById(R.id.controlRepeat);
                View triggerButton = layout.findViewById(R.id.trigger);
                // With no trigger button, a tap on the view takes a picture, but the empty
                // callback neither shows the controls nor uploads.
                if (triggerButton == null) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Could not find layout to set trigger. Set trigger to camera preview");
                    }
                    // add trigger callback to preview
                    setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cameraSource.takePicture(new IPictureListener() {
                                @Override
                                public void pictureCallback(ByteBuffer bytes, int width, int height) {

                                }
                            });
                        }
                    });
                } else {
                    triggerButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A second tap before repeat is ignored, because pictureTaken stays
                            // true.
                            if (!pictureTaken) {
                                pictureTaken = true;
                                cameraSource.takePicture(new IPictureListener() {
                                    @Override
                                    public void pictureCallback(ByteBuffer bytes, int width, int height) {
                                        // With visible controls the user chooses to repeat or
                                        // upload; otherwise the picture is uploaded as soon as it
                                        // is taken.
                                        if (controls != null && showControls) {
                                            controls.setVisibility(VISIBLE);
                                        } else {
                                            uploadFile();
                                        }
                                    }
                                });
                            }

                        }
                    });
                }
                // Controls stay hidden until a picture is taken; the debug message is also logged
                // when controls exist but showControls is false.
                if (controls != null && showControls) {
                    controls.setVisibility(GONE);
                } else if (Logging.hasDebugLogLevel()) {
                    Logging.debug("Could not find control layout.");
                }
                if (repeatButton != null) {
                    // Hides the controls, restarts the preview and lets the trigger work again.
                    repeatButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            if (controls != null && showControls) {
                                controls.setVisibility(View.GONE);
                            }
                            cameraSource.startPreview();
                            pictureTaken = false;
                        }
                    });
                }
                View uploadButton = layout.findViewById(R.id.controlUpload);
                // Wired only when controls are enabled; without them the trigger callback uploads
                // directly.
                if (uploadButton != null && showControls) {
                    uploadButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            uploadFile();
                            if (controls != null && showControls) {
                                controls.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the last picture taken by cameraSource together with its width, height and the
     * configured file name; a null or empty buffer sends nothing.
     */
    private void uploadFile() {
        ByteBuffer bytes = cameraSource.obtainTakenPictureBytes();
        if (bytes == null || bytes.limit() == 0) {
            Logging.error("Could not get last taken picture.");
            return;
        }
        int width = cameraSource.obtainTakenPictureWidth();
        int height = cameraSource.obtainTakenPictureHeight();
        JsonData uploadRequest = new JsonData();
        uploadRequest.writeCustomObject(DATA, bytes);
        uploadRequest.writeValue(WIDTH, width);
        uploadRequest.writeValue(HEIGHT, height);
        uploadRequest.writeValue(FILE_NAME, fileName);
        BaseApplication.obtainModuleManager().sendMessage("uploadFileRequest", uploadRequest);
    }

    /**
     * Registers the abort button, which sends a back action.
     */
    private void registerAbortButton() {
        View button = layout.findViewById(R.id.abort);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // create message to go back
                    JsonData backAction = new JsonData();
                    // The action message carries name "back" for the module manager's "action"
                    // handler.
                    backAction.writeValue(NAME, BACK);
                    // invoke back trigger
                    BaseApplication.obtainModuleManager().sendMessage("action", backAction);
                }
            });
        }
    }

    /**
     * Each tap flips useFront and replaces whichever preview is current at that moment with one
     * built for the other camera.
     */
    private void registerSwitchCameraButton(final ViewGroup previewGroup) {
        View button = layout.findViewById(R.id.switchCamera);
        if (button != null) {
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    useFront = !useFront;
                    previewGroup.removeView(cameraPreview);
                    View focusView = layout.findViewById(R.id.triggerFocus);
                    cameraPreview = cameraSource.obtainPreviewView(getContext(), compressionLevel, maxPictureSize, flipFrontPicture, useFront, focusView);
                    previewGroup.addView(cameraPreview);
                }
            });
        }
    }

    /**
     * Creates the bar on the first progress message after initCamera and shows the container, then
     * sets the percentage; for example 0.42 gives 42, and 0.999 truncates to 99.
     */
    private void handleLoadFileProgress(ViewGroup container, float progress) {
        if (progressBar == null) {
            progressBar = new CircularProgressBar(getContext(), true);
            progressBar.hasStarted();
            container.addView(progressBar);
            container.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.defineProgress((int) (progress * 100));
        }
    }

    @Override
    public void onScreenWillShow() {
        super.onScreenWillShow();
        if (uploadProgressContainer != null) {
            // Hidden before the screen appears; only handleLoadFileProgress makes it visible
            // again, and only when it creates a new bar.
            uploadProgressContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScreenShow() {
        super.onScreenShow();
        // Remembers the orientation the screen opened in, then lets the sensor rotate it while the
        // camera is shown.
        if (supportOrientationChange) {
            defaultOrientation = getResources().getConfiguration().orientation;
            JsonData data = new JsonData();
            data.writeValue("type", "sensor");
            BaseApplication.obtainModuleManager().sendMessage("requestOrientation", data);
        }
    }

    @Override
    public void onScreenChange() {
        super.onScreenChange();
        // Asks for the orientation recorded in onScreenShow again; orientations other than
        // landscape or portrait are only logged.
        if (supportOrientationChange) {
            if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                JsonData data = new JsonData();
                data.writeValue("type", "landscape");
                BaseApplication.obtainModuleManager().sendMessage("requestOrientation", data);
            } else if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
                JsonData data = new JsonData();
                data.writeValue("type", "portrait");
                BaseApplication.obtainModuleManager().sendMessage("requestOrientation", data);
            } else {
                Logging.error("No default orientation set.");
            }
        }
    }

    @Override
    public void configurationChange(JsonData screen, JsonData interaction) {

    }

    @Override
    public void displayInteractionName(String name) {

    }

    private boolean obtainResourceBoolean(AttributeSet attrs, int fieldId, boolean defVal) {
        // Reads the flag from the WallabyCameraTriggerView styleable and returns defVal when the
        // attribute is absent.
        return Resources.obtainBooleanAttr(attrs, R.styleable.WallabyCameraTriggerView, fieldId, defVal);
    }

    @Override
    public void configureInteraction(JsonData screen, JsonData interaction) {
        fileName = interaction.obtainStringWithPath(FILE_NAME);
        size = interaction.obtainNonEmptyNumberWithPath(SIZE, -1).intValue();
        // Only a size of 0 or more overrides maxPictureSize; for example size 1024 sets 1024, and
        // a missing size (-1) keeps the inherited value.
        if (size > -1) {
            maxPictureSize = size;
        }
    }
}
