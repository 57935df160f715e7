/*
 * Cancels a parcel's reminder and stores zero as its reminder time.
 */
package cn.tortania.app

import android.app.Application

internal fun cancelReminderWork(model: PocketModel, parcel: Parcel) {
    Reminders.cancel(model.getApplication<Application>(), parcel.id)
    model.store.remind(parcel.id, 0L)
}
