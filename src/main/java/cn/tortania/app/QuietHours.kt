/*
 * Immutable value holding an enabled flag plus start and end minute values.
 */
package cn.tortania.app

data class QuietHours(
    val enabled: Boolean = true,
    val startMinute: Int = 0,
    val endMinute: Int = 360
)
