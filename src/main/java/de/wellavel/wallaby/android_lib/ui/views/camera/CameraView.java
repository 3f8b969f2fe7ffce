package de.wellavel.wallaby.android_lib.ui.views.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.ICachedView;

import java.util.Set;
import java.util.UUID;

/**
 * A view that shows a camera once the camera permission is granted. It asks for the permission
 * when its screen is about to show and stops the camera when the screen goes.
 */
public class CameraView extends FrameLayout implements IMessageModule, ICachedView {
    /**
     * Random per view, so permission replies meant for another view are ignored.
     */
    protected String callerRequestCode = UUID.randomUUID().toString();
    protected CameraSource cameraSource = new CameraSource();
    /**
     * JPEG quality, 0 to 100.
     */
    protected int compressionLevel = 90;
    /**
     * The longest side of a taken picture, in pixels.
     */
    protected int maxPictureSize = 1920;
    protected boolean flipFrontPicture = false;
    protected boolean useFront = false;

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("configurationChange");
        messageKeys.add("permissionRequestCameraGranted");
        return messageKeys;
    }

    @Override
    public void message(String name, JsonData data) {
        if (name.equals("permissionRequestCameraGranted") && callerRequestCode.equals(data.obtainStringWithPath("callerRequestCode"))) {
            initCamera();
        } else if (name.equals("configurationChange")) {
            cameraSource.configurationChange();
        }
    }

    /**
     * Shows the camera's preview in this view.
     */
    protected void initCamera() {
        removeAllViews();
        addView(cameraSource.obtainPreviewView(getContext(), compressionLevel, maxPictureSize, flipFrontPicture, useFront, null));
        cameraSource.startPreview();
    }

    @Override
    public void onScreenWillShow() {
        BaseApplication.obtainModuleManager().registerModule(this);
        JsonData request = new JsonData();
        request.writeValue("callerRequestCode", callerRequestCode);
        BaseApplication.obtainModuleManager().sendMessage("permissionRequestCamera", request);
    }

    @Override
    public void onScreenShow() {
    }

    @Override
    public void onScreenChange() {
        cameraSource.stop();
    }

    @Override
    public void onScreenChanged() {
        BaseApplication.obtainModuleManager().deregisterModule(this);
    }

    @Override
    public void onScreenDestroyed() {
        cameraSource.stop();
        BaseApplication.obtainModuleManager().deregisterModule(this);
    }
}
