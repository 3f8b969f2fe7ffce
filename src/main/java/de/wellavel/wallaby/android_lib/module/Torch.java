/*
 * Turns the device's camera flash on and off as a torch in answer to module messages. message
 * handles three keys: switchTorchOn, switchTorchOff and a camera permission grant.
 * turnFlashlightOn and turnFlashlightOff do the hardware work, using CameraManager torch mode on M
 * and later, and before that a legacy Camera kept in preview. The enabled flag is shared state
 * that stops repeated on or off requests from acting twice. cameraId or camera records the device
 * that turnFlashlightOn used, so turnFlashlightOff can undo it.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Torch extends ActivityMessageModule {

    /**
     * Id of the camera whose torch mode was set on M and later; read by turnFlashlightOff, and
     * null until turnFlashlightOn finds a flash.
     */
    private String cameraId;
    /**
     * Legacy camera opened by turnFlashlightOn below M; it stays open with its preview running
     * while lit, and turnFlashlightOff releases it.
     */
    private Camera camera;
    /**
     * Random per-instance tag sent with the permission request, so a grant that names another
     * instance's tag is ignored.
     */
    private final String callerRequestCode = UUID.randomUUID().toString();
    /**
     * Set from turnFlashlightOn's result and cleared by switchTorchOff; it guards against opening
     * the camera twice or switching off a torch that never went on.
     */
    private boolean enabled = false;

    public Torch(Activity activity, ModuleManager moduleManager, JsonData configuration) {
        super(activity, moduleManager, configuration);
    }

    @Override
    public void message(String name, JsonData data) {
        super.message(name, data);

        if(name.equals("switchTorchOn")) {
            BaseApplication.obtainVersionCodes();
            // From M on, permissions are granted at run time, so the torch is not switched here. A
            // camera permission request carrying callerRequestCode goes out instead, and the torch
            // is turned on once "permissionRequestCameraGranted" returns that code.
            if(BaseApplication.checkMinVersion(Build.VERSION_CODES.M)) {
                JsonData jdata = new JsonData();
                jdata.writeValue("callerRequestCode", callerRequestCode);
                moduleManager.sendMessage("permissionRequestCamera", jdata);
            } else {
                // Below M no runtime permission is needed, so the torch is switched here directly;
                // enabled stays false if no flash was lit.
                if(!enabled) enabled = turnFlashlightOn();
            }
        } else if(name.equals("switchTorchOff")) {
            // A second switchTorchOff, or one sent without a lit torch, does nothing.
            if(enabled) {
                turnFlashlightOff();
                enabled = false;
            }
        } else if(name.equals("permissionRequestCameraGranted")) {
            String callerRequestCode = data.obtainStringWithPath("callerRequestCode");
            // Only react to permission grants that were requested by this instance
            if(!this.callerRequestCode.equals(callerRequestCode)) return;
            // A grant that arrives while the torch is already on changes nothing.
            if(!enabled) enabled = turnFlashlightOn();
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("switchTorchOn");
        messageKeys.add("switchTorchOff");
        messageKeys.add("permissionRequestCameraGranted");
        return super.messageKeys(messageKeys);
    }

    /**
     * Returns true only when a torch was actually lit. On M and later it walks the camera id list
     * in order and lights the first camera that reports a flash. If none has one, or camera access
     * fails, it returns false. Below M it opens camera 0 and needs the torch flash mode to be
     * supported; otherwise it releases the camera and returns false.
     */
    private boolean turnFlashlightOn() {

        BaseApplication.obtainVersionCodes();
        if(BaseApplication.checkMinVersion(Build.VERSION_CODES.M)) {
            try {
                CameraManager cm = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
                // An empty id list skips the loop and falls through to return false.
                if(cm != null && cm.getCameraIdList().length > 0) {
                    String[] ids = cm.getCameraIdList();
                    for (String id : ids) {
                        CameraCharacteristics c = cm.getCameraCharacteristics(id);
                        Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                        if(flashAvailable) {
                            cm.setTorchMode(id, true);
                            // Stored only after setTorchMode returned, so a CameraAccessException
                            // leaves cameraId as it was.
                            cameraId = id;
                            return true;
                        }
                    }
                }
            } catch (CameraAccessException e) {
                Logging.error("Could not access camera.");
            }
        } else {
            // Legacy camera API: torch is kept on through a running preview
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                // Another app holds the camera.
                Logging.error("Could not access camera.");
                return false;
            }
            Camera.Parameters p = camera.getParameters();
            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                // The preview is left running; turnFlashlightOff stops it before releasing the
                // camera.
                camera.startPreview();
                return true;
            }
            // Without torch support the camera is released at once rather than kept open.
            camera.release();
        }

        return false;
    }

    /**
     * Reverses turnFlashlightOn on the same API branch. On M and later it clears torch mode on
     * cameraId, and skips this if no id was recorded. Below M it sets the flash off, stops the
     * preview and releases the camera. message calls it only while enabled is true.
     */
    private void turnFlashlightOff() {
        BaseApplication.obtainVersionCodes();
        if(BaseApplication.checkMinVersion(Build.VERSION_CODES.M)) {
            try {
                CameraManager cm = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
                if(cm != null && cameraId != null) cm.setTorchMode(cameraId, false);
            } catch (CameraAccessException e) {
                Logging.error("Could not access camera.");
            }
        } else {
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            camera.stopPreview();
            camera.release();
        }
    }
}
