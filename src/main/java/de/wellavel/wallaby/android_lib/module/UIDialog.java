/*
 * Shows alert and prompt dialogs requested by messages and reports button presses back as action
 * messages. An alert is built with MaterialAlertDialogBuilder, or from overridable layouts when
 * the customDesign flag is set; its buttons are grouped by class into negative, neutral and
 * positive. A prompt reads a text or number and writes it into the context last received by
 * newContext before sending its action. handleShow sets alertDialogDialogShown when a dialog
 * opens. handleCancel clears it and re-sends a stored keyboardShow message.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class UIDialog extends ActivityMessageModule {

    /**
     * Button classes, with and without a leading dot, that put a button in the negative group; a
     * class in neither this set nor the positive one counts as neutral.
     */
    private static final String[] negativeButtonsArray = new String[] {".btn-warning", "btn-warning", ".btn-error", "btn-error", ".btn-danger", "btn-danger"};
    private static final HashSet<String> negativeButtons = new HashSet<>(Arrays.asList(negativeButtonsArray));

    /**
     * Button classes that put a button in the positive group.
     */
    private static final String[] positiveButtonsArray = new String[] {".btn-primary", "btn-primary", ".btn-success", "btn-success"};
    private static final HashSet<String> positiveButtons = new HashSet<>(Arrays.asList(positiveButtonsArray));

    private static final String NAME = "name";
    private static final String CAPTION = "caption";
    private static final String BUTTONS = "buttons";
    private static final String MESSAGE = "message";
    private static final String CLASS = "class";
    private static final String ACTION = "action";
    private static final String UIDIALOG_BTNNEGATIVE = "uidialog_btnnegative";
    private static final String UIDIALOG_BTNNEUTRAL = "uidialog_btnneutral";
    private static final String UIDIALOG_BTNPOSITIVE = "uidialog_btnpositive";
    private static final String UIDIALOG_DIALOG = "uidialog_dialog";
    private static final String UIDIALOG_PROMPT = "uidialog_prompt";
    private static final String TYPE = "type";
    /**
     * Path inside the current context where the prompt writes the entered value.
     */
    private static final String LOCAL_VALUE = "_local.value";
    /**
     * Prompt type values that switch the input field to number entry.
     */
    private static final String typeInt = "int";
    private static final String typeFloat = "float";

    /**
     * Latest data from a newContext message; handleDialog captures it when a prompt is built.
     */
    private JsonData currentContext;
    /**
     * Last keyboardShow message received; handleCancel re-sends it once and then clears it.
     */
    private JsonData keyboardShowMessage = null;
    /**
     * True from handleShow until handleCancel, which re-sends the keyboard message only while this
     * is set.
     */
    private boolean alertDialogDialogShown = false;

    /**
     * Read once at construction and false when unset; chooses the layout-based alert over the
     * Material one.
     */
    private boolean customDesign;

    public UIDialog(Activity activity, ModuleManager moduleManager, JsonData configuration) {
        super(activity, moduleManager, configuration);

        customDesign = configuration.obtainNonEmptyBooleanWithPath("customDesign", false);
    }

    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("newContext");
        messageKeys.add("alert");
        messageKeys.add("prompt");
        messageKeys.add("keyboardShow");
        return super.messageKeys(messageKeys);
    }

    @Override
    public void message(String name, JsonData data) {
        // The layout dialogs are built on the UI thread, as backend messages arrive on the socket's.
        if(name.equals("alert")) {
            // The Material path builds on the calling thread and moves to the UI thread only to
            // show the dialog.
            if(customDesign) WallabyApplication.runOnUIThread(() -> handleAlert(data));
            else handleAlertMaterial(data);
        } else if(name.equals("prompt")) {
            WallabyApplication.runOnUIThread(() -> handleDialog(data));
        } else if(name.equals("keyboardShow")) {
            // keyboardShow and newContext only store their data; nothing is shown for them.
            handleKeyboardShow(data);
        } else if(name.equals("newContext")) {
            handleNewContext(data);
        }
    }
    
    /**
     * Builds a Material alert with at most one button per group, because each loop takes the first
     * matching button and breaks. Entries of buttons that are not JSON objects are skipped.
     * Negative is set first, then neutral, then positive. Each button sends its action, cancels
     * the dialog and runs handleCancel.
     */
    private void handleAlertMaterial(JsonData data) {

        final String caption = data.obtainNonEmptyStringWithPath(CAPTION);
        final String message = data.obtainNonEmptyStringWithPath(MESSAGE);

        final JsonDataArray buttons = data.obtainArrayWithPath(BUTTONS);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(caption)
                .setMessage(message);


        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            if (negativeButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                builder.setNegativeButton(jdata.obtainNonEmptyStringWithPath(CAPTION), (di, which) -> {
                    sendActionData(actionName);
                    di.cancel();
                    handleCancel();
                });
                break;
            }
        }

        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            // A class in neither set, including an empty one, makes the button neutral.
            if (!positiveButtons.contains(buttonClass) && !negativeButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                builder.setNeutralButton(jdata.obtainNonEmptyStringWithPath(CAPTION), (di, which) -> {
                    sendActionData(actionName);
                    di.cancel();
                    handleCancel();
                });
                break;
            }
        }

        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            if (positiveButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                builder.setPositiveButton(jdata.obtainNonEmptyStringWithPath(CAPTION), (di, which) -> {
                    sendActionData(actionName);
                    di.cancel();
                    handleCancel();
                });
                break;
            }
        }

        // handleShow runs right before show, so handleCancel can tell that a dialog was visible.
        WallabyApplication.runOnUIThread(() -> {
            handleShow();
            builder.show();
        });
    }

    /**
     * Builds the custom alert from the uidialog_dialog layout, which must hold title and message
     * TextViews and a buttons ViewGroup. If any of these is missing, the problem is logged and
     * nothing is shown. Unlike the Material path, every matching button is added: all negative
     * ones first, then neutral, then positive, in array order within each group. Each button is
     * inflated from its own overridable layout.
     */
    private void handleAlert(JsonData data) {

        int layoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_DIALOG, R.layout.__default__uidialog_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(layoutId, null, false);
        builder.setView(v);
        final AlertDialog alertDialog = builder.create();
        // A tap outside does not close the dialog, so it closes only through a button, which runs
        // handleCancel.
        alertDialog.setCanceledOnTouchOutside(false);

        View messageView = v.findViewById(R.id.message);
        View titleView = v.findViewById(R.id.title);

        if(!(messageView instanceof TextView)) {
            Logging.missingView(R.id.message, messageView, TextView.class);
            return;
        }

        if(!(titleView instanceof TextView)) {
            Logging.missingView(R.id.title, titleView, TextView.class);
            return;
        }

        final String caption = data.obtainNonEmptyStringWithPath(CAPTION);
        final String message = data.obtainNonEmptyStringWithPath(MESSAGE);

        final JsonDataArray buttons = data.obtainArrayWithPath(BUTTONS);

        ((TextView)messageView).setText(message);
        ((TextView)titleView).setText(caption);

        View buttonsLayout = v.findViewById(R.id.buttons);
        if(!(buttonsLayout instanceof ViewGroup)) {
            Logging.error("Button layout view must be a ViewGroup");
            return;
        }

        ViewGroup buttonGroup = (ViewGroup)  buttonsLayout;
        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            if (negativeButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                String buttonCaption = jdata.obtainNonEmptyStringWithPath(CAPTION);
                int buttonLayoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_BTNNEGATIVE, R.layout.__default__uidialog_btnnegative);
                View buttonView = LayoutInflater.from(activity).inflate(buttonLayoutId, null, false);
                View buttonTextView = buttonView.findViewById(R.id.button);
                View click = buttonView.findViewById(R.id.click);

                // A button layout without a click view makes the whole inflated view clickable.
                if(click == null) click = buttonView;

                // The caption is set only when R.id.button is a TextView; otherwise the button is
                // still added, without text.
                if(buttonTextView instanceof TextView) ((TextView)buttonTextView).setText(buttonCaption);
                else Logging.error("Negative button layout must be a button.");

                click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendActionData(actionName);
                        alertDialog.cancel();
                        handleCancel();
                    }
                });
                buttonGroup.addView(buttonView);
            }
        }

        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            if (!positiveButtons.contains(buttonClass) && !negativeButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                String buttonCaption = jdata.obtainNonEmptyStringWithPath(CAPTION);
                int buttonLayoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_BTNNEUTRAL, R.layout.__default__uidialog_btnneutral);
                View buttonView = LayoutInflater.from(activity).inflate(buttonLayoutId, null, false);
                View buttonTextView = buttonView.findViewById(R.id.button);
                View click = buttonView.findViewById(R.id.click);

                if(click == null) click = buttonView;

                if(buttonTextView instanceof TextView) ((TextView)buttonTextView).setText(buttonCaption);
                else Logging.error("Positive button layout must be a button.");

                click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendActionData(actionName);
                        alertDialog.cancel();
                        handleCancel();
                    }
                });
                buttonGroup.addView(buttonView);
            }
        }

        for (Object button : buttons) {
            if(!(button instanceof JSONObject)) continue;
            JsonData jdata = new JsonData((JSONObject) button);
            String buttonClass = jdata.obtainNonEmptyStringWithPath(CLASS);
            if (positiveButtons.contains(buttonClass)) {
                final String actionName = jdata.obtainNonEmptyStringWithPath(ACTION);
                String buttonCaption = jdata.obtainNonEmptyStringWithPath(CAPTION);
                int buttonLayoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_BTNPOSITIVE, R.layout.__default__uidialog_btnpositive);
                View buttonView = LayoutInflater.from(activity).inflate(buttonLayoutId, null, false);
                View buttonTextView = buttonView.findViewById(R.id.button);
                View click = buttonView.findViewById(R.id.click);

                if(click == null) click = buttonView;

                if(buttonTextView instanceof TextView) ((TextView)buttonTextView).setText(buttonCaption);
                else Logging.error("Negative button layout must be a button.");

                click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendActionData(actionName);
                        alertDialog.cancel();
                        handleCancel();
                    }
                });
                buttonGroup.addView(buttonView);
            }
        }

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                handleShow();
                alertDialog.show();
            }
        });
    }

    /**
     * Builds the prompt from the uidialog_prompt layout, with an input field and two fixed
     * buttons, OK added before Abort. The layout must supply a buttons ViewGroup, a title TextView
     * and an input EditText; if one is missing, the method logs and returns without showing
     * anything.
     */
    private void handleDialog(JsonData data) {

        final String caption = data.obtainNonEmptyStringWithPath(CAPTION);
        // Unlike caption, action and type are read without the non-empty lookup; actionName is
        // sent unchanged when OK is pressed.
        final String actionName = data.obtainStringWithPath(ACTION);
        final String type = data.obtainStringWithPath(TYPE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_PROMPT, R.layout.__default__uidialog_prompt);
        View v = inflater.inflate(layoutId, null, false);
        builder.setView(v);

        View buttons = v.findViewById(R.id.buttons);
        if(!(buttons instanceof ViewGroup)) {
            Logging.error("Button layout view must be a ViewGroup");
            return;
        }

        View titleView = v.findViewById(R.id.title);
        if(!(titleView instanceof TextView)) {
            Logging.warn("The title of the layout must be a TextView.");
            return;
        }
        ((TextView) titleView).setText(caption);

        View inputFieldView = v.findViewById(R.id.input);
        if(!(inputFieldView instanceof EditText)) {
            Logging.warn("The title of the layout must be a EditText.");
            return;
        }
        final EditText inputText = (EditText) inputFieldView;

        // int selects digit entry and float adds the decimal flag; any other type keeps the input
        // type set in the layout, and no type means plain text.
        if(type != null) {
           if (type.equals(typeInt)) inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
           else if (type.equals(typeFloat)) inputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            inputText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        int positiveLayoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_BTNPOSITIVE, R.layout.__default__uidialog_btnpositive);
        View positiveView = LayoutInflater.from(activity).inflate(positiveLayoutId, null, false);
        View buttonTextView = positiveView.findViewById(R.id.button);
        if(buttonTextView instanceof TextView) ((TextView)buttonTextView).setText(Resources.obtainStringResource(R.string.ok));
        else Logging.error("Positive button layout must be a button.");

        ViewGroup buttonGroup = (ViewGroup)  buttons;
        buttonGroup.addView(positiveView);

        int negativeLayoutId = Resources.obtainOverwritableLayoutId(UIDIALOG_BTNNEGATIVE, R.layout.__default__uidialog_btnnegative);
        View negativeView = LayoutInflater.from(activity).inflate(negativeLayoutId, null, false);
        buttonTextView = negativeView.findViewById(R.id.button);
        if(buttonTextView instanceof TextView) ((TextView)buttonTextView).setText(Resources.obtainStringResource(R.string.abort));
        else Logging.error("Negative button layout must be a button.");

        buttonGroup.addView(negativeView);

        final AlertDialog alertDialog = builder.create();

        // Abort sends no action; it only closes the dialog and runs handleCancel.
        negativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                handleCancel();
            }
        });

        // The entered value is written into the context that was active when the prompt opened
        final JsonData currentContext = this.currentContext;
        // OK stores the text as a string, even for numeric types. With no context received yet,
        // neither the value nor the action is sent, but the dialog still closes.
        positiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = inputText.getText().toString();
                if(currentContext != null)  {
                    currentContext.writeValue(LOCAL_VALUE, value);
                    sendActionData(actionName);
                }
                alertDialog.cancel();
                handleCancel();
            }
        });

        buttonGroup.invalidate();

        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                handleShow();
                alertDialog.show();
            }
        });
    }

    private void handleKeyboardShow(JsonData message) {
        keyboardShowMessage = message;
    }

    /**
     * Replaces the stored context; a prompt already built keeps the one it captured.
     */
    private void handleNewContext(JsonData context) {
        currentContext = context;
    }

    /**
     * The action message carries only the name; a prompt puts its value in the captured context
     * before calling this.
     */
    private void sendActionData(String actionName) {
        JsonData actionData = new JsonData();
        actionData.writeValue(NAME, actionName);
        moduleManager.sendMessage("action", actionData);
    }

    /**
     * Runs after every button press. The re-send is posted to the UI thread and clears
     * keyboardShowMessage there, so a stored message goes out at most once. alertDialogDialogShown
     * is cleared right away, without waiting for that post.
     */
    private void handleCancel() {
        // Re-show the keyboard that was requested while the dialog was visible
        if(keyboardShowMessage != null && alertDialogDialogShown) {
            BaseApplication.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    moduleManager.sendMessage("keyboardShow", keyboardShowMessage);
                    keyboardShowMessage = null;
                }
            });
        }
        alertDialogDialogShown = false;
    }

    private void handleShow() {
        alertDialogDialogShown = true;
    }
}
