/*
 * Text field that configures itself from an interaction's JSON, mirrors its value into the screen
 * data and hands text handling to one behavior chosen per configuration. configureInteraction sets
 * the text, hint and screen value, detaches the previous behavior, then attaches a LiveAction,
 * EnterAction or SubmitAction. When focus is requested, the view registers as a message module and
 * waits for "layoutIsShown". On that message it deregisters and asks for the keyboard.
 * focusRequested makes this focus request one-shot until onScreenChange clears it.
 */
package de.wellavel.wallaby.android_lib.ui.views.input

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import de.wellavel.wallaby.android_lib.core.BaseApplication
import de.wellavel.wallaby.android_lib.core.IMessageModule
import de.wellavel.wallaby.android_lib.json.JsonData
import de.wellavel.wallaby.android_lib.ui.views.input.types.EnterAction
import de.wellavel.wallaby.android_lib.ui.views.input.types.LiveAction
import de.wellavel.wallaby.android_lib.ui.views.input.types.SubmitAction
import de.wellavel.wallaby.android_lib.utils.ICachedView
import de.wellavel.wallaby.android_lib.utils.IWallabyView

class WallabyInput : AppCompatEditText, IWallabyView, IMessageModule, ICachedView {

    /**
     * Set once the layoutIsShown message is handled; while true, further configurations do not
     * register for focus again.
     */
    private var focusRequested: Boolean = false
    private lateinit var utils: IWallabyView.Utils
    override fun getUtils(): IWallabyView.Utils = utils
    /**
     * Current behavior; null until the first configureInteraction.
     */
    private var inputType: IWallabyInput? = null

    constructor(context: Context) : super(context) {
        utils = IWallabyView.Utils(this, context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        utils = IWallabyView.Utils(this, context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        utils = IWallabyView.Utils(this, context, attrs)
    }

    override fun configurationChange(
        screen: JsonData?,
        interaction: JsonData?
    ) {
    }

    override fun displayInteractionName(interactionName: String?) {
        // Only in the layout editor preview, where it labels the field with its interaction name.
        if (isInEditMode) {
            setText("Interaction: \"$interactionName\"")
        }
    }

    override fun onScreenChanged() {
    }

    override fun configureInteraction(screen: JsonData, interaction: JsonData) {
        // A string value wins; otherwise a number is shown as text, e.g. 5 becomes "5", and a
        // missing value becomes an empty string.
        var value = interaction.obtainStringWithPath(VALUE)
        if (value == null) {
            val valueNumber = interaction.obtainNumberWithPath(VALUE)
            value = if (valueNumber == null) "" else "$valueNumber"
        }

        val caption = interaction.obtainStringWithPath(CAPTION)
        if (caption != null) {
            hint = caption
        }

        // A missing or empty focus setting counts as false.
        val focus = interaction.obtainNonEmptyBooleanWithPath(FOCUS, false)

        val enterAction = interaction.obtainStringWithPath(EnterAction.ENTERACTION)
        val liveAction = interaction.obtainStringWithPath(LiveAction.LIVEACTION)

        val key = interaction.obtainStringWithPath(SubmitAction.KEY)

        // Registering makes the view receive layoutIsShown, which shows the keyboard once the
        // layout is on screen.
        if (!focusRequested && focus) {
            BaseApplication.obtainModuleManager().registerModule(this)
        }

        if (key != null) {
            // Seeds the screen data with the initial value before any behavior starts writing to
            // it.
            screen.writeValue(key, value)
        }

        // The current behavior is detached before setText, so replacing the text does not fire a
        // live action, and before the new one is attached. The text is left alone when unchanged,
        // which keeps the cursor and avoids another text change.
        val oldText = text
        inputType?.onScreenChange(this)
        if (oldText.toString() != value) {
            setText(value)
        }

        // Live action takes precedence over enter action; with neither set, text changes are
        // written straight to the key.
        val newInputType: IWallabyInput = when {
            liveAction != null -> LiveAction()
            enterAction != null -> EnterAction()
            else -> SubmitAction()
        }

        // Stored before configuring so the next configuration or screen change detaches this
        // behavior.
        inputType = newInputType
        newInputType.configureInteraction(this, screen, interaction)
    }

    override fun onScreenWillShow() {
    }

    override fun onScreenShow() {
    }

    override fun messageKeys(messageKeys: MutableSet<String>?): MutableSet<String> {
        // A null set fails the non-null assertion below, so callers must pass one.
        messageKeys?.add("layoutIsShown")
        return messageKeys!!
    }

    override fun message(name: String?, payload: JsonData?) {
        if (name == "layoutIsShown") {
            // Deregistering right away keeps the keyboard request to one per registration.
            BaseApplication.obtainModuleManager().deregisterModule(this)
            focusRequested = true
            BaseApplication.runOnUIThread(Runnable {
                requestShowKeyboard()

                // Puts the cursor after the last character, e.g. index 3 for "abc".
                setSelection(text.toString().length)
            })
        }
    }

    override fun onScreenChange() {
        // Clears the one-shot flag so the next configuration may request focus again, and detaches
        // the current behavior.
        focusRequested = false
        inputType?.onScreenChange(this)
    }

    override fun onScreenDestroyed() {
    }

    private fun requestShowKeyboard() {
        val data = JsonData()
        // Receivers of keyboardShow find the view to focus under focusView.
        data.writeCustomObject(FOCUS_VIEW, this)
        BaseApplication.obtainModuleManager().sendMessage("keyboardShow", data)
    }

    companion object {
        const val FOCUS = "focus"
        const val CAPTION = "caption"
        const val VALUE = "value"
        const val FOCUS_VIEW = "focusView"
    }
}
