/*
 * Saves a station and deletes the file of its previous photo if the new save names a different
 * photo.
 */
package cn.tortania.app

import android.app.Application

internal suspend fun PocketModel.saveStationAndDeletePhoto(station: Station) {
    // The old photo must be read before the save, because afterwards the store holds the new one.
    val old = store.stations().firstOrNull { it.id == station.id }?.photo.orEmpty()
    store.save(station)
    if (old.isNotBlank() && old != station.photo) StationPhotos.file(getApplication<Application>(), old)?.delete()
}
