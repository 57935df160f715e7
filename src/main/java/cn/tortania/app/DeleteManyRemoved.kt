/*
 * Deletes the given parcels, cancels their reminders and returns their trash entries.
 */
package cn.tortania.app

import android.app.Application

internal fun deleteManyRemoved(
    model: PocketModel,
    ids: Set<Long>
): List<Parcel> {
    // Unknown ids drop out here, so they are never deleted or returned.
    val parcels = model.store.parcels().filter { ids.contains(it.id) }
    model.store.deleteMany(parcels.map { it.id }.toSet())
    parcels.forEach { Reminders.cancelAll(model.getApplication<Application>(), it.id) }
    val parcelIds = parcels.map { it.id }.toSet()
    return model.store.trash().filter { parcelIds.contains(it.id) }
}
