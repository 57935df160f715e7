/*
 * Builds a Station from the image at uri through QrImages, using the model's Application context.
 */
package cn.tortania.app

import android.app.Application
import android.net.Uri

internal suspend fun PocketModel.loadStationImage(uri: Uri): Station = QrImages.station(getApplication<Application>(), uri)
