/*
 * Turns free text from a courier page into a pickup method key, a time window and a product name,
 * using regexes. Method and window are read from a copy with spaces, tabs and carriage returns
 * stripped, while product is read from the original text. A method is taken from a labelled field
 * first and otherwise from keyword groups across the whole text; in both paths, more than one
 * match gives an empty string. shippingMethods maps the three method keys to their display labels.
 */
package cn.tortania.app

/** 从快递页面文本里提取预约寄件信息。 */
data class ShippingInfo(val method: String, val window: String, val product: String) {
    companion object {
        fun parse(text: String): ShippingInfo {
            val flat = text.replace(Regex("[ \\t\\r]+"), "")
            // The captured value after a method label is classified by parseMethod; an empty
            // result falls through to the whole-text scan below.
            val method = Regex("(?:寄件方式|退货方式|已选择|当前方式)[:：]?([^\\n，。]{2,16})")
                .find(flat)?.groupValues?.get(1)?.parseMethod()
                .orEmpty()
                .ifBlank {
                    // Keeps a key only if exactly one group appears anywhere; text containing both
                    // 上门取件 and 驿站寄件 matches two groups and yields an empty method.
                    listOf("home", "store", "locker").filter {
                        when (it) {
                            "home" -> flat.contains(Regex("上门取件|上门时间|待快递员取件|预约取件|快递员.{0,10}上门"))
                            "store" -> flat.contains(Regex("服务[点店]自寄|到店寄|网点自寄|自行寄回|自行寄件|自行寄出|驿站寄件"))
                            else -> flat.contains(Regex("快递柜寄|柜机寄|投柜寄|自行投柜|丰巢寄|寄件柜"))
                        }
                    }.singleOrNull().orEmpty()
                }
            // A labelled value is kept only if it looks like a time. Otherwise a bare date plus a
            // time range such as 明天14:00-16:00 is searched for, or an empty string is used.
            val window = Regex("(?:上门时间|预约时间|取件时间|预计上门)[:：]?\\s*([^\\n，,。；;]{2,60})")
                .find(flat)?.groupValues?.get(1)
                ?.takeIf { it.contains(Regex("今天|明天|后天|[0-9]{1,2}[:：点月日/.-]|上午|下午|晚上|中午")) }
                ?: Regex(
                    "(?:今天|明天|后天|\\d{1,2}月\\d{1,2}日|(?:20\\d{2}[-/.])?\\d{1,2}[-/.]\\d{1,2})" +
                            "(?:[（(]?周[一二三四五六日天][)）]?)?\\s*\\d{1,2}[:：]\\d{2}\\s*[-–—至~～]\\s*\\d{1,2}[:：]\\d{2}"
                ).find(flat)?.value.orEmpty()
            // Reads the original text so that spaces inside product names survive; unlike the
            // other labels, a colon is required here.
            val product = Regex("(?:商品名称|商品信息|退货商品|寄件商品)[:：]\\s*([^\\n]{2,120})")
                .find(text)?.groupValues?.get(1).orEmpty()
            return ShippingInfo(method, window.take(80), product.trim().take(120))
        }

        /**
         * Returns a key only when exactly one category matches, so a value naming both 快递柜 and
         * 上门取件 gives an empty string.
         */
        private fun String.parseMethod(): String = listOf(
            "locker".takeIf { contains(Regex("快递柜|柜机寄|投柜寄|自行投柜|丰巢|寄件柜")) },
            "store".takeIf {
                contains(Regex("服务[点店]|到店寄|网点自寄|自行寄回|自行寄件|自行寄出|驿站寄件"))
            },
            "home".takeIf {
                contains(Regex("上门取件|上门时间|待快递员取件|预约取件|快递员.{0,10}上门"))
            },
        ).filterNotNull().singleOrNull().orEmpty()
    }
}

val shippingMethods = linkedMapOf(
    "home" to "上门取件",
    "store" to "服务点自寄",
    "locker" to "快递柜寄件",
)
