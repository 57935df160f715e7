package cn.tortania.app

import android.content.Context

/**
 * Routes any message from openOfficial into model.message; station is passed through unchanged,
 * even when null.
 */
internal class OpenOfficialAction(private val context: Context, private val station: Station?, private val model: PocketModel) : () -> Unit {
    override fun invoke() {
        openOfficial(context, station) { message: String -> model.message = message }
    }
}

/** Opens the station's official pickup page, in a browser when its app is missing. */
internal fun openOfficial(context: Context, station: Station?, onError: (String) -> Unit) {
    if (station == null) return onError("驿站已删除，请重新添加")
    openOfficialPage(context, officialStationIntent(station), onError)
}
