/*
 * A LinearLayout that inflates a replaceable layout and, on tap, sends
 * "closeApplicationOpenLauncher" through the module manager. When the enterPassword attribute is
 * set, the tap first opens a password dialog, and OK sends the same message with the typed text in
 * the payload under "password".
 */
package de.wellavel.wallaby.android_lib.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.json.JsonData;

public class StartLauncherButton extends LinearLayout {

    /**
     * Key for looking up an overriding layout; without an override the default
     * start_launcher_button layout is used.
     */
    private static final String START_LAUNCHER_BUTTON = "start_launcher_button";
    private static final String PASSWORD = "password";
    private static final String OK = "OK";
    private static final String CANCEL = "Cancel";

    /**
     * Read once in the constructor, default false; each click checks it to choose between the
     * dialog and the direct message.
     */
    private boolean enterPassword;

    public StartLauncherButton(Context context) {
        this(context, null);
    }

    public StartLauncherButton(Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartLauncherButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        enterPassword = obtainResourceBoolean(attrs, R.styleable.StartLauncherButton_enterPassword, false);

        // The resolved layout is inflated into this view itself, so its children take this
        // button's clicks.
        final int layout = Resources.obtainOverwritableLayoutId(START_LAUNCHER_BUTTON, R.layout.__default__start_launcher_button);
        LayoutInflater.from(context).inflate(layout, this);


        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enterPassword) {
                    createPasswordDialog();
                }
                else{
                    // No payload goes with the message on this path.
                    BaseApplication.obtainModuleManager().sendMessage("closeApplicationOpenLauncher");
                }
            }

        });
    }


    private void createPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Resources.obtainStringResource(R.string.enterPassword));

        final EditText inputText = new EditText(getContext());
        // The password variation masks the typed characters.
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(inputText);

        builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Whatever is typed is sent, including an empty text; the dialog does no check of
                // its own.
                String password = inputText.getText().toString();

                JsonData payload = new JsonData();
                payload.writeValue(PASSWORD, password);

                BaseApplication.obtainModuleManager().sendMessage("closeApplicationOpenLauncher", payload);
            }
        });
        builder.setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog and sends no message.
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Reads the attribute against the StartLauncherButton styleable and falls back to defaultValue
     * when it is not set.
     */
    private boolean obtainResourceBoolean(final AttributeSet attrs, final int resourceId, boolean defaultValue) {
        return Resources.obtainBooleanAttr(attrs, R.styleable.StartLauncherButton, resourceId, defaultValue);
    }

}
