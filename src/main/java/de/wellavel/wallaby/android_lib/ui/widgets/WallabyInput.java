/*
 * Binds an editable text field to an interaction description held in JsonData.
 * configureInteraction reads value, caption, focus, key and an enter or live action, writes the
 * value into the screen data under key, and wires listeners that copy the text back and send
 * action messages. Across a configuration change, configurationChange stores the text, focus and
 * selection under '#'-prefixed transient paths of the interaction, and the next
 * configureInteraction restores and removes them through handleConfigurationChanged. When focus is
 * requested, the view registers for the 'layoutIsShown' message, which then asks for the keyboard
 * and puts the cursor at the end.
 */
package de.wellavel.wallaby.android_lib.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.CancelableTimer;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * Interaction implementation of an editable text field.
 */
@Deprecated
public class WallabyInput extends AppCompatEditText implements IWallabyView, IMessageModule {

    /**
     * Helper created from this view and its XML attributes; the listeners below use it to write
     * handler values into the screen data and to send action messages.
     */
    private Utils utils;

    /**
     * Action named by the keyEnterAction XML attribute, read once in the constructor; when it is
     * non-null, checkForKeyEnterAction installs an editor action listener that sends it.
     */
    private String keyEnterAction;

    /**
     * The live-action watcher currently attached, kept so it can be detached before the text is
     * set in code, before a new live watcher replaces it, and when the view leaves the window.
     */
    private TextWatcher lastTextWatcher = null;

    /**
     * Debounce timer shared by every live-action watcher of this view, created lazily on the first
     * live configuration and reused afterwards.
     */
    private CancelableTimer liveTimer = null;

    /**
     * Set once the layoutIsShown message has been handled; from then on a later
     * configureInteraction does not register for that message again.
     */
    private boolean focusRequested = false;

    /**
     * Selection as it was before the most recent onSelectionChanged call; configurationChange
     * saves this pair instead of the current one when that change is younger than 150 ms.
     */
    private int selectionStartBefore;

    private int selectionEndBefore;

    /**
     * Current selection, updated by onSelectionChanged and by a restored selection in
     * handleConfigurationChanged.
     */
    private int selectionStart;

    private int selectionEnd;

    /**
     * Wall-clock time in milliseconds of the last onSelectionChanged call, compared against the
     * 150 ms window in configurationChange.
     */
    private long lastSelectionChange;

