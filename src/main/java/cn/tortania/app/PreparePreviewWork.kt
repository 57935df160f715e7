/*
 * Hands the URI and application context to LocalBackup.prepare and returns its result.
 */
package cn.tortania.app

import android.app.Application
import android.net.Uri

internal fun preparePreviewWork(model: PocketModel, uri: Uri): LocalBackup.Prepared =
    LocalBackup.prepare(model.getApplication<Application>(), uri)
