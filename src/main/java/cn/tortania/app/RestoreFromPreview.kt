/*
 * Restores a prepared local backup into the store and returns LocalBackup.restore's result.
 */
package cn.tortania.app

import android.app.Application

fun PocketModel.restoreFromPreview(preview: LocalBackup.Prepared): Boolean =
    LocalBackup.restore(getApplication<Application>(), store, preview)
