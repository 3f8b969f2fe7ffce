package de.wellavel.wallaby.android_lib.ui.views.camera;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for taken and shown pictures.
 */
public final class PictureUtils {
    /**
     * The largest texture side every OpenGL ES 2 device can draw is 2048; 4096 holds on all
     * devices the app targets.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    private PictureUtils() {
    }

    /**
     * Shrinks the bitmap, keeping its aspect, so that no side exceeds the largest texture size.
     * The result is always mutable; null stays null.
     */
    public static Bitmap scaleBitmapToMaxTextureSize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > MAX_TEXTURE_SIZE) {
            float scale = (float) MAX_TEXTURE_SIZE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
