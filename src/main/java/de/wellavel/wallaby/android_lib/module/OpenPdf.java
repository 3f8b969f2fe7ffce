package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.ToastWriter;

import java.io.File;
import java.util.Set;

/**
 * Open a pdf file in an other application.
 * Used keys:
 *  - openPDF
 *
 */
public class OpenPdf extends ActivityMessageModule {
    private static final String urlHashKey = "urlHash";
    private static final String FILE = "file";
    private static final String pdfMimeType = "application/pdf";
    private static final String pdfExtension = "pdf";
    /**
     * Appended to the package name to form the FileProvider authority, which has to match a
     * provider declared for the app.
     */
    private static final String PROVIDER = ".provider";

    public OpenPdf(Activity activity, ModuleManager moduleManager, JsonData params) {
        super(activity, moduleManager, params);
    }

    @Override
    public void message(String key, JsonData params) {
        // Only "openPDF" is registered, so the key is not checked.
        handleOpenPdfIntent(params);
    }

    @Override
    public Set<String> messageKeys(Set<String> set) {
        set.add("openPDF");

        return super.messageKeys(set);
    }

    private void handleOpenPdfIntent(JsonData params){
        // The file arrives as a Java object in the params, not as a JSON value, so it is checked
        // with instanceof before the cast.
        Object fileObject = params.obtainCustomObject(FILE);

        if(!(fileObject instanceof File)){
            Logging.missingObject(FILE, fileObject, File.class);
            writeDialogOpenPdfFileFailed();
            return;
        }

        File file = (File) fileObject;

        // Copy downloaded file to external storage, with correct file name and file extension.

        if(!BaseApplication.getFileHandler().copy(file, file.getName() + "." + pdfExtension, FileHandler.EXTERNAL_CACHE, FileHandler.OVERWRITE)){
            Logging.error("Failed to copy file to external cache. ");
            return;
        }

        // The copy is loaded again by the same name to get its File, and a null or missing result
        // stops before any intent is built.
        final File extFile = BaseApplication.getFileHandler().load(file.getName() + "." + pdfExtension, FileHandler.EXTERNAL_CACHE);

        // Try to open PDF in other application.
        if(extFile == null || !extFile.exists()){
            Logging.error("Copy file to external cache failed.");
            writeDialogOpenPdfFileFailed();
            return;
        }

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Starting in Android N, the new ownership policies mean apps will not be allowed to share file:// URLs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // uri that the FileProvider hands out.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        intent.setDataAndType(FileProvider.getUriForFile(
                                application,
                                application.getPackageName() + PROVIDER,
                                extFile),
                                pdfMimeType);
                    }else{
                        Uri uri = Uri.fromFile(extFile);
                        intent.setDataAndType(uri, pdfMimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    }

                    // The intent is started from the activity with request code 0.
                    activity.startActivityForResult(intent, 0);

                } catch (ActivityNotFoundException e) {
                    Logging.error("There is not activity which can handle this file.");

                    ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.intentPDFMissingApplicationTitle),
                            Resources.obtainStringResource(R.string.intentPDFMissingApplicationMessage));
                }
            }
        });
    }

    private void writeDialogOpenPdfFileFailed(){
        ToastWriter.writeErrorMessage(Resources.obtainStringResource(R.string.intentPDFInternalErrorTitle),
                Resources.obtainStringResource(R.string.intentPDFInternalErrorMessage));
    }
}
