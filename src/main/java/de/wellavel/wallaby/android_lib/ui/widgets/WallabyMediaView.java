/*
 * Shows a downloaded file as a picture, PDF or SVG inside this frame, with a progress spinner
 * while the file loads. configureInteraction reads the url, content type and optional cacheID from
 * the local data. It registers this view with the module manager and sends a "loadFileRequest"
 * message. Replies with the topics listed in messageKeys arrive in message(), which drops any
 * whose path differs from the requested one. Progress replies drive a lazily created
 * CircularProgressBar, and the finished reply picks a media view by content type. onScreenChange
 * cancels an unfinished load and deregisters the view; onScreenChanged then clears what is shown.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.IMediaView;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.PDFView;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.PictureView;
import de.wellavel.wallaby.android_lib.ui.views.media.mime.SVGView;
import de.wellavel.wallaby.android_lib.ui.views.progress.CircularProgressBar;
import de.wellavel.wallaby.android_lib.utils.ICachedView;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.util.Set;

/**
 * Open a file from a given path in an interaction as image, pdf or svg.
 */
public class WallabyMediaView extends FrameLayout implements IWallabyView, ICachedView, IMessageModule {
    /**
     * Keys read from the interaction's local data or written into and read from module messages.
     */
    private static final String URL = "url";
    private static final String OPTIONS = "options";
    private static final String CONTENT_TYPE = "content_type";
    private static final String CACHE_ID = "cacheID";
    private static final String FILE = "file";
    private static final String PATH = "path";
    private static final String PROGRESS = "progress";

    private Utils utils;

    /**
     * Options dictionary from the local data, handed unchanged to the media view's showFile.
     */
    private JsonData options;
    private String contentType;
    /**
     * Together with path, lets a repeated configuration with the same cacheID and url skip
     * reloading.
     */
    private String cacheId;
    private CircularProgressBar progressBar;
    /**
     * Path of the current request; incoming messages must carry an equal path or they are ignored.
     */
    private String path;
    /**
     * Null until a "loadFileFinished" reply has been handled, so it doubles as the "already
     * loaded" guard and tells onScreenChange whether a cancel is needed.
     */
    protected IMediaView mediaView;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public WallabyMediaView(Context context) {
        this(context, null);
    }

