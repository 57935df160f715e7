package cn.tortania.app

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
    /**
     * appUrl opens the same page as webUrl, passed percent-encoded as the h5Url parameter.
     */
    TAOBAO("淘宝", "快递列表", "com.taobao.taobao",
        "taobao://m.taobao.com/tbopen/index.html?h5Url=https%3A%2F%2Fpages-fast.m.taobao.com%2Fwow%2Fz%2Funiapp%2F1100333%2Flast-mile-fe%2Fm-end-school-tab%2Fhome",
        "https://pages-fast.m.taobao.com/wow/z/uniapp/1100333/last-mile-fe/m-end-school-tab/home"),
    PINDUODUO("拼多多", "快递列表", "com.xunmeng.pinduoduo",
        "pinduoduo://com.xunmeng.pinduoduo/mdkd/package", "https://m.pinduoduo.net/mdkd/package"),
    /**
     * JD and XIAOHONGSHU have a null webUrl, so only appUrl can open them.
     */
    JD("京东", "订单列表", "com.jingdong.app.mall",
        "openapp.jdmobile://virtual?params=%7B%22category%22%3A%22jump%22%2C%22des%22%3A%22orderlist%22%7D", null),
    XIAOHONGSHU("小红书", "订单列表", "com.xingin.xhs", "xhsdiscover://rn/lancer-order/order/list", null),
}
