/*
 * Declares how the app finds its backend folder and frontend path, and builds the local URL of a
 * backend template page. The helper starts from the assets root with the backend folder and a
 * templates folder joined on, then appends the optional component path, the template name and a
 * language file name. It always ends with a query that asks for a session reset.
 */
package de.wellavel.wallaby.android_lib.module.interfaces;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.module.FileHandler;

import java.io.File;

public interface IPathProvider {

    /**
     * Obtain backend folder relative to the {@link de.wellavel.wallaby.android_lib.module.FileHandler#obtainRootPath(int)}
     */
    String obtainBackendFolder();

    /**
     * Obtain full path to frontend.
     */
    String obtainFrontendPath();

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    class Utils {

        private static final String HTML = ".html";
        private static final String MINIFIED_APPENDIX = ".min";
        private static final String TEMPLATES = "templates";
        private static final String RESET_SESSION = "?resetSession=true";

        private Utils() {
            // DO NOTHING
        }

        /**
         * Creates the local backend path.
         */
        public static String createLocalBackendPath(String backendFolder, String finalComponentPath, boolean minifyBackend, String templateName, String language) {

            String minifiedAppendix = (minifyBackend) ? MINIFIED_APPENDIX : "";

            String tempBackendPath = BaseApplication.getFileHandler().obtainRootPath(FileHandler.ASSETS, true);
            tempBackendPath = FileHandler.joinPath(true, tempBackendPath, backendFolder, TEMPLATES);
            StringBuffer tempPathBuffer = new StringBuffer(tempBackendPath);

            // A null or empty component path is skipped, so no empty segment or doubled separator
            // is added.
            if (finalComponentPath != null && finalComponentPath.length() > 0) {
                tempPathBuffer.append(finalComponentPath);
                tempPathBuffer.append(File.separator);
            }

            // Example: template "main", language "de" and minifyBackend true append
            // "main/de.min.html?resetSession=true" after any component path, using the platform
            // separator.
            tempPathBuffer.append(templateName);
            tempPathBuffer.append(File.separator);
            tempPathBuffer.append(language);

            // The minified suffix goes between the language and the extension, giving
            // "de.min.html" rather than "de.html".
            if (minifyBackend) {
                tempPathBuffer.append(minifiedAppendix);
            }

            tempPathBuffer.append(HTML);
            tempPathBuffer.append(RESET_SESSION);

            return tempPathBuffer.toString();
        }

    }

}