    public WallabyMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallabyMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.utils = new Utils(this,context,attrs);
    }

    @Override
    public void displayInteractionName(String interactionName) {
        // Only the layout editor preview gets a label with the interaction name.
        if (isInEditMode()) {
            TextView tv = new TextView(getContext());
            tv.setText(interactionName);
            addView(tv);
        }
    }

    @Override
    public void configureInteraction(JsonData interaction, JsonData local) {
        // Held in a local variable; the field is replaced only after the checks below pass, so an
        // early return leaves the previous request intact.
        String path = local.obtainStringWithPath(URL);
        contentType = local.obtainStringWithPath(CONTENT_TYPE);
        // An empty or missing url clears the current media and any progress bar.
        if (path == null || path.length() == 0) {
            Logging.error("No url set. Remove Image");
            removePreviousImage();
            return;
        }
        // A missing content type returns before anything is removed, so the current media stays
        // visible.
        if (contentType == null) {
            Logging.error("No content-type set.");
            return;
        }
        String cacheId = local.obtainStringWithPath(CACHE_ID);
        // The reload is skipped only when a cacheID is given and both it and the url equal the
        // previous ones. For example, cacheID "a" with the same path twice returns early the
        // second time, while a null cacheID always reloads.
        if (cacheId != null) {
            if (cacheId.equals(this.cacheId) && path.equals(this.path)){
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("Picture already set.");
                }
                return;
            }
        }

        removePreviousImage();
        this.cacheId = cacheId;

        this.path = path;
        this.options = local.obtainDictionaryWithPath(OPTIONS);

        // Registration happens before the request is sent, so the progress and finished replies
        // can reach message().
        BaseApplication.obtainModuleManager().registerModule(this);

        JsonData request = new JsonData();
        request.writeValue(PATH, this.path);
        // The cacheID is added only when present; the request always carries the path.
        if (cacheId != null) {
            request.writeValue(CACHE_ID, cacheId);
        }
        // Reset so that the coming finished reply is not taken for a duplicate.
        this.mediaView = null;
        BaseApplication.obtainModuleManager().sendMessage("loadFileRequest", request);
    }

    @Override
    public void message(String topic, JsonData message) {
        String path = message.obtainStringWithPath(PATH);
        // The path filter keeps replies meant for other files out of this view.
        if (!this.path.equals(path)) {
            if (Logging.hasVerboseLevel()) {
                Logging.verbose("Path does not match: this.Path: " + this.path + ", path: " + path);
            }
            return;
        }
        if (topic.equals("loadFileFinished")) {
            // A second finished reply for the same path is ignored once a media view exists.
            if (this.mediaView != null) {
                // media was already loaded.
                return;
            }
            Object obj = message.obtainCustomObject(FILE);
            if (!(obj instanceof File)) {
                Logging.error("Receive file object is no file type.");
                return;
            }
            File file = (File) obj;
            // The spinner goes before the existence check, so a missing file does not leave it
            // running.
            this.removeProgressBar();
            if (!file.exists()) {
                Logging.error("Received file does not exist.");
                return;
            }
            handleLoadFileFinished(file);
        } else if (topic.equals("loadFileProgress")) {
            // Progress is a fraction, defaulting to 0 when absent; handleLoadFileProgress scales
            // it, so 0.42 shows as 42.
            float progress = message.obtainNonEmptyNumberWithPath(PROGRESS, Float.valueOf(0.0f)).floatValue();
            handleLoadFileProgress(progress);
        }
    }

    protected void handleLoadFileFinished(File file) {
        this.removeProgressBar();
        // The lists are tried in order picture, PDF, SVG; the first list containing the content
        // type decides the viewer.
        if (PictureView.obtainMimeTypes().contains(contentType)) {
            mediaView = new PictureView(getContext());
        } else if (PDFView.obtainMimeTypes().contains(contentType)) {
            mediaView = new PDFView(getContext());
        } else if (SVGView.obtainMimeTypes().contains(contentType)) {
            mediaView = new SVGView(getContext());
        }
        // An unknown content type leaves the frame empty.
        if (mediaView == null) {
            if (Logging.hasErrorLogLevel()) {
                Logging.warn("Invalid content type: " + contentType);
            }
            return;
        }
        // The media view is attached before showFile loads the file into it.
        addView(mediaView.obtainView());
        mediaView.showFile(file, options, contentType);
    }

    protected void handleLoadFileProgress(float val) {
        // The bar is created on the first progress reply, takes this view's own layout params and
        // is reused for later updates.
        if (progressBar == null) {
            this.progressBar = new CircularProgressBar(getUtils().getContext(),true);
            this.progressBar.setLayoutParams(getLayoutParams());
            this.progressBar.hasStarted();
            this.addView(progressBar);
        }
        if (this.progressBar != null){
            this.progressBar.defineProgress((int) (val*100f));
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        // Adds this view's topics to the caller's set and returns that same set.
        set.add("loadFileFinished");
        set.add("loadFileProgress");
        return set;
    }

    protected void removePreviousImage() {
        // Always drops the progress bar as well, even when no media has been shown yet.
        removeProgressBar();
        if (mediaView == null) {
            return;
        }
        removeView(mediaView.obtainView());
        this.mediaView = null;
    }

    protected void removeProgressBar(){
        if (progressBar != null){
            this.removeView(progressBar);
            this.progressBar = null;
        }
    }

    @Override
    public void onScreenWillShow() {

    }

    @Override
    public void onScreenShow() {

    }

    @Override
    public void onScreenChange() {
        // A null media view means the load has not finished, so a cancel for the current path is
        // sent before deregistering.
        if (this.mediaView == null) {
            JsonData cancelRequest = new JsonData();
            cancelRequest.writeValue(PATH, this.path);
            BaseApplication.obtainModuleManager().sendMessage("loadFileRequestCancel", cancelRequest);
        }
        BaseApplication.obtainModuleManager().deregisterModule(this);
    }

    @Override
    public void onScreenChanged() {
        // Clears the media view and progress bar once the screen has changed.
        removePreviousImage();
    }

    @Override
    public void onScreenDestroyed() {
    }

    @Override
    public void configurationChange(JsonData interaction, JsonData local) {
    }
}
