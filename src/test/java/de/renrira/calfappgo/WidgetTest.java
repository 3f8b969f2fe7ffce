/*
 * Drives the app's screen widgets and barcode readers through an AppHarness, plus one check of
 * FontTranslator's icon tags. showScreen sends the SCREEN data as a "screen" message and waits for
 * it to render. Each test then works a widget and reads back the last "action" message and the
 * last "newContext" data. The shared app field is stopped after every test, so each test must
 * create it first, through showScreen or directly.
 */
package de.renrira.calfappgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.ui.views.barcode.BarcodeReader;
import de.wellavel.wallaby.android_lib.ui.views.barcode.LowPowerDecoderFactory;
import de.wellavel.wallaby.android_lib.ui.views.barcode.StandardDecoderFactory;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyButton;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyLoginBarcodeReader;
import de.wellavel.wallaby.android_lib.ui.widgets.WallabyProgressBar;
import de.wellavel.wallaby.android_lib.utils.FontTranslator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * J11 widgets bound from a screen layout, J12 barcodes.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Each interaction entry configures the widget of that name. In milk, max 100 at step 0.5
     * gives 200 slider steps, and 60 gives progress 120. In breed, "bs" is list index 1 and shows
     * at spinner position 2, because a blank row comes first. In group, two values meet three
     * batches, so the third batch has no button.
     */
    private static final String SCREEN = "{\"ui\": {\"name\": \"test_screen_widgets\"}, \"interaction\": {"
            + "\"title\": {\"value\": \"Calf 12\"},"
            + "\"feed\": {\"caption\": \"Feed\", \"path\": \"feed\"},"
            + "\"weaned\": {\"value\": true, \"enteraction\": \"weanedChanged\", \"key\": \"calf.weaned\"},"
            + "\"breed\": {\"list\": [\"hf\", \"bs\"], \"caption\": [\"Holstein\", \"Brown Swiss\"], \"value\": \"bs\", \"enteraction\": \"breedChosen\", \"key\": \"calf.breed\"},"
            + "\"sex\": {\"value\": \"m\", \"captions\": {\"f\": \"female\", \"m\": \"male\"}, \"enteraction\": \"sexChosen\"},"
            + "\"milk\": {\"value\": {\"min\": 0, \"max\": 100, \"step\": 0.5, \"value\": 60}, \"key\": \"calf.milk\"},"
            + "\"fed\": {\"values\": {\"progress\": 3, \"progressMax\": 4}},"
            + "\"details\": {\"ui\": \"test_screen_home\"},"
            + "\"group\": {\"values\": [\"young\", \"weaned\"], \"enteraction\": \"groupChosen\", \"batches\": [[], [{\"text\": \"7\"}], [{\"text\": \"9\"}]]},"
            + "\"note\": {\"value\": \"\", \"enteraction\": \"noted\"}, \"search\": {\"value\": \"\", \"liveaction\": \"searched\"}}}";
    /**
     * Created per test by showScreen or by the test itself, and stopped in stop().
     */
    private AppHarness app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Takes the first view of the type under the fragment container, and throws if there is none,
     * so it suits widgets that appear once on the screen.
     */
    private <T extends View> T view(Class<T> type) {
        return app.views(R.id.fragment_container, type).get(0);
    }

    private void showScreen() throws Exception {
        // The tests later read the last message under the keys action, newContext and scan.
        app = new AppHarness("action", "newContext", "barcodeScanned", "scan");
        app.send("screen", new JsonData(SCREEN));
        // Waiting for the button caption "Feed" makes sure the screen is built before any view is
        // looked up.
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_container).contains("Feed")));
    }

    private String context(String path) {
        // Reads a path from the last newContext data. A widget with a key in SCREEN is read under
        // that key, such as calf.weaned; the button, the radio choice and the inputs are read
        // under _local.value.
        return app.last("newContext").obtainStringWithPath(path);
    }

    @Test
    public void textButtonAndCheckboxShowTheirValuesAndSendTheirActions() throws Exception {
        showScreen();
        // The title shows on the screen and in the container that shows the same screen data.
        assertEquals(2, Collections.frequency(app.texts(R.id.fragment_container), "Calf 12"));

        view(WallabyButton.class).performClick();
        // The button's action is named after its "path" in SCREEN.
        assertEquals("feed", app.last("action").obtainStringWithPath("name"));
        assertEquals("feed", context("_local.value"));
        view(WallabyButton.class).setEnabled(false);
        // A disabled button is drawn at 40% opacity.
        assertEquals(0.4f, view(WallabyButton.class).getAlpha(), 0.001f);

        CheckBox weaned = view(CheckBox.class);
        assertTrue(weaned.isChecked());
        // The checkbox starts checked from "value": true, so the click turns it off, and the
        // context holds the string "false".
        weaned.performClick();
        assertEquals("weanedChanged", app.last("action").obtainStringWithPath("name"));
        assertEquals("false", context("calf.weaned"));
    }

    @Test
    public void choicesShowTheValueAndSendTheChosenOne() throws Exception {
        showScreen();
        Spinner breed = view(Spinner.class);
        // Position 0 is the "nothing selected" row.
        assertEquals(2, breed.getSelectedItemPosition());
        assertEquals("Brown Swiss", breed.getSelectedItem());
        // Position 1 is the first real row, "hf", because row 0 is blank.
        breed.setSelection(1);
        // Spinner selection is delivered through the main looper, so the looper must run before
        // the action is read.
        app.runFor(0);
        assertEquals("breedChosen", app.last("action").obtainStringWithPath("name"));
        assertEquals("hf", context("calf.breed"));

        // The radio button with id time stands for "m", which is the initial value, and it shows
        // its caption from "captions".
        RadioButton male = app.activity().findViewById(R.id.time);
        assertTrue(male.isChecked());
        assertEquals("male", male.getText().toString());
        ((RadioButton) app.activity().findViewById(R.id.date)).performClick();
        // Clicking the button with id date chooses "f".
        assertEquals("sexChosen", app.last("action").obtainStringWithPath("name"));
        assertEquals("f", context("_local.value"));
    }

    @Test
    public void sliderAndProgressShowTheirValuesAndAnUpdateKeepsTheMovedSlider() throws Exception {
        showScreen();
        SeekBar milk = view(SeekBar.class);
        assertEquals(200, milk.getMax());
        assertEquals(120, milk.getProgress());
        // Progress 10 corresponds to a milk value of 5 at step 0.5.
        milk.setProgress(10);
        // Adding "update": true sends the same screen again as an update, with milk still at 60.
        // The moved slider must not be reset to 120.
        app.send("screen", new JsonData(SCREEN.replace("{\"ui\": {\"name\": \"test_screen_widgets\"}", "{\"update\": true, \"ui\": {\"name\": \"test_screen_widgets\"}")));
        app.runFor(0);
        assertEquals(10, view(SeekBar.class).getProgress());

        // The "fed" widget shows progress 3 of 4 as text somewhere in the container, and exactly
        // one progress bar is drawn.
        assertTrue(String.join(" ", app.allTexts(R.id.fragment_container)).contains("3"));
        assertEquals(1, app.views(R.id.fragment_container, WallabyProgressBar.class).size());
    }

    @Test
    public void inputsSendTheirActionOncePerEnterAndPerEdit() throws Exception {
        showScreen();
        View note = view(de.wellavel.wallaby.android_lib.ui.widgets.WallabyInput.class);
        // A full press of Enter is a down event followed by an up event. Only one "noted" action
        // may result from the pair.
        note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        note.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, actions("noted"));

        // The same value again configures the live action anew.
        app.send("screen", new JsonData(SCREEN.replace("{\"ui\": {\"name\": \"test_screen_widgets\"}", "{\"update\": true, \"ui\": {\"name\": \"test_screen_widgets\"}")));
        app.runFor(0);
        // The live-action field is the WallabyInput from the views.input package, not the widgets
        // one used for the note.
        view(de.wellavel.wallaby.android_lib.ui.views.input.WallabyInput.class).setText("calf");
        // Running for 500 ms of harness time lets a deferred live action be sent before the count
        // is taken.
        app.runFor(500);
        assertEquals(1, actions("searched"));
    }

    private long actions(String name) {
        // Counts every recorded "action" message with the given name, not just the last one, so a
        // duplicate send would show up.
        return app.messages.stream().filter(message -> message.key().equals("action") && name.equals(message.data().obtainStringWithPath("name"))).count();
    }

    @Test
    public void segmentedButtonShowsTheBadgeOfItsBatchOnTheOverlay() throws Exception {
        showScreen();
        // The row past the last button has no button and shows no badge.
        assertTrue(app.runUntil(() -> app.texts(R.id.fragment_overlay).contains("7")));
        assertTrue(!app.texts(R.id.fragment_overlay).contains("9"));
    }

    @Test
    public void swipeRevealsTheBottomAtItsEdge() throws Exception {
        showScreen();
        SwipeLayout swipe = view(SwipeLayout.class);
        View surface = swipe.getChildAt(swipe.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // Touches down at x 300 and drags 100 px left in two 50 px moves, then lifts at x 200.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 30, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 250, 30, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 30, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 200, 30, 0));
        // Lets the layout requested by the snap run before positions are read.
        app.runFor(0);
        View bottom = swipe.getChildAt(0);
        // In the SwipeLayout shown, the 100 px drag is clamped to the width of the right-edge drag
        // view. On release it snaps fully open when the drag passed half that width, which leaves
        // the surface's left at minus that width.
        assertEquals(-bottom.getWidth(), surface.getLeft());
        // LayDown: the bottom lies still at its edge.
        assertEquals(swipe.getWidth() - bottom.getWidth(), bottom.getLeft());
    }

    @Test
    public void barcodesAreDecodedAndSentByTheReaders() throws Exception {
        // Both decoder factories must read a generated QR code back to the same JSON text; the
        // hints map is empty.
        LuminanceSource code = qrCode("{\"user\": \"anna\"}");
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Result standard = new StandardDecoderFactory(Collections.singleton(BarcodeFormat.QR_CODE), true).createDecoder(hints).decode(code);
        Result lowPower = new LowPowerDecoderFactory(Collections.singleton(BarcodeFormat.QR_CODE)).createDecoder(hints).decode(code);
        assertEquals("{\"user\": \"anna\"}", standard.getText());
        assertEquals(standard.getText(), lowPower.getText());

        app = new AppHarness("action", "newContext", "barcodeScanned", "scan");
        // Camera permission is granted so that the readers can open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.send("screen", new JsonData("{\"ui\": {\"name\": \"test_screen_scan\"}, \"interaction\": {\"code\": {\"enteraction\": \"scanned\"}}}"));
        // The test scan screen holds two BarcodeReader views, and the test waits until both exist.
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, BarcodeReader.class).size() == 2));
        for (BarcodeReader reader : app.views(R.id.fragment_container, BarcodeReader.class)) {
            reader.resume();
        }
        // Polls until each reader's private barcodeCallback field is set. A reflection failure
        // counts as not ready yet.
        assertTrue(app.runUntil(() -> app.views(R.id.fragment_container, BarcodeReader.class).stream().allMatch(reader -> {
            try {
                return callback(reader) != null;
            } catch (Exception e) {
                return false;
            }
        })));
        // The application's pause and resume pause and resume the readers' cameras.
        app.send("applicationPause", new JsonData());
        for (BarcodeReader reader : app.views(R.id.fragment_container, BarcodeReader.class)) {
            // After applicationPause, no reader holds a camera instance.
            assertNull(barcodeView(reader).getCameraInstance());
        }
        app.send("applicationResume", new JsonData());
        for (BarcodeReader reader : app.views(R.id.fragment_container, BarcodeReader.class)) {
            assertNotNull(barcodeView(reader).getCameraInstance());
            // Feeds the decoded result straight into each reader's callback, bypassing the camera.
            // The null argument is the source data.
            callback(reader).barcodeResult(new BarcodeResult(standard, null));
        }
        app.runFor(0);
        assertEquals("scanned", app.last("action").obtainStringWithPath("name"));
        // The scanned action carries the raw barcode text.
        assertEquals(standard.getText(), context("_local.value"));
        // A scan message carries the code action/login together with the user field taken from the
        // barcode's JSON.
        assertEquals("action/login", app.last("scan").obtainStringWithPath("code"));
        assertEquals("anna", app.last("scan").obtainStringWithPath("user"));
    }

    /**
     * The field is private, so it is read by reflection; renaming it in BarcodeReader makes this
     * throw NoSuchFieldException.
     */
    private static BarcodeView barcodeView(BarcodeReader reader) throws Exception {
        Field field = BarcodeReader.class.getDeclaredField("barcodeView");
        field.setAccessible(true);
        return (BarcodeView) field.get(reader);
    }

    @Test
    public void iconTagsBecomeIconsOnAnyLine() {
        // A harness is created so that stop() after the test has an app to stop.
        app = new AppHarness();
        String text = "Fed\n<i class='fa fa-check'/> and <i class='fa fa-check'/>";
        assertTrue(FontTranslator.containsClassTags(text));
        SpannableStringBuilder icons = FontTranslator.translateTags(text);
        // Two icon tags give two spans, including the tag that sits after the line break.
        assertEquals(2, icons.getSpans(0, icons.length(), CharacterStyle.class).length);
    }

    private static BarcodeCallback callback(BarcodeReader reader) throws Exception {
        Field field = BarcodeReader.class.getDeclaredField("barcodeCallback");
        field.setAccessible(true);
        return (BarcodeCallback) field.get(reader);
    }

    private static LuminanceSource qrCode(String text) throws Exception {
        // Encodes the text into a 200 by 200 module matrix. Each set bit becomes an opaque black
        // ARGB pixel and each clear bit an opaque white one, stored row by row at y * 200 + x, so
        // x 5, y 2 lands at index 405.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new RGBLuminanceSource(200, 200, pixels);
    }
}
