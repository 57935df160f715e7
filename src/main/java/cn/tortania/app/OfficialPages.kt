/*
 * Builds view intents that open a parcel station, or a package search page, in the Pinduoduo or
 * Taobao app, and launches them with a browser fallback. Both builders first resolve the station
 * through ImportParser.station and use its isPinduoduo flag to choose the URI and target package.
 * openOfficialPage takes either intent; if no app handles it, it turns pinduoduo URIs into web
 * addresses and retries in a browser, passing user-facing error text to onError.
 */
package cn.tortania.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

fun officialStationIntent(station: Station): Intent {
    val resolved = ImportParser.station(station.url, station.name)
    val uri = if (resolved.isPinduoduo) {
        // The station code is the resolved id without its "pdd:" prefix, so id "pdd:123" gives
        // station_code=123.
        Uri.parse("pinduoduo://com.xunmeng.pinduoduo/mdkd/package?station_code=${resolved.id.removePrefix("pdd:")}")
    } else {
        Uri.parse(resolved.url)
    }
    // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
    // absent, which triggers the browser fallback.
    return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(if (resolved.isPinduoduo) "com.xunmeng.pinduoduo" else "com.taobao.taobao")
}
fun officialSearchIntent(station: Station): Intent {
    val resolved = ImportParser.station(station.url, station.name)
    val uri = if (resolved.isPinduoduo) Uri.parse("pinduoduo://com.xunmeng.pinduoduo/mdkd/package") else Uri.parse(searchUrl(resolved.id))
    return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(if (resolved.isPinduoduo) "com.xunmeng.pinduoduo" else "com.taobao.taobao")
}
fun openOfficialPage(context: Context, intent: Intent, onError: (String) -> Unit) {
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        try {
            // Without the official app, fall back to the web page in a browser
            val web = intent.data?.takeIf { it.scheme == "pinduoduo" }?.let {
                // A station_code gives that station's web page, otherwise a generic one; other
                // schemes keep the original data string.
                it.getQueryParameter("station_code")?.let { id -> "https://mdkd.pinduoduo.com/weixin/package?station_code=$id" } ?: "https://m.pinduoduo.net/mdkd/package"
            } ?: intent.dataString
            // The copy drops the package so any app can match, and the selector limits resolution
            // to browser apps.
            val browser = Intent(intent).setPackage(null).setData(Uri.parse(web))
            browser.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            context.startActivity(browser)
        } catch (_: Exception) { onError("没有可用的官方应用或浏览器") }
    } catch (_: Exception) { onError("页面打开失败，请稍后重试") }
}
