/*
 * Downloads one URL to a local file on an AsyncTask background thread and reports the outcome to a
 * listener on the main thread. The string parameters are the URL, the destination path and,
 * optionally, a user name and password sent as HTTP Basic authorization. Any failure produces a
 * null result, which onPostExecute turns into downloadFailed.
 */
package de.wellavel.wallaby.android_lib.utils;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SimpleDownloader extends AsyncTask<String, Float, File> {

    private IListener listener;

    public SimpleDownloader(IListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        // Credentials are used only when both index 2 and index 3 exist, so three strings leave
        // the third ignored.
        if (params.length < 2) {
            Logging.error("Wrong parameter size.");

            return null;
        }

        URL url = null;

        try {
            url = new URL(params[0]);
        } catch (MalformedURLException e) {
            Logging.error("Invalid url.");

            return null;
        }

        String destinationFile = params[1];

        String username = null;
        String password = null;

        if (params.length > 3) {
            username = params[2];
            password = params[3];
        }

        URLConnection urlConnection = null;

        try {
            urlConnection = url.openConnection();
        } catch (IOException e) {
            Logging.error("Failed to download file.");

            return null;
        }

        if (username != null && password != null) {
            String userPassword = username + ":" + password;
            // NO_WRAP keeps the Base64 text on one line, as a header value needs.
            String encoding = new String(Base64.encode(userPassword.getBytes(), Base64.NO_WRAP));

            urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
        }

        try (BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
             OutputStream out = new FileOutputStream(destinationFile)) {
            // The length comes from a second connection to the same URL, connected here. The bytes
            // still come from the stream of the first connection, which carries the credentials.
            urlConnection = url.openConnection();

            urlConnection.connect();

            // Might be -1 if the server did not report the length
            int contentLength = urlConnection.getContentLength();

            byte data[] = new byte[1024];

            long total = 0;

            int count;

            while ((count = in.read(data)) != -1) {
                total += count;

                // Fraction done, e.g. 512 of 2048 bytes gives 0.25; it is published before that
                // chunk is written.
                publishProgress((float) total / contentLength);

                out.write(data, 0, count);
            }

            out.flush();

            return new File(destinationFile);
        } catch (Exception e) {
            Logging.error("Failed to download file.");

            return null;
        }

    }

    /**
     * Progress values go no further than the superclass, so the listener only learns the final
     * outcome.
     */
    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Runs on the main thread. A file counts as success only if it exists, and listener is used
     * without a null check.
     */
    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        if (file != null && file.exists()) {
            listener.downloadFinished(file);
        } else {
            listener.downloadFailed();
        }
    }

    public interface IListener {
        public void downloadFinished(File file);

        public void downloadFailed();
    }

}
