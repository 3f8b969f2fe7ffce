/*
 * Renders an SVG file by parsing it with the AndroidSVG library and passing the result to the
 * inherited SVGImageView. showFile ignores the config and mime type. A null file, or any load or
 * parse failure, is logged and leaves the current picture unchanged.
 */
package de.wellavel.wallaby.android_lib.ui.views.media.mime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;
import com.caverock.androidsvg.SVGParseException;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

public class SVGView extends SVGImageView implements IMediaView {

	static private final String MIME_TYPE_SVG = "image/svg+xml";
	
	public static Set<String> obtainMimeTypes() {
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add(MIME_TYPE_SVG);
		return mimeTypes;
	}

	public SVGView(Context context) {
        this(context, null);
    }

    public SVGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SVGView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public void showFile(File file, JsonData config, String mime) {
		if (file == null) {
			Logging.error("Media file is 'null'");
			return;
		}
		
		SVG svg = loadSVGFromFile(file);

		if (svg == null) {
			Logging.error("Could not load svg from file.");
			return;
		}

		setSVG(svg);
	}

	@Override
	public int obtainWidth() {
		// This is the measured view size, 0 until laid out, not the SVG document's own size.
		return getWidth();
	}

	@Override
	public int obtainHeight() {
		return getHeight();
	}

	/**
	 * Returns null for a missing file or a parse error and logs which one happened with the file
	 * name, so showFile only has to check for null.
	 */
	private SVG loadSVGFromFile(File file) {
		SVG svg = null;

		try {
			svg = SVG.getFromInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			Logging.error("Could not load svg file: \"" + file.getName() + "\"");
		} catch (SVGParseException e) {
			Logging.error("Could not parse svg file: \"" + file.getName() + "\"");
		}

		return svg;
	}
	
	@Override
	public View obtainView() {
		return this;
	}
}
