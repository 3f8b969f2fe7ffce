/*
 * Contract for input behaviors that a WallabyInput attaches when configured and detaches on screen
 * changes.
 */
package de.wellavel.wallaby.android_lib.ui.views.input

import de.wellavel.wallaby.android_lib.json.JsonData

interface IWallabyInput {
    fun configureInteraction(inputView: WallabyInput, screen: JsonData, interaction: JsonData)

    fun onScreenChange(inputView: WallabyInput)
}
