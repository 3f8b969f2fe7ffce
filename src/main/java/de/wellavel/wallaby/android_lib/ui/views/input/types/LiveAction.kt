/*
 * Debounces typing into a live action. Each text change restarts a timer, and only when it fires
 * are the handler values and current text written to the screen and the action sent. Only one
 * watcher per instance stays attached: reconfiguring removes the previous one, and onScreenChange
 * removes it for good.
 */
package de.wellavel.wallaby.android_lib.ui.views.input.types

import android.text.Editable
import android.text.TextWatcher

import de.wellavel.wallaby.android_lib.json.JsonData
import de.wellavel.wallaby.android_lib.ui.views.input.IWallabyInput
import de.wellavel.wallaby.android_lib.ui.views.input.WallabyInput
import de.wellavel.wallaby.android_lib.utils.CancelableTimer
import de.wellavel.wallaby.android_lib.utils.Logging

class LiveAction : IWallabyInput {
    /**
     * Shared by all text changes of this instance, so cancelling it drops the pending send.
     */
    var liveTimer = CancelableTimer()
    private var lastTextWatcher: TextWatcher? = null

    override fun configureInteraction(
        inputView: WallabyInput,
        screen: JsonData,
        interaction: JsonData
    ) {
        val liveAction = interaction.obtainStringWithPath(LIVEACTION)
        // Delay in milliseconds, 300 when the setting is missing or empty.
        val textDelay = interaction.obtainNonEmptyNumberWithPath(LIVEACTIONDELAY, 300).toInt()

        if (lastTextWatcher !== null) {
            inputView.removeTextChangedListener(lastTextWatcher)
        }

        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Typing a, b and c less than 300 ms apart cancels two sends, leaving one that
                // sends the full text 300 ms after the last key.
                liveTimer.cancel()
                liveTimer.schedule(Runnable {
                    inputView.utils.writeHandlerValuesToContext(screen)
                    // s.toString() runs when the timer fires, not when the send was scheduled.
                    screen.writeValue("_local.value", s.toString())
                    inputView.utils.sendActionMessage(liveAction)
                    if (Logging.hasDebugLogLevel()) {
                        Logging.debug("Send text value to server: '$s'")
                    }
                }, textDelay.toLong())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }

        lastTextWatcher = textWatcher

        inputView.addTextChangedListener(textWatcher)
    }

    override fun onScreenChange(inputView: WallabyInput) {
        inputView.removeTextChangedListener(lastTextWatcher)
        lastTextWatcher = null
    }

    companion object {
        const val LIVEACTION = "liveaction"
        const val LIVEACTIONDELAY = "lifeactiondelay"
    }
}
