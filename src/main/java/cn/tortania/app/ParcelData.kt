/*
 * Builds a station's pickup search address and tests whether a text is exactly one platform name.
 */
package cn.tortania.app

fun searchUrl(stationId: String): String {
    // Ids outside this set throw IllegalArgumentException before they reach the unescaped query.
    require(stationId.matches(Regex("[A-Za-z0-9_-]{1,80}")))
    return "https://pages-fast.m.taobao.com/wow/z/uniapp/1100731/last-mile-fe/m-end-pickup-platform/package-search?stationCode=$stationId&from=XN&openFrom=searchEnter&x-ssr=true&source=ST_SCAN&x_object_type=miniapp&x_miniapp_id=3000000091151181"
}

fun isCourierPlatform(value: String): Boolean {
    val compact = value.trim().replace(" ", "")
    return Regex("""(?:淘宝|天猫|菜鸟(?:裹裹|驿站)?|拼多多|多多买菜|小红书|丰巢|近邻宝)(?:快递|平台|物流)?""")
        .matches(compact)
}
