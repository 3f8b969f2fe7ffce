/*
 * Answers device questions for other modules: whether the screen is a phone or a tablet, the size
 * of the fragment container in density-independent pixels, and the display rotation in degrees. A
 * "reconfigureScreen" message marks that the next size request should swap width and height, and
 * "applicationResume" clears that mark. Sizes come from the laid-out fragment container view, so
 * they exist only after layout; before that, or without the view, both values are -1.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.interfaces.IDeviceInfoProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class DeviceInfo extends ActivityMessageModule implements IDeviceInfoProvider {
    private static final String DEVICE_TYPE_TABLET = "tablet";
    private static final String DEVICE_TYPE_PHONE = "phone";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";

    /**
     * Set by "reconfigureScreen" and cleared either by "applicationResume" or by the first size
     * request that uses it.
     */
    private boolean reconfigureScreenActive;

    public DeviceInfo(Activity activity, ModuleManager moduleManager, JsonData configData) {
        super(activity, moduleManager, configData);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("reconfigureScreen");
        messageKeys.add("applicationResume");
        return super.messageKeys(messageKeys);
    }

    @Override
    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.ImmutableField"})
    public void message(String key, JsonData msg) {
        // The parent module sees every message first, before the keys handled here.
        super.message(key, msg);

        if (key.equals("reconfigureScreen")) {
            handleReconfigureScreen();
        } else if (key.equals("applicationResume")) {
            handleApplicationResume();
        }
    }

    private void handleReconfigureScreen() {
        reconfigureScreenActive = true;
    }

    private void handleApplicationResume() {
        reconfigureScreenActive = false;
    }

    @Override
    public String obtainDeviceClass() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Physical size per axis in inches from pixels and dots per inch; for example 1080 by 1920
        // pixels at 420 dpi gives about 2.57 by 4.57 inches, a diagonal of about 5.2, which counts
        // as a phone.
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;
        double screenInches = Math.sqrt(x * x + y * y);

        // Diagonals of 6.5 inches and more count as tablet.
        return screenInches >= 6.5 ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
    }

    @Override
    public JsonData obtainDeviceSize() {
        float[] displaySize = obtainFragmentContainerDpSize();
        JsonData result = new JsonData();
        if (displaySize == null) {
            result.writeValue(WIDTH, -1);
            result.writeValue(HEIGHT, -1);
        } else {
            if (reconfigureScreenActive) {
                // only the next size request after a reconfiguration is swapped
                reconfigureScreenActive = false;

                // swapped width/height
                result.writeValue(WIDTH, displaySize[1]);
                result.writeValue(HEIGHT, displaySize[0]);
            } else {
                // default width/height
                result.writeValue(WIDTH, displaySize[0]);
                result.writeValue(HEIGHT, displaySize[1]);
            }
        }
        return result;
    }

    private float[] obtainFragmentContainerDpSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int[] containerPixelSize = obtainFragmentContainerPixelSize();
        // -1 marks an unknown size and is passed on unchanged instead of being divided by the
        // density.
        if (containerPixelSize[0] == -1 || containerPixelSize[1] == -1) {
            return new float[]{-1, -1};
        } else {
            // Pixels are divided by the display density to get dp; 1080 pixels at density 2.625
            // give about 411 dp.
            return new float[]{containerPixelSize[0] / metrics.density, containerPixelSize[1] / metrics.density};
        }
    }

    private int[] obtainFragmentContainerPixelSize() {
        View view = activity.findViewById(R.id.fragment_container);
        if (view == null) {
            Logging.error("Could not find fragment container.");
            return new int[]{-1, -1};
        }

        int w = view.getWidth();
        int h = view.getHeight();

        // A view that has not been laid out yet reports 0, which is treated as an unknown size.
        if (w == 0 || h == 0) {
            Logging.error("Could not load display size.");
            return new int[]{-1, -1};
        } else {
            return new int[]{w, h};
        }
    }

    @Override
    public int obtainRotationDegree() {
        // Without an activity the rotation is reported as 0 degrees.
        if (activity == null) {
            return 0;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            // ROTATION_270 and any other value map to 270.
            default:
                return 270;
        }
    }
}
