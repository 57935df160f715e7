/*
 * Callback that opens a menu by writing true to its state.
 */
package cn.tortania.app

import androidx.compose.runtime.MutableState

private class MenuOpenAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        menu.value = true
    }
}
