/*
 * Sets the taken flag on several parcels in one database transaction and sets their reminder to 0
 * when taken.
 */
package cn.tortania.app

import android.app.Application

internal fun markManyWork(model: PocketModel, ids: Set<Long>, taken: Boolean) {
    val db = model.store.writableDatabase
    db.beginTransaction()
    try {
        model.store.parcels().filter { it.id in ids }.forEach { parcel ->
            model.store.mark(parcel.id, taken)
            if (taken) model.store.remind(parcel.id, 0)
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    // Reminder scheduling runs only after the transaction ends, and it reads the parcels again so
    // it sees the stored state.
    model.store.parcels().filter { it.id in ids }.forEach {
        if (taken) Reminders.cancelAll(model.getApplication<Application>(), it.id)
        else Reminders.syncStorage(model.getApplication<Application>(), it)
    }
}
