package cn.tortania.app

import android.content.Context

/**
 * Routes any message from openOfficial into model.message; station is passed through unchanged,
 * even when null.
 */
private class OpenOfficialAction(private val context: Context, private val station: Station?, private val model: PocketModel) : () -> Unit {
    override fun invoke() {
        openOfficial(context, station) { message: String -> model.message = message }
    }
}
