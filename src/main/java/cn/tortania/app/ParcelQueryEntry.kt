/*
 * Describes shopping apps whose parcel or order list can be opened, and opens one. It tries the
 * app link first, then a browser, and reports each failure through onError as a message instead of
 * throwing.
 */
package cn.tortania.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 购物平台的包裹或订单列表入口。
 */
enum class ParcelQueryEntry(
    val label: String,
    val destination: String,
    val packageName: String,
    val appUrl: String,
    val webUrl: String?,
) {
    TAOBAO("淘宝", "快递列表", "com.taobao.taobao",
        "taobao://m.taobao.com/tbopen/index.html?h5Url=https%3A%2F%2Fpages-fast.m.taobao.com%2Fwow%2Fz%2Funiapp%2F1100333%2Flast-mile-fe%2Fm-end-school-tab%2Fhome",
        "https://pages-fast.m.taobao.com/wow/z/uniapp/1100333/last-mile-fe/m-end-school-tab/home"),
    PINDUODUO("拼多多", "快递列表", "com.xunmeng.pinduoduo",
        "pinduoduo://com.xunmeng.pinduoduo/mdkd/package", "https://m.pinduoduo.net/mdkd/package"),
    /**
     * A null webUrl means there is no browser fallback, so without the app only the install
     * message is shown.
     */
    JD("京东", "订单列表", "com.jingdong.app.mall",
        "openapp.jdmobile://virtual?params=%7B%22category%22%3A%22jump%22%2C%22des%22%3A%22orderlist%22%7D", null),
    XIAOHONGSHU("小红书", "订单列表", "com.xingin.xhs", "xhsdiscover://rn/lancer-order/order/list", null),
}

/**
 * Opens the entry's page in its own app. Without the app, its web page opens in a browser; an
 * entry without a web page reports that its app is needed.
 */
internal fun openParcelQuery(context: Context, entry: ParcelQueryEntry, onError: (String) -> Unit) {
    try {
        // setPackage keeps the link inside the entry's app, so a missing app raises
        // ActivityNotFoundException instead of opening another handler.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(entry.appUrl)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(entry.packageName)
        )
    } catch (_: ActivityNotFoundException) {
        val web = entry.webUrl ?: return onError("请先安装${entry.label}，再查看${entry.destination}")
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(web)).addCategory(Intent.CATEGORY_BROWSABLE).apply {
                // The selector resolves the web address against browser apps only.
                selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            })
        } catch (_: Exception) {
            onError("没有可用的官方应用或浏览器")
        }
    } catch (_: Exception) {
        onError("页面打开失败，请稍后重试")
    }
}