    /**
     * Create a new instance.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    public WallabyInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.utils = new IWallabyView.Utils(this, context, attrs);
        this.keyEnterAction = obtainKeyEnterActionAttr(context, attrs);
    }

    @Override
    public Utils getUtils() {
        return utils;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching the live watcher stops text changes from scheduling further live messages; a
        // send already scheduled on liveTimer is not cancelled here.
        removeTextChangedListener(lastTextWatcher);
    }

    @Override
    public void displayInteractionName(final String name) {
        if (isInEditMode()) { // only for studio
            setText("Interaction: \"" + name + "\"");
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Selection has changed. Start: " + selStart + " End: " + selEnd);
        }
        // The old pair is shifted into the *Before fields before the new one is stored, keeping
        // one step of selection history.
        selectionStartBefore = selectionStart;
        selectionEndBefore = selectionEnd;
        selectionStart = selStart;
        selectionEnd = selEnd;
        lastSelectionChange = System.currentTimeMillis();
        super.onSelectionChanged(selStart, selEnd);
    }

    @Override
    public void configureInteraction(final JsonData data, final JsonData interaction) {

        // The value is looked up first as a string, then as a number, so "value": 5 becomes "5";
        // if neither is present the field gets an empty string.
        String value = interaction.obtainStringWithPath("value");
        if (value == null) {
            // value may also be given as a number
            Number numberValue = interaction.obtainNumberWithPath("value");
            value = numberValue == null ? "" : numberValue.toString();
        }

        // note: called before #focus handling

        final String caption = interaction.obtainNonEmptyStringWithPath("caption");

        final boolean focus = interaction.obtainNonEmptyBooleanWithPath("focus", false);

        // note: called before #focus handling
        setHint(caption);

        final String enterAction = interaction.obtainStringWithPath("enteraction");
        final String liveAction = interaction.obtainStringWithPath("liveaction");
        final String key = interaction.obtainStringWithPath("key");

        // Set by configurationChange on this same interaction object; removing it at once means
        // only the first configure after a rebuild takes the restore path.
        boolean configurationChange = interaction.obtainNonEmptyBooleanWithPath("#configurationChange", false);
        if (configurationChange) {
            // only have transient state
            interaction.removeValueAtPath("#configurationChange");
        }
        // These are used only on the restore path, where configurationChange has written them.
        final String savedValue = interaction.obtainStringWithPath("#value");
        final boolean savedFocus = interaction.obtainNonEmptyBooleanWithPath("#focus", false);

        // Installed on both paths, so the key enter action still works after a rebuild.
        checkForKeyEnterAction(data);

        if (configurationChange) {
            handleConfigurationChanged(savedValue, interaction, savedFocus);
        } else {
            // Writing the configured value under key makes the screen data match the field before
            // the user types anything.
            if (key != null) {
                data.writeValue(key, value);
            }

            // The text is set only when it differs, so watchers do not fire needlessly; the live
            // watcher is taken off first so this setText schedules no live message.
            if (!getText().toString().equals(value)) {
                if (lastTextWatcher != null) {
                    removeTextChangedListener(lastTextWatcher);
                }
                setText(value);
            }

            // Registering makes message receive layoutIsShown; focusRequested prevents registering
            // again after focus has been given once.
            if (!focusRequested) {
                if (focus) {
                    // register for ready event
                    BaseApplication.obtainModuleManager().registerModule(this);
                }
            }
        }

        // The branches exclude each other: an enter action wins over a live action, and with
        // neither, every edit is copied into the data under key.
        if (enterAction != null) {
            // Losing focus commits the text the same way the back or enter key does.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        writeEnterAction(enterAction, key, v, data, interaction);
                    }
                }
            });
            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    Logging.debug(event.toString());
                    // onKey returns false, so the key still gets its normal handling after the
                    // action is sent. Back and enter send it once, when the key goes up.
                    if (event.getAction() == KeyEvent.ACTION_UP && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || event.getAction() == 3) {
                        writeEnterAction(enterAction, key, v, data, interaction);
                    }
                    return false;
                }
            });
        } else if (liveAction != null) {
            // The delay comes from 'lifeactiondelay' if present, otherwise from 'delay',
            // defaulting to 300 ms; -1 serves as the not-set marker, so a configured -1 also falls
            // through to 'delay'.
            int liveActionDelay = interaction.obtainNonEmptyNumberWithPath("lifeactiondelay", -1).intValue();

            if (liveActionDelay == -1) {
                liveActionDelay = interaction.obtainNonEmptyNumberWithPath("delay", 300).intValue();
            }

            final int finalDelay = liveActionDelay;

            if (liveTimer == null) {
                liveTimer = new CancelableTimer();
            }

            // Removing the previous watcher before creating a new one keeps a single live watcher
            // attached when configureInteraction runs repeatedly.
            removeTextChangedListener(lastTextWatcher);
            lastTextWatcher = new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit cancels the pending send and schedules a new one, so with a 300 ms
                    // delay, typing 'a', 'b', 'c' 100 ms apart sends one message with 'abc' 300 ms
                    // after the last keystroke.
                    liveTimer.cancel();
                    liveTimer.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // The text is stored both as '#value' in the interaction and as
                            // _local.value in the data before the action message goes out.
                            interaction.writeValue("#value", s.toString());
                            utils.writeHandlerValuesToContext(data);
                            data.writeValue("_local.value", s.toString());
                            utils.sendActionMessage(liveAction);

                            if (Logging.hasDebugLogLevel()) {
                                Logging.debug("Send text value to server: '" + s.toString() + "'");
                            }
                        }
                    }, finalDelay);
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }
            };
            addTextChangedListener(lastTextWatcher);
        } else {
            addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(final Editable s) {
                    data.writeValue(key, s.toString());
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                }
            });
        }
    }

    /**
     * Sends keyEnterAction when the editor reports the enter key or the IME 'done' action; event
     * is null for IME actions without a key event, hence the null check. Here _local.value carries
     * the interaction name, not the text, and returning false keeps the default editor handling.
     */
    private void checkForKeyEnterAction(final JsonData data) {

        if (keyEnterAction != null) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Key enteraction defined.");
            }
            setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                        if (Logging.hasDebugLogLevel()) {
                            Logging.debug("Call enteraction:" + keyEnterAction);
                        }
                        utils.writeHandlerValuesToContext(data);
                        data.writeValue("_local.value", utils.getInteractionName());
                        utils.sendActionMessage(keyEnterAction);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Restores text, keyboard and selection saved by configurationChange; the live watcher is
     * taken off around setText so restoring the text sends no live message, then attached again.
     */
    private void handleConfigurationChanged(final String savedValue, final JsonData interaction, final boolean savedFocus) {
        // restore values
        if (lastTextWatcher != null) {
            removeTextChangedListener(lastTextWatcher);
        }

        setText(savedValue);

        if (lastTextWatcher != null) {
            addTextChangedListener(lastTextWatcher);
        }

        if (savedFocus) {
            requestShowKeyboard();
            // only have transient state
            interaction.removeValueAtPath("#focus");

            InputMethodManager imm = WallabyApplication.obtainInputMethodManager(getContext());

            if (imm == null) {
                Logging.error("Could not get inputMethodManager.");
            } else {
                imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            }

            // The saved selection defaults to the end of the text and is applied only if it is not
            // 0..0, ordered and inside the text; e.g. with "hello", 2..4 selects "ll", while 3..7
            // is skipped and its keys stay in the interaction.
            int focusPositionStart = interaction.obtainNonEmptyNumberWithPath("#focusPositionStart", savedValue.length()).intValue();
            int focusPositionEnd = interaction.obtainNonEmptyNumberWithPath("#focusPositionEnd", savedValue.length()).intValue();

            if ((focusPositionStart > 0 || focusPositionEnd > 0) && focusPositionStart <= focusPositionEnd &&
                    focusPositionEnd <= savedValue.length()) {
                // only have transient state
                interaction.removeValueAtPath("#focusPositionStart");
                interaction.removeValueAtPath("#focusPositionEnd");
                // Storing the restored pair before setSelection means the onSelectionChanged it
                // triggers shifts this pair into the *Before fields.
                selectionEnd = focusPositionEnd;
                selectionStart = focusPositionStart;
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("Restore selection. Start: " + focusPositionStart + " End: " + focusPositionEnd);
                }
                setSelection(focusPositionStart, focusPositionEnd);
            }
        }
    }

    /**
     * Saves transient state for the rebuilt view under '#' paths: the configuration flag and text
     * always, focus and selection only when this field has focus.
     */
    @Override
    public void configurationChange(final JsonData screen, final JsonData interaction) {
        interaction.writeValue("#configurationChange", true);
        interaction.writeValue("#value", getText().toString());

        if (hasFocus()) {
            interaction.writeValue("#focus", true);

            // If the selection changed less than 150 ms ago, the pair from before that change is
            // saved instead; e.g. a cursor at 3 moved to 0 100 ms ago saves 3..3.
            if (lastSelectionChange + 150 > System.currentTimeMillis()) {
                interaction.writeValue("#focusPositionStart", selectionStartBefore);
                interaction.writeValue("#focusPositionEnd", selectionEndBefore);
            } else {
                interaction.writeValue("#focusPositionStart", selectionStart);
                interaction.writeValue("#focusPositionEnd", selectionEnd);
            }

            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Save selection. Start: " + selectionStart + " End: " + selectionEnd);
            }
        }
    }

    private void requestShowKeyboard() {
        // send request to show keyboard to ui controller
        JsonData message = new JsonData();
        message.writeCustomObject("focusView", WallabyInput.this);
        BaseApplication.obtainModuleManager().sendMessage("keyboardShow", message);
    }

    /**
     * Commits the text of v: it is stored as '#value', written to _local.value before enterAction
     * is sent, then written to the data under key. A null text becomes an empty string; a null or
     * empty key only logs an error, after the action has already been sent.
     */
    private void writeEnterAction(final String enterAction, final String key, final View v, final JsonData data, final JsonData interaction) {
        if (!(v instanceof TextView)) {
            Logging.error("View is not TextView.");
        } else {
            CharSequence value = ((TextView) v).getText();
            String savedValue = value == null ? "" : value.toString();
            interaction.writeValue("#value", savedValue);
            if (enterAction != null) {
                data.writeValue("_local.value", savedValue);
                utils.sendActionMessage(enterAction);
            }
            if (key == null || key.isEmpty()) {
                Logging.error("No input key set.");
            } else {
                data.writeValue(key, savedValue);
            }
        }
    }

    // data from XML

    private String obtainKeyEnterActionAttr(Context context, AttributeSet attributes) {

        return Resources.obtainStringAttr(context, attributes, R.styleable.WallabyInput, R.styleable.WallabyInput_keyEnterAction);
    }

    @Override
    public void message(String key, JsonData message) {
        if (key.equals("layoutIsShown")) {
            // here we know that layout is shown, and we are only interested if user set focus to this element
            // on rebuild before.

            // deregister from ready event
            BaseApplication.obtainModuleManager().deregisterModule(this);

            // Handling the message once, together with the deregistration above, keeps later
            // configurations from registering again.
            focusRequested = true;

            // The keyboard request and the cursor move to the end of the current text run on the
            // UI thread.
            BaseApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    requestShowKeyboard();
                    setSelection(getText().toString().length());
                }
            });
        }
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Adds to the caller's set and returns it, so this module subscribes to layoutIsShown
        // only.
        keys.add("layoutIsShown");
        return keys;
    }
}
