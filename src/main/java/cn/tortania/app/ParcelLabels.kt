package cn.tortania.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Labels of the pickup modes, keyed by the mode stored with each parcel; linkedMapOf keeps this
 * display order.
 */
val modes = linkedMapOf(
    "code" to "取件码",
    "light" to "亮灯码",
    "self" to "自行找件",
    "send" to "寄件",
)

/** Month, day and time in the device's zone, e.g. "12-25 17:00". */
internal fun date(value: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(value))
