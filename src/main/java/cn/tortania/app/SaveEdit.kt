/*
 * Saves the edit, then passes the parcel re-read from the store to Reminders.syncStorage.
 */
package cn.tortania.app

import android.app.Application

internal fun saveEdit(
    model: PocketModel,
    parcel: Parcel,
    draft: Draft,
    note: String
) {
    model.store.edit(parcel.id, draft, note)
    Reminders.syncStorage(
        model.getApplication<Application>(),
        model.store.parcels().first { it.id == parcel.id }
    )
}
