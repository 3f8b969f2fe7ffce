/*
 * Shows short user messages from "message" events. By default they appear as a Material Snackbar
 * in the activity's snackbar_layout. When the customDesign setting is on, they appear as a Toast
 * built from a layout chosen by message type and style. Pause and resume events toggle a flag that
 * drops incoming messages and stops already posted Snackbars from appearing. handleMessage reads
 * title, msg, type, style and duration from the message, moves msg into the title when no title is
 * given, and passes the result to one of the two renderers. The Toast path picks a layout and a
 * background by resource name, places the view with gravity and offsets taken from module or style
 * settings, and shows it on the UI thread.
 */
package de.wellavel.wallaby.android_lib.module;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import de.wellavel.wallaby.android_lib.R;
import de.wellavel.wallaby.android_lib.core.ActivityMessageModule;
import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.ModuleManager;
import de.wellavel.wallaby.android_lib.core.Resources;
import de.wellavel.wallaby.android_lib.core.WallabyApplication;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.json.JsonDataArray;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

public class UIMessage extends ActivityMessageModule {
    private static final String UIMESSAGE = "uimessage";
    private static final String UNDERSCORE = "_";
    private static final String TITLE_KEY = "title";
    private static final String POSITIONS = "positions";
    private static final String CANCEL_ON_NEW_TOAST = "cancelOnNewToast";
    private static final String SHORT = "short";
    private static final String LONG = "long";
    private static final String durationKey = "duration";
    private static final String MSG_KEY = "msg";
    private static final String typeKey = "type";
    private static final String INFO = "info";
    private static final String STYLE = "style";
    private static final String X = "x";
    private static final String Y = "y";
    /**
     * True between "applicationPause" and "applicationResume". It is read when a message arrives
     * and again inside the posted Snackbar runnable.
     */
    protected boolean applicationPaused;
    /**
     * Holds the last Toast created, so the next one can cancel it when cancelOnNewToast is set. It
     * is only touched inside runnables posted to the UI thread.
     */
    private Toast currentToast;
    private boolean cancelOnNewToast;
    private static final String LEFT = "left";
    private static final String TOP = "top";
    private static final String RIGHT = "right";
    private static final String BOTTOM = "bottom";
    /**
     * When true, messages become custom Toasts; when false, the default, they become Snackbars.
     */
    private boolean customDesign;

    /**
     * Both flags come from the module settings and default to false when absent or empty.
     */
    public UIMessage(Activity activity, ModuleManager moduleManager, JsonData settings) {
        super(activity, moduleManager, settings);
        this.cancelOnNewToast = settings.obtainNonEmptyBooleanWithPath(CANCEL_ON_NEW_TOAST, false);
        this.customDesign = settings.obtainNonEmptyBooleanWithPath("customDesign", false);
    }

    /**
     * Adds the pause, resume and message keys before handing the set to the parent, so the module
     * receives all three.
     */
    @Override
    public Set<String> messageKeys(Set<String> messageKeys) {
        messageKeys.add("applicationPause");
        messageKeys.add("applicationResume");
        messageKeys.add("message");
        return super.messageKeys(messageKeys);
    }

