/*
 * Deletes a station, then passes its photo to StationPhotos.deleteUnused for cleanup.
 */
package cn.tortania.app

import android.app.Application

internal fun deleteStationWork(model: PocketModel, station: Station) {
    model.store.deleteStation(station.id)
    StationPhotos.deleteUnused(model.getApplication<Application>(), listOf(station.photo))
}
