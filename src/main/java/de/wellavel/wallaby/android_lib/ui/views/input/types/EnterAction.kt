/*
 * Sends an enter action and stores the field's text when the user leaves the field or presses
 * certain keys. configureInteraction installs a focus listener and a key listener on the view.
 * Both call writeEnterAction with the action name and key, which are read once at setup.
 * writeEnterAction writes the text to _local.value before sending the action message, then stores
 * the text under the key.
 */
package de.wellavel.wallaby.android_lib.ui.views.input.types

import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import de.wellavel.wallaby.android_lib.json.JsonData
import de.wellavel.wallaby.android_lib.ui.views.input.IWallabyInput
import de.wellavel.wallaby.android_lib.ui.views.input.WallabyInput
import de.wellavel.wallaby.android_lib.utils.IWallabyView
import de.wellavel.wallaby.android_lib.utils.Logging

class EnterAction : IWallabyInput {

    override fun configureInteraction(
        inputView: WallabyInput,
        screen: JsonData,
        interaction: JsonData
    ) {
        val enterAction = interaction.obtainStringWithPath(ENTERACTION)
        val key = interaction.obtainStringWithPath(KEY)

        inputView.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Losing focus commits the text in the same way as pressing enter.
                if (!hasFocus) {
                    writeEnterAction(inputView.utils, enterAction, key, v, screen, interaction)
                }
            }
        }

        inputView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("$event")
                }

                // Back, enter, or key action 3
                if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ENTER || event.action == 3) {
                    writeEnterAction(inputView.utils, enterAction, key, v, screen, interaction)
                }

                // Returning false leaves the event unconsumed, so the EditText still handles it;
                // both the down and the up event of a key reach this listener unfiltered.
                return false
            }

        })
    }

    private fun writeEnterAction(
        utils: IWallabyView.Utils,
        enterAction: String?,
        key: String?,
        v: View,
        screen: JsonData,
        interaction: JsonData
    ) {
        // Listeners pass the view they were set on; a view that is not a TextView only logs an
        // error and nothing is written.
        val textView = v as? TextView
        if (textView == null) {
            Logging.error("View is not TextView.")
            return
        }

        val value = textView.text?.toString() ?: ""
        if (enterAction != null) {
            // Written before the message is sent, so the action can read the current text from
            // _local.value.
            screen.writeValue("_local.value", value)
            utils.sendActionMessage(enterAction)
        }
        // The key is stored even without an enter action; an empty or missing key is only logged.
        if (key != null && key.isNotEmpty()) {
            screen.writeValue(key, value)
        } else {
            Logging.error("No input key set.")
        }
    }

    override fun onScreenChange(inputView: WallabyInput) {
    }

    companion object {
        const val ENTERACTION = "enteraction"
        const val KEY = "key"
    }
}
