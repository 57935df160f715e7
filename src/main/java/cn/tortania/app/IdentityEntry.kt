/*
 * Each constant pairs a web page with an Android package name; IdentityPage lays them out in
 * declaration order, two per row.
 */
package cn.tortania.app

/** 取件身份码入口：官方应用的包名，以及没有应用时在浏览器打开的网页。 */
enum class IdentityEntry(val url: String, val packageName: String) {
    TAOBAO("https://pages-fast.m.taobao.com/wow/z/uniapp/1100333/last-mile-fe/m-end-school-tab/home", "com.taobao.taobao"),
    CAINIAO("https://page.cainiao.com/xiniao-web/xn-h5-earningsTab/#/combined-pickup-code-relink", "com.cainiao.wireless"),
    PINDUODUO("https://m.pinduoduo.net/mdkd/package", "com.xunmeng.pinduoduo"),
}
