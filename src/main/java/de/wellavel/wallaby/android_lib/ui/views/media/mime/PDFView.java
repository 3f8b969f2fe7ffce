/*
 * Shows a PDF as a single tappable icon instead of rendering its pages. showFile builds a text
 * view drawn with a named icon font and adds it to this layout. Tapping it sends an "openPDF"
 * message carrying the File object to the application's module manager, for another module to
 * open.
 */
package de.wellavel.wallaby.android_lib.ui.views.media.mime;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PDFView extends LinearLayout implements IMediaView {

	static protected final String MIME_TYPE_PDF = "application/pdf";
		
	/**
	 * Builds a fresh set on every call, so callers may modify it.
	 */
	public static Set<String> obtainMimeTypes() {
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add(MIME_TYPE_PDF);
		return mimeTypes;
	}
	
	public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

	@Override
	public void showFile(final File file, JsonData config, String mime) {
		if (file == null) {
			Logging.error("Media file is 'null'");
			return;
		}
		
		TextView textView = new TextView(getContext());
		textView.setTypeface(Resources.obtainFontByName("fontAwesome"));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(50);
		textView.setText(R.string.pdfIcon);

		// A missing drawable is logged, and the icon is still shown without its background.
		Drawable backgroundDrawable = Resources.obtainDrawable(R.drawable.open_file_background_square);
		if (backgroundDrawable == null) {
			Logging.error("Could not get drawable.");
		} else {
			textView.setBackground(backgroundDrawable);
		}
		
		// The config and mime type play no part in what is displayed.
		addView(textView);
		
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JsonData message = new JsonData();
				message.writeCustomObject("file", file);
				BaseApplication.obtainModuleManager().sendMessage("openPDF", message);
			}
		});
	}

	@Override
	public int obtainWidth() {
		// This is the measured view size, which is 0 until layout has run, not a size taken from
		// the file.
		return getWidth();
	}

	@Override
	public int obtainHeight() {
		return getHeight();
	}

	@Override
	public View obtainView() {
		return this;
	}
}
