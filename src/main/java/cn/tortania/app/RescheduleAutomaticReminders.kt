/*
 * Recomputes automatic reminder times under the given quiet hours and keeps each alarm and stored
 * time in step.
 */
package cn.tortania.app

import android.app.Application
import kotlin.math.max

// Reschedules every pending automatic reminder so it respects the new quiet hours.
internal fun rescheduleAutomaticReminders(model: PocketModel, hours: QuietHours) {
    // Skips taken parcels and zero reminder times, and a time already past is first raised to one
    // second ahead.
    model.store.parcels()
        .filter { !it.taken && it.reminderAuto && it.reminderAt > 0L }
        .forEach { parcel ->
            val next = automaticReminderAt(
                max(parcel.reminderAt, System.currentTimeMillis() + 1000),
                quiet = hours
            )
            Reminders.schedule(model.getApplication<Application>(), parcel.id, next, automatic = true)
            model.store.remind(parcel.id, next, automatic = true)
        }
}
