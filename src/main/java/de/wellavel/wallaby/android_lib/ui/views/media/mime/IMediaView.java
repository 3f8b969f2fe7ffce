/*
 * Contract for a view that renders one media file, reports its size and exposes its Android view.
 */
package de.wellavel.wallaby.android_lib.ui.views.media.mime;

import android.view.View;

import de.wellavel.wallaby.android_lib.json.JsonData;

import java.io.File;

public interface IMediaView {

	public void showFile(File file, JsonData config, String mimeType);

	public int obtainWidth();
	
	public int obtainHeight();

	public View obtainView();
}
