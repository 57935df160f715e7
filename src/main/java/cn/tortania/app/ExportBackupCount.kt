/*
 * Exports a backup to the Uri and returns LocalBackup's two counts.
 */
package cn.tortania.app

import android.app.Application
import android.net.Uri

internal fun exportBackupCount(
    model: PocketModel,
    uri: Uri
): Pair<Int, Int> =
    LocalBackup.export(model.getApplication<Application>(), model.store, uri)
