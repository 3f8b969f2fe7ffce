package de.wellavel.wallaby.android_lib.ui.views.camera;

import java.nio.ByteBuffer;

/**
 * Receives a taken picture: its JPEG bytes and its size in pixels.
 */
public interface IPictureListener {
    void pictureCallback(ByteBuffer bytes, int width, int height);
}
