/*
 * Holds at most one open Camera. obtainPreviewView releases any earlier camera, opens the
 * requested facing, sets the JPEG quality, picture size and display orientation, and returns a
 * SurfaceView whose surfaceCreated starts the preview. takePicture hands the JPEG to keepPicture,
 * which stores it with its dimensions (mirrored when asked) before the listener runs; the obtain
 * methods then return the latest picture. When opening fails or after stop, camera is null and the
 * other methods do nothing.
 */
package de.wellavel.wallaby.android_lib.ui.views.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One camera of the device, through the platform camera API: a preview view, and pictures taken
 * as JPEG (at the given compression level, no side longer than maxPictureSize, a front picture
 * mirrored back when flipFrontPicture is set). After a picture the preview stays frozen until
 * startPreview.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private Camera camera;
    private int cameraId;
    private boolean front;
    private boolean flipFrontPicture;
    private int compressionLevel;
    private SurfaceHolder previewHolder;
    private Display display;
    private byte[] takenPicture;
    private int takenPictureWidth;
    private int takenPictureHeight;

    /**
     * Opens the front or the back camera and returns a new view that shows its preview.
     */
    public View obtainPreviewView(Context context, int compressionLevel, int maxPictureSize, boolean flipFrontPicture, boolean useFront, View focusView) {
        // Releases an earlier camera first so two are never held; it also leaves camera null, so a
        // failed open below keeps it null.
        stop();
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.compressionLevel = compressionLevel;
        this.flipFrontPicture = flipFrontPicture;
        cameraId = findCamera(useFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        front = useFront;
        try {
            // Camera.open throws a RuntimeException when the camera is busy or unavailable; it is
            // logged and camera stays null.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logging.error("Could not open camera: " + e.getMessage());
        }
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            // The same level is used again when a mirrored picture is re-encoded in keepPicture.
            parameters.setJpegQuality(compressionLevel);
            Camera.Size size = largestPictureSize(parameters, maxPictureSize);
            // Null when no supported size fits; the camera's default picture size then stays.
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
            }
            camera.setParameters(parameters);
            // Sets the orientation before any preview starts, so the first frame is already
            // turned.
            configurationChange();
        }
        if (focusView != null) {
            focusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (camera != null) {
                        camera.autoFocus(null);
                    }
                }
            });
        }
        SurfaceView preview = new SurfaceView(context);
        // The preview can only start once the surface exists, so startPreview is called from
        // surfaceCreated with the new holder.
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                previewHolder = holder;
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // With the holder cleared, a later startPreview starts the camera without setting
                // a display.
                previewHolder = null;
            }
        });
        return preview;
    }

    public void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            // The holder is null when this runs before the surface exists or after it is
            // destroyed.
            if (previewHolder != null) {
                camera.setPreviewDisplay(previewHolder);
            }
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logging.error("Could not start camera preview: " + e.getMessage());
        }
    }

    public void stop() {
        if (camera != null) {
            // Stopping the preview before release; setting camera to null makes every later call a
            // no-op until obtainPreviewView opens one again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Turns the preview with the screen.
     */
    public void configurationChange() {
        if (camera == null || display == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3 for quarter turns, so ROTATION_90 gives 90 degrees.
        int degrees = display.getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so the turn is reversed: sensor 270 with screen
            // rotation 0 gives (360 - 270) % 360 = 90; with rotation 90 it gives (360 - 0) % 360 =
            // 0.
            camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
        } else {
            // For example, sensor 90 with screen rotation 90 gives (90 - 90 + 360) % 360 = 0;
            // adding 360 keeps the result from going negative.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        }
    }

    public void takePicture(final IPictureListener listener) {
        if (camera == null) {
            Logging.error("No camera open.");
            return;
        }
        // Only the JPEG callback is given; shutter and raw are null. The camera stops its preview
        // after taking a picture, which is why it stays frozen.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                keepPicture(data);
                // keepPicture must run first so the bytes and dimensions passed on are those of
                // this picture.
                listener.pictureCallback(obtainTakenPictureBytes(), takenPictureWidth, takenPictureHeight);
            }
        });
    }

    public ByteBuffer obtainTakenPictureBytes() {
        // ByteBuffer.wrap shares the array instead of copying it, so every caller sees the same
        // bytes.
        return takenPicture == null ? null : ByteBuffer.wrap(takenPicture);
    }

    public int obtainTakenPictureWidth() {
        return takenPictureWidth;
    }

    public int obtainTakenPictureHeight() {
        return takenPictureHeight;
    }

    private void keepPicture(byte[] jpeg) {
        takenPicture = jpeg;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only decoding reads the width and height without allocating pixels; if decoding
        // fails, they are -1.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        // Mirroring keeps width and height, so these stay valid for the flipped picture.
        takenPictureWidth = bounds.outWidth;
        takenPictureHeight = bounds.outHeight;
        if (!front || !flipFrontPicture) {
            return;
        }
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // If the full decode fails, the unmirrored JPEG kept above is left in place.
        if (picture == null) {
            return;
        }
        Matrix mirror = new Matrix();
        // A horizontal scale of -1 flips left and right; createBitmap applies the matrix to the
        // whole picture.
        mirror.preScale(-1, 1);
        Bitmap mirrored = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), mirror, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The mirrored picture is JPEG-compressed a second time, at the same level.
        mirrored.compress(Bitmap.CompressFormat.JPEG, compressionLevel, out);
        takenPicture = out.toByteArray();
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        // Id 0 is used when no camera has the wanted facing.
        return 0;
    }

    private static Camera.Size largestPictureSize(Camera.Parameters parameters, int maxPictureSize) {
        Camera.Size best = null;
        if (parameters.getSupportedPictureSizes() == null) {
            return null;
        }
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // Keeps the largest area among sizes whose longer side fits. For example, with a limit
            // of 2000, 2592x1944 is skipped and 1920x1080 is chosen; on equal area the first size
            // wins.
            if (Math.max(size.width, size.height) <= maxPictureSize && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        return best;
    }
}
