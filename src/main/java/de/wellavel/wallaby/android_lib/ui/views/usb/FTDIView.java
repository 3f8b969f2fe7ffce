/*
 * Hidden view that turns an "ftdiMessageReceived" message into an interaction action. While
 * attached to a window it is registered with the application's module manager, and messageKeys
 * declares the one key it handles. configureInteraction must run first to store the screen and the
 * "enteraction" action name. message then copies the payload's "message" text into that screen's
 * "_local.value" and sends the action through utils. If no action name was configured, the message
 * is logged and dropped.
 */
package de.wellavel.wallaby.android_lib.ui.views.usb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.wellavel.wallaby.android_lib.core.BaseApplication;
import de.wellavel.wallaby.android_lib.core.IMessageModule;
import de.wellavel.wallaby.android_lib.json.JsonData;
import de.wellavel.wallaby.android_lib.utils.IWallabyView;
import de.wellavel.wallaby.android_lib.utils.Logging;

import java.util.Set;

/**
 * This class inflates a FTDIView.
 * The FTDIView can be used to trigger an interaction after a message from an FTDI device was received.
 */
public class FTDIView extends LinearLayout implements IWallabyView, IMessageModule {


    private Utils utils;
    /**
     * Screen whose context receives the device text; it is replaced on every configureInteraction.
     */
    private JsonData currentScreen;
    /**
     * Stays null until an interaction supplies an "enteraction" value; a later call with a null
     * interaction keeps the previous value.
     */
    private String currentEnteraction;

    @Override
    public Utils getUtils() {
        return utils;
    }

    public FTDIView(Context context) {
        this(context, null);
    }

    public FTDIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        utils = new Utils(this, context, attrs);

        // Hidden from creation, and again on every configureInteraction.
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is tied to attach and detach, so a view that has left the window is
        // deregistered.
        BaseApplication.obtainModuleManager().registerModule(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        BaseApplication.obtainModuleManager().deregisterModule(this);
    }

    @Override
    public void displayInteractionName(String name) {
        if (!isInEditMode()) {
            return;
        }
        // Only in the layout editor; each call appends another TextView rather than replacing an
        // earlier one.
        TextView textView = new TextView(getContext());
        textView.setText("Interaction: \"" + name + "\"");
        addView(textView);
    }

    @Override
    public void configureInteraction(JsonData screen, JsonData interaction) {
        setVisibility(GONE);

        currentScreen = screen;
        if (interaction != null) {
            currentEnteraction = interaction.obtainStringWithPath("enteraction");
        }
    }

    @Override
    public void configurationChange(JsonData oldConfiguration, JsonData newConfiguration) {

    }

    @Override
    public void message(String message, JsonData data) {
        // Any key other than the one added in messageKeys is ignored.
        if (!message.equals("ftdiMessageReceived")) {
            return;
        }
        if (currentEnteraction == null) {
            Logging.error("No enteraction set.");
            return;
        }
        // A missing "message" field stops here before anything is written to the screen.
        String messageFromDevice = data.obtainStringWithPath("message");
        if (messageFromDevice == null) {
            Logging.error("No rfid set.");
            return;
        }
        // Written before the action is sent, so the action runs with the device message already
        // stored in the screen context.
        currentScreen.writeValue("_local.value", messageFromDevice);

        utils.sendActionMessage(currentEnteraction, true);
    }

    @Override
    public Set<String> messageKeys(Set<String> keys) {
        // Adds to the passed set instead of creating a new one, and returns that same set.
        keys.add("ftdiMessageReceived");
        return keys;
    }
}
