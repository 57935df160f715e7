/*
 * Converts a stored station to a custom-scheme share link and back, carrying only version,
 * platform, code, name and location. link builds the query from the normalized station and
 * immediately runs parse on the result, so a station whose link would be rejected throws when the
 * link is created. parse checks every part strictly before rebuilding the station through
 * ImportParser.
 */
package cn.tortania.app

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/** 驿站分享链接只携带 v/platform/code/name/location，字段、版本和值域均严格白名单校验。 */
object StationShare {
    fun link(station: Station): String {
        val normalized = ImportParser.station(station.url, station.name)
        val fields = linkedMapOf(
            "v" to "1",
            "platform" to if (normalized.isPinduoduo) "pinduoduo" else "taobao",
            "code" to normalized.id.removePrefix("pdd:"),
            "name" to station.name,
            "location" to station.location
        )
        val query = fields.entries.joinToString("&") { (key, value) ->
            "$key=" + URLEncoder.encode(value, "UTF-8").replace("+", "%20")
        }
        return "tortania://station?$query".also(::parse)
    }

    fun parse(raw: String, overrideName: String = ""): Station {
        require(raw.length <= 4_000) { "驿站链接过长" }
        val uri = URI(raw)
        // Anything beyond scheme, host and query, such as user info, a port, a path or a fragment,
        // is rejected; malformed syntax has already thrown from the URI constructor.
        require(uri.scheme == "tortania" && uri.host == "station" && uri.userInfo == null &&
            uri.port == -1 && uri.path.isNullOrEmpty() && uri.rawFragment == null) { "不是支持的驿站分享链接" }
        val params = (uri.rawQuery ?: "").split('&')
            .map { URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        // Checking both the count and the key set rejects missing, extra and duplicated keys,
        // since a duplicate still gives five entries but fewer distinct names.
        require(params.size == 5 && params.map { it.first }.toSet() ==
            setOf("v", "platform", "code", "name", "location")) { "驿站分享信息不完整" }
        val fields = params.toMap()
        require(fields.getValue("v") == "1") { "请更新取件口袋后再添加此驿站" }
        val code = fields.getValue("code")
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(code)) { "驿站编号无效" }
        val name = fields.getValue("name"); val location = fields.getValue("location")
        require(name.length <= 80 && location.length <= 200 &&
            (name + location).none(Char::isISOControl)) { "驿站名称或地点不正确" }
        val base = when (fields.getValue("platform")) {
            "taobao" -> "https://page.cainiao.com/xiniao-web/xn-h5-earningsTab/#/combined-pickup-code-relink?stationCode="
            "pinduoduo" -> "https://mdkd.pinduoduo.com/weixin/package?station_code="
            else -> throw IllegalArgumentException("暂不支持此驿站平台")
        }
        // A non-blank overrideName replaces the shared name, and the location comes from the link
        // rather than from ImportParser.
        return ImportParser.station(base + code, overrideName.ifBlank { name })
            .copy(location = location)
    }
}
