/*
 * Displays a JPEG or PNG file as a bitmap, optionally recolored and turned to match its EXIF
 * orientation. showFile decodes and downscales the file, applies hue, saturation and value
 * settings from config, and reads the orientation tag for JPEGs only. It passes the result to
 * displayImage, which stores the bitmap whose size obtainWidth and obtainHeight report.
 */
package de.wellavel.wallaby.android_lib.ui.views.media.mime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.exifinterface.media.ExifInterface;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.camera.PictureUtils;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class PictureView extends AppCompatImageView implements IMediaView {

	static protected final String MIME_TYPE_JPEG = "image/jpeg";
	static protected final String MIME_TYPE_PNG = "image/png";
	static protected final String MIME_TYPE_JPG = "image/jpg";
	
	public static Set<String> obtainMimeTypes() {
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add(MIME_TYPE_JPEG);
		mimeTypes.add(MIME_TYPE_JPG);
		mimeTypes.add(MIME_TYPE_PNG);
		
		return mimeTypes;
	}

	private Bitmap currentBitmap;

	public PictureView(Context context) {
        this(context, null);
    }

    public PictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PictureView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public void showFile(File file, JsonData config, String mime) {
		if (file == null) {
			Logging.error("Media file is 'null'");
			return;
		}

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		// Downscaling happens before recoloring, so the per-pixel loop works on the reduced size.
		bitmap = PictureUtils.scaleBitmapToMaxTextureSize(bitmap);

		// hue replaces rather than shifts, so a config without "hue" still sets every pixel's hue
		// to 0. A file that doesn't decode leaves nothing to change.
		if (config != null && bitmap != null) {
			float hue = config.obtainNonEmptyNumberWithPath("hue", 0f).floatValue();
			float saturationDelta = config.obtainNonEmptyNumberWithPath("saturationDelta", 0f).floatValue();
			float colorDelta = config.obtainNonEmptyNumberWithPath("colorDelta", 0f).floatValue();
			bitmap = saturateImage(bitmap, hue, saturationDelta, colorDelta);
		}

		int exifRotation = 0;
		if (mime.equals(MIME_TYPE_JPEG) || mime.equals(MIME_TYPE_JPG)) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(file.getAbsolutePath());
				String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				// A file without an orientation tag gives null here, which Integer.valueOf rejects
				// with NumberFormatException, so the rotation stays 0.
				exifRotation = Integer.valueOf(orientation);
			} catch (IOException | NumberFormatException e) {
				//Do nothing
			}
			// Maps the EXIF tag code to degrees: ORIENTATION_ROTATE_90 (tag 6) becomes 90, and
			// ORIENTATION_NORMAL (tag 1) becomes 0.
			switch (exifRotation) {
				case ExifInterface.ORIENTATION_NORMAL:
					exifRotation = 0;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					exifRotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					exifRotation = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					exifRotation = 90;
					break;
			}
		}

		displayImage(bitmap, exifRotation);
	}

	@Override
	public int obtainWidth() {
		// Reports the pixel width of the shown bitmap after downscaling, or -1 if nothing decoded;
		// the EXIF rotation is not reflected.
		return currentBitmap == null ? -1 : currentBitmap.getWidth();
	}

	@Override
	public int obtainHeight() {
		return currentBitmap == null ? -1 : currentBitmap.getHeight();
	}

	private void displayImage(Bitmap bitmap, float rotation) {
		// Stored even when null, so obtainWidth and obtainHeight fall back to -1 after a failed
		// decode.
		currentBitmap = bitmap;

		setImageBitmap(bitmap);

		//Modify rotation from EXIF
		setRotation(rotation);
	}

	/**
	 * Rewrites src in place and returns it. Each pixel goes to HSV, its hue is overwritten, its
	 * saturation and value are shifted by the deltas, and it is rebuilt with its original alpha.
	 */
	private Bitmap saturateImage(Bitmap src, float hue, float saturationDelta, float colorDelta) {
		int width = src.getWidth();
		int height=src.getHeight();
		// One int per pixel, so a 1000x800 bitmap needs an 800,000-element array alongside the
		// bitmap itself.
		int [] pixels = new int [width*height];
		float[] hsv = new float[3];

		src.getPixels(pixels, 0, width, 0, 0, width, height);

		for(int i = 0; i < pixels.length; i++){
			Color.colorToHSV(pixels[i], hsv);

			hsv[0] = hue;
			hsv[1] += saturationDelta;
			hsv[2] += colorDelta;

			pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
		}

		src.setPixels(pixels, 0, width, 0, 0, width, height);

		return src;
	}
	
	@Override
	public View obtainView() {
		return this;
	}
}
