/*
 * Predicate that returns true only for values that are DialogWindowProvider instances, and false
 * for null.
 */
package cn.tortania.app

import androidx.compose.ui.window.DialogWindowProvider

private object DialogWindowProviderFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?) = value is DialogWindowProvider
}
