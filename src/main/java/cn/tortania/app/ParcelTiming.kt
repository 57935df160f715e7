/*
 * Computes reminder hints from a parcel's creation time. One gives the free storage hours left,
 * and the other says whether now is inside a pickup window read from free text or up to three
 * hours before it.
 */
package cn.tortania.app

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

fun storageReference(created: Long, freeHours: Int, now: Long): StorageReference {
    val remaining = created + freeHours * 3_600_000L - now
    return when {
        remaining <= 0 -> StorageReference("免费存放参考时间已过", TimeEmphasis.ELAPSED)
        // Hours round up: created 0, freeHours 24 and now 22.5 h leave 1.5 h, which shows as 2
        // hours with SOON.
        remaining <= 3 * 3_600_000L -> StorageReference(
            "免费存放参考 · 剩余 ${(remaining + 3_599_999) / 3_600_000} 小时", TimeEmphasis.SOON)
        else -> StorageReference(
            "免费存放参考 · 剩余 ${(remaining + 3_599_999) / 3_600_000} 小时", TimeEmphasis.NORMAL)
    }
}

fun pickupSoon(window: String, created: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean {
    val anchor = Instant.ofEpochMilli(created).atZone(zone).toLocalDate()
    // Finds a day word, or a month and day with an optional year, then an optional weekday and
    // start and end times, as in 明天 18:00-20:00.
    val match = Regex("""(?<!\d)(今天|明天|后天|(?:(20\d{2})[-/.年])?(\d{1,2})[-/.月](\d{1,2})日?)(?:[（(]?周[一二三四五六日天][)）]?)?\s*(\d{1,2})[:：](\d{2})\s*[-–—至~～]\s*(\d{1,2})[:：](\d{2})(?!\d)""")
        .find(window) ?: return false
    // Invalid dates such as 2-30 make LocalDate.of throw, which ends in false.
    val day = runCatching {
        when (match.groupValues[1]) {
            "今天" -> anchor
            "明天" -> anchor.plusDays(1)
            "后天" -> anchor.plusDays(2)
            else -> {
                val year = match.groupValues[2].toIntOrNull() ?: anchor.year
                LocalDate.of(year, match.groupValues[3].toInt(), match.groupValues[4].toInt())
            }
        }
    }.getOrNull() ?: return false
    return runCatching {
        val start = LocalTime.of(match.groupValues[5].toInt(), match.groupValues[6].toInt())
        val end = LocalTime.of(match.groupValues[7].toInt(), match.groupValues[8].toInt())
        if (start == end) return@runCatching false
        val begin = day.atTime(start).atZone(zone).toInstant().toEpochMilli()
        // A window ending before it starts runs past midnight.
        val stop = (if (end < start) day.plusDays(1) else day).atTime(end).atZone(zone).toInstant().toEpochMilli()
        // With 18:00-20:00 this is true from 15:00 up to, but not including, 20:00.
        !(now < begin - 3 * 3_600_000L || now >= stop)
    }.getOrDefault(false)
}