    /**
     * Pause and resume only flip applicationPaused. A "message" that arrives while paused is
     * dropped, not kept for later.
     */
    @Override
    public void message(String key, JsonData message) {
        if (key.equals("applicationResume")) {
            this.applicationPaused = false;
        } else if (key.equals("applicationPause")) {
            this.applicationPaused = true;
        } else {
            if (!this.applicationPaused) {
                if (key.equals("message")) {
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Add toast to queue...");
                    }
                    handleMessage(message);

                }
            }
        }
    }

    /**
     * The snackbar view is looked up on the calling thread, while the Snackbar itself is made on
     * the UI thread. Any duration other than "long" gives LENGTH_SHORT.
     */
    private void handleMessageSnackbar(String title, String msg, String type, String duration) {
        View snackBarLayout = this.activity.findViewById(R.id.snackbar_layout);
        int length = Snackbar.LENGTH_SHORT;
        if(duration != null && duration.equals(LONG)) {
            length = Snackbar.LENGTH_LONG;
        }
        // The copy is needed because the lambda can only capture effectively final locals.
        int finalLength = length;
        BaseApplication.runOnUIThread(()-> {
            // The pause flag is checked again because a pause can arrive between posting and
            // running; in that case the Snackbar is dropped.
            if(this.applicationPaused) {
                return;
            }
            // Title and message are joined with a newline, so title "Saved" with msg "3 items"
            // shows two lines. With a blank title only msg is shown.
            if (title != null && !title.trim().equals("")) {
                if (msg != null && !msg.trim().equals("")) {
                    Snackbar.make(snackBarLayout, title + "\n" + msg, finalLength).show();
                } else {
                    Snackbar.make(snackBarLayout, title, finalLength).show();
                }
            } else {
                Snackbar.make(snackBarLayout, msg, finalLength).show();
            }
        });
    }

    /**
     * Worked case: {"msg":"Done"} has no title, so after the swap title is "Done" and msg is null.
     * Duration defaults to "short", and type and style stay null, which selects the plain info
     * layout with no style.
     */
    protected void handleMessage(JsonData message) {
        String title = message.obtainNonEmptyStringWithPath(TITLE_KEY);
        String msg = message.obtainNonEmptyStringWithPath(MSG_KEY);
        // at least one should be present.
        if (title.length() == 0 && msg.length() == 0) {
            Logging.error("Missing parameter. Either + '" + TITLE_KEY + "' or " + MSG_KEY + "' must be set.");
            return;
        }

        // Swap: only apply msg if title is not set
        if ((title == null || title.equals("")) && msg != null) {
            title = msg;
            msg = null;
        }

        // type effects the design. By default it is information.
        String type = message.obtainStringWithPath(typeKey);
        String styleId = message.obtainStringWithPath(STYLE);
        // Only the exact value "long" selects the long length later; a missing or empty duration
        // becomes "short".
        String duration = message.obtainNonEmptyStringWithPath(durationKey, SHORT);
        if(customDesign) {
            handleMessage(title, msg, type, duration, styleId);
        } else {
            handleMessageSnackbar(title, msg, type, duration);
        }
    }

    /**
     * Resource names follow the pattern uimessage[_style][_type], and type "info" or null adds no
     * suffix. For style "dark" and type "error" it first tries uimessage_dark_error and then falls
     * back to uimessage_error, separately for the layout and the drawable.
     */
    private void handleMessage(String title, String msg, String type, String duration, String styleId) {
        String typePostFix = "";
        if (type != null && !INFO.equals(type)) {
            typePostFix = UNDERSCORE + type;
        }
        int layout;
        Drawable drawable;
        if (styleId == null) {
            // A layout id of 0 counts as not found and is handled before inflation below.
            layout = Resources.obtainOverwritableLayoutId(UIMESSAGE + typePostFix);
            try {
                drawable = Resources.obtainOverwritableDrawable(UIMESSAGE + typePostFix);
            } catch (android.content.res.Resources.NotFoundException e) {
                drawable = null;
            }
        } else {
            // Load with style
            layout = Resources.obtainOverwritableLayoutId(UIMESSAGE + UNDERSCORE + styleId + typePostFix);
            // Used when custom style has been set; a style without its own drawable gives null.
            try {
                drawable = Resources.obtainOverwritableDrawable(UIMESSAGE + UNDERSCORE + styleId + typePostFix);
            } catch (android.content.res.Resources.NotFoundException e) {
                drawable = null;
            }

            // Load fallback if necessary
            if (layout == 0) {
                layout = Resources.obtainOverwritableLayoutId(UIMESSAGE + typePostFix);
            }
            if (drawable == null) {
                try {
                    drawable = Resources.obtainOverwritableDrawable(UIMESSAGE + typePostFix);
                } catch (android.content.res.Resources.NotFoundException e) {
                    drawable = null;
                }
            }
        }


        // A type without a layout shows nothing. If the chosen layout does not inflate to a
        // ViewGroup, the unstyled name is tried once. If that also fails, nothing is shown.
        if (layout == 0) {
            Logging.error("No dialog layout for type: " + type);
            return;
        }
        // Inflating with a null root means the root's own layout_ attributes are not applied; the
        // whole view later becomes the Toast's content.
        View inflate = LayoutInflater.from(this.activity).inflate(layout, null, false);
        if (!(inflate instanceof ViewGroup)) {
            Logging.error("Invalid dialog layout.");
            // Try to at least load default component.
            layout = Resources.obtainOverwritableLayoutId(UIMESSAGE + typePostFix);
            inflate = LayoutInflater.from(this.activity).inflate(layout, null, false);
            if (!(inflate instanceof ViewGroup)) {
                Logging.error("Invalid default dialog layout.");
                return;
            }
        }
        final ViewGroup uiMessage = (ViewGroup) inflate;
        // A missing drawable is only logged at debug level, and the layout keeps whatever
        // background it defines itself.
        if (drawable == null) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Could not load background drawable.");
            }
        } else {
            uiMessage.setBackground(drawable);
        }

        // Module settings give the base placement, and the x and y offsets default to 0.
        int position = loadPosition();
        int positionXOffset = this.settings.obtainNonEmptyNumberWithPath(X, 0).intValue();
        int positionYOffset = this.settings.obtainNonEmptyNumberWithPath(Y, 0).intValue();


        // Style settings override the module's x and y only where they set them. For example,
        // module x 10 with a style lacking x keeps 10, while a style with x 20 uses 20.
        if (styleId != null) {
            JsonData styleSettings = BaseApplication.getSettingsStore().getStyleSettings().obtainStyleSetting(styleId);
            if (styleSettings != null) {

                position = loadPosition();
                // Check if set in global text style
                positionXOffset = styleSettings.obtainNonEmptyNumberWithPath(X, positionXOffset).intValue();
                positionYOffset = styleSettings.obtainNonEmptyNumberWithPath(Y, positionYOffset).intValue();
            }
        }


        final int finalPositionXOffset = positionXOffset;

        // The title view is optional in a layout and is checked for null. A blank text hides its
        // view with GONE, so it takes no space.
        TextView titleView = (TextView) uiMessage.findViewById(R.id.title);
        TextView messageView = (TextView) uiMessage.findViewById(R.id.message);
        // Screen density is used below to add a fixed vertical margin to the y offset.
        final float scale = this.application.getResources().getDisplayMetrics().density;
        // Hide views without text.
        if (titleView != null && title != null && title.length() > 0) {
            titleView.setText(title);
        } else if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
        if (msg != null && msg.length() > 0) {
            messageView.setText(msg);
        } else {
            messageView.setVisibility(View.GONE);
        }

        // The toast is created and shown on the UI thread.
        final int finalPosition = position;
        final int finalPositionYOffset = positionYOffset;
        WallabyApplication.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (cancelOnNewToast && currentToast != null) {
                    currentToast.cancel();
                }
                currentToast = new Toast(UIMessage.this.application);

                // The float scale is cast to int before multiplying, so density 2.75 gives 2 * 5 =
                // 10 pixels added to the y offset. The x offset is passed unchanged.
                currentToast.setGravity(finalPosition, finalPositionXOffset, (int) scale * 5 + finalPositionYOffset);
                // default = short
                if (duration != null && duration.equals(LONG)) {
                    currentToast.setDuration(Toast.LENGTH_LONG);
                } else {
                    currentToast.setDuration(Toast.LENGTH_SHORT);
                }
                currentToast.setView(uiMessage);

                currentToast.show();
            }
        });
    }

    /**
     * Without a positions array the Toast sits at the bottom. Otherwise each known string adds its
     * Gravity flag, so ["top","right"] yields TOP | RIGHT. Unknown strings are skipped silently,
     * non-strings are logged, and an array with no known entries yields 0.
     */
    private int loadPosition() {
        JsonDataArray positions = this.settings.obtainArrayWithPath(POSITIONS);
        if (positions == null) {
            return Gravity.BOTTOM;
        }

        int positionValue = 0;
        for (Object o : positions) {
            if (o instanceof String) {
                String position = (String) o;
                if (position.equals(TOP)) {
                    // Assigning when the value is 0 and OR-ing otherwise give the same result,
                    // since 0 | flag equals flag.
                    if (positionValue == 0) {
                        positionValue = Gravity.TOP;
                    } else {
                        positionValue |= Gravity.TOP;
                    }
                } else if (position.equals(BOTTOM)) {
                    if (positionValue == 0) {
                        positionValue = Gravity.BOTTOM;
                    } else {
                        positionValue |= Gravity.BOTTOM;
                    }
                } else if (position.equals(LEFT)) {
                    if (positionValue == 0) {
                        positionValue = Gravity.LEFT;
                    } else {
                        positionValue |= Gravity.LEFT;
                    }

                } else if (position.equals(RIGHT)) {
                    if (positionValue == 0) {
                        positionValue = Gravity.RIGHT;
                    } else {
                        positionValue |= Gravity.RIGHT;
                    }
                }
            } else {
                Logging.error("Invalid position parameter.");
            }
        }

        return positionValue;
    }
}
