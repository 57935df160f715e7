/*
 * Validates quiet hours, saves them to preferences and the model, reschedules automatic reminders
 * on the IO dispatcher, then reloads.
 */
package cn.tortania.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeQuietHoursWork(model: PocketModel, hours: QuietHours) {
    // Minutes of the day run 0..1439, and equal start and end is rejected, so a failed check
    // throws IllegalArgumentException before anything is saved.
    require(
        hours.startMinute in 0..1439 &&
            hours.endMinute in 0..1439 &&
            hours.startMinute != hours.endMinute
    ) { "请选择不同的开始和结束时间" }
    model.preferences.edit()
        .putBoolean("quiet_enabled", hours.enabled)
        .putInt("quiet_start", hours.startMinute)
        .putInt("quiet_end", hours.endMinute)
        .apply()
    model.quietHours = hours
    withContext(Dispatchers.IO) { rescheduleAutomaticReminders(model, hours) }
    model.reload()
}
