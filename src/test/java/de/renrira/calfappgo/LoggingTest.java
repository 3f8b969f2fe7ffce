/*
 * Checks three paths of the logging code under Robolectric. An uncaught exception on a thread is
 * written to a log file that waits for upload, and it is still passed to the default handler that
 * was installed before. A log file dated to an earlier hour is moved by the log timer from the
 * cache folder to the upload folder. An unexpectedError message sent from a worker thread ends in
 * a shown dialog whose message ends with the error code.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.module.FileHandler;
import de.wellavel.wallaby.android_lib.utils.Logging;
import de.wellavel.wallaby.android_lib.utils.LoggingExceptionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J2: logs kept and persisted; J3: the unexpected error dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * Each test assigns a fresh harness before anything else, and stop() shuts it down after the
     * test.
     */
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void uncaughtExceptionIsPersistedAndHandedOn() throws Exception {
        app = new AppHarness();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The default handler is set before LoggingExceptionHandler is created, so assertSame can
        // show that the new handler passes the throwable on to the one it found.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        new LoggingExceptionHandler(RuntimeEnvironment.getApplication());
        IllegalStateException failure = new IllegalStateException("stand-in failure");
        Thread thread = new Thread(() -> {
            throw failure;
        });
        thread.start();
        // join waits until the thread has died, so the whole handler chain has run before the
        // assertions.
        thread.join();

        assertSame(failure, handedOn.get());
        // Exactly one file is expected in the upload list, and it must contain the exception's
        // message.
        File[] uploads = Logging.listLastLogFiles();
        assertEquals(1, uploads.length);
        assertTrue(new String(Files.readAllBytes(uploads[0].toPath())).contains("stand-in failure"));
    }

    @Test
    public void logOfAnEarlierHourIsMovedToUpload() throws Exception {
        app = new AppHarness();
        // The timer lives as long as the process; each test is a new start.
        Field timer = Logging.class.getDeclaredField("logTimer");
        timer.setAccessible(true);
        // The field is static, so it is set on null; the next Logging.error call is then expected
        // to set up a timer again.
        timer.set(null, null);
        Logging.error("a new line");
        // 1.5 seconds of looper time let the line reach the cache log folder, where exactly one
        // file is expected.
        app.runFor(1500);
        File[] current = BaseApplication.getFileHandler().listFiles("cache", FileHandler.LOGS);
        assertEquals(1, current.length);
        assertTrue(new String(Files.readAllBytes(current[0].toPath())).contains("a new line"));

        // The name dates this file to a long-past hour, so within 20 seconds of main-looper time
        // the timer is expected to move it from cache to upload under the same name.
        assertTrue(BaseApplication.getFileHandler().write("old line\n", "cache/2020-01-01_10_old.log", FileHandler.LOGS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(BaseApplication.getFileHandler().exists("cache/2020-01-01_10_old.log", FileHandler.LOGS));
        assertTrue(BaseApplication.getFileHandler().exists("upload/2020-01-01_10_old.log", FileHandler.LOGS));
    }

    @Test
    public void unexpectedErrorFromAWorkerThreadShowsItsCode() throws Exception {
        app = new AppHarness();
        JsonData error = new JsonData();
        error.writeValue("errorCode", 42);
        // Raised off the UI thread, as JsonData does while the socket's thread reads a message.
        Thread worker = new Thread(() -> BaseApplication.obtainModuleManager().sendMessage("unexpectedError", error));
        worker.start();
        worker.join();
        app.runFor(0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // Only the end of the text is compared, because the code 42 follows other text in the
        // message.
        assertTrue(message.getText().toString().endsWith("Error code: 42"));
    }
}
