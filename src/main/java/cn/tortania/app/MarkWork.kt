/*
 * Toggles one parcel's taken flag. Marking it taken zeroes and cancels its reminders, and
 * unmarking resyncs them.
 */
package cn.tortania.app

import android.app.Application

internal fun markWork(model: PocketModel, parcel: Parcel) {
    model.store.mark(parcel.id, !parcel.taken)
    if (!parcel.taken) {
        model.store.remind(parcel.id, 0)
        Reminders.cancelAll(model.getApplication<Application>(), parcel.id)
    } else {
        // The copy reflects the new untaken state.
        Reminders.syncStorage(model.getApplication<Application>(), parcel.copy(taken = false))
    }
}
