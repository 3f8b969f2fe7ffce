/*
 * Serves "file" scheme requests from a WebView out of a backend folder under the assets root. The
 * folder is looked up once from the path provider module on the first request and cached. The
 * start URL and any other scheme fall through to default WebView handling. For file requests, the
 * query is stripped, the path is decoded and joined to the folder, and it is checked to stay
 * inside it. The file is then streamed back with a MIME type guessed from its extension.
 */
package de.wellavel.wallaby.android_lib.module.logic.backend;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.error.UnexpectedError;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.module.interfaces.IPathProvider;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Webview client which serves "file" scheme requests from the local backend folder.
 */
public class WallabyLocalWebClient extends WebViewClient {

    private static final String FILE = "file";
    private static final String SCHEME_SEPARATOR = ":///";

    private static final char QUESTION_MARK = '?';


    /**
     * Matched by exact string equality against the full request URL, so a differing query string
     * is not treated as the start URL.
     */
    private final String initPath;
    /**
     * Null until the first request resolves it, then reused for every later request.
     */
    private String backendFolder;

    /**
     * Constructor
     *
     * @param initPath the url which should be not intercepted
     */
    public WallabyLocalWebClient(String initPath) {
        this.initPath = initPath;
    }

    /**
     * @see WebViewClient#shouldInterceptRequest(WebView, WebResourceRequest)
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {

        final String url = request.getUrl().toString();
        final String scheme = request.getUrl().getScheme();

        if (backendFolder == null) {

            final IPathProvider pathProvider = (IPathProvider) BaseApplication.obtainModuleManager().obtainMessageModule(IPathProvider.class);

            if (pathProvider == null) {
                Logging.error("No path provider found.");
                // Returning null leaves the request to the WebView's own loading while the app is
                // being closed.
                UnexpectedError.showUnexpectedErrorMessageAndCloseApp(UnexpectedError.errorCode14);
                return null;
            }

            this.backendFolder = pathProvider.obtainBackendFolder();
            Logging.info("Backend folder is: " + this.backendFolder);
        }

        // Checked after the folder lookup, so even the start URL triggers the one-time resolution.
        if (url.equals(initPath)) {
            return super.shouldInterceptRequest(view, request);
        }

        // The constant comes first, so a request with no scheme simply falls through.
        if (FILE.equals(scheme)) {
            return handleRequest(url, FILE, backendFolder);
        }

        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Handle file requests
     */
    private static WebResourceResponse handleRequest(String url, String scheme, String backendFolder) {

        int questionMarkIndex = url.indexOf(QUESTION_MARK);
        if (questionMarkIndex != -1) {
            String noQuestionMarkUrl = url.substring(0, questionMarkIndex);
            Logging.warn("Remove attribute from url. From: " + url + " to: " + noQuestionMarkUrl);
            url = noQuestionMarkUrl;
        }

        final String rootPath = BaseApplication.getFileHandler().obtainRootPath(FileHandler.ASSETS);
        final String localPath = FileHandler.joinPath(true, rootPath, backendFolder);
        // The request URL is percent-encoded; the file name is not.
        final String subUrl = Uri.decode(url.substring(scheme.length() + SCHEME_SEPARATOR.length()));
        // Plain concatenation, so the joined root path is used exactly as FileHandler returns it.
        final String newUrl = localPath + subUrl;

        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Rewrite url from: " + url + " to: " + newUrl);
        }

        // A decoded path such as "../x" that resolves outside the folder is refused with null.
        if (!isInsideFolder(new File(localPath), new File(newUrl))) {
            Logging.error("Could not get file: " + url);
            return null;
        }

        FileInputStream fis;
        try {
            // The stream is not closed here; it is handed to the response for the WebView to read.
            fis = new FileInputStream(newUrl);
            // The MIME type comes from the query-free URL, and the platform default charset is
            // used for every file, including binary ones.
            return new WebResourceResponse(obtainMimeType(url), Charset.defaultCharset().toString(), fis);
        } catch (FileNotFoundException ex) {
            Logging.error("Could not get file: " + url);
            return null;
        }

    }

    /**
     * Checks whether the given file lies within the given folder.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before comparing, and an
            // IOException counts as outside.
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as "backend2" from matching "backend",
            // and the folder itself never counts as inside.
            String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(folderPrefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Extract mime type form url
     */
    private static String obtainMimeType(String url) {

        String mimeType;

        // An unknown or missing extension leads to a null MIME type, which is passed on to the
        // response unchanged.
        final String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (fileExtension == null) {
            mimeType = null;
            Logging.error("Could not get mime type of url: " + url);
        } else {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }

        return mimeType;
    }

}
