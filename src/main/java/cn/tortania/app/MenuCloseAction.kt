/*
 * Callback that closes a menu by writing false to its state.
 */
package cn.tortania.app

import androidx.compose.runtime.MutableState

private class MenuCloseAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        menu.value = false
    }
}
