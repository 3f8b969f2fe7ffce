/*
 * Keeps the screen data in step with the field by writing the full text under the interaction's
 * key after every text change. No action message is sent.
 */
package de.wellavel.wallaby.android_lib.ui.views.input.types

import android.text.Editable
import android.text.TextWatcher

import de.wellavel.wallaby.android_lib.json.JsonData
import de.wellavel.wallaby.android_lib.ui.views.input.IWallabyInput
import de.wellavel.wallaby.android_lib.ui.views.input.WallabyInput

class SubmitAction : IWallabyInput {

    override fun configureInteraction(
        inputView: WallabyInput,
        screen: JsonData,
        interaction: JsonData
    ) {
        val key = interaction.obtainStringWithPath(KEY)

        inputView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit writes the whole text, e.g. typing "ab" writes "a" and then "ab".
                screen.writeValue(key, "$s")
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Nothing is detached here, so the watcher added above stays on the view.
     */
    override fun onScreenChange(inputView: WallabyInput) {
    }

    companion object {
        const val KEY = "key"
    }
}
