package cn.tortania.app

import android.app.Application

fun PocketModel.purgeTrashAndPhotos(restore: Boolean) {
    // Photos of trashed parcels older than 30 days
    val expiredPhotos = store.trash()
        .filter { it.deletedAt <= System.currentTimeMillis() - ParcelStore.TRASH_RETENTION }
        .mapTo(mutableSetOf()) { it.productPhoto }
    // Collect the photo names before purging, because the expired trash rows are gone afterwards.
    store.purgeExpired()
    if (restore) {
        cleanupPhotos()
    } else {
        // Keep photos still referenced by any remaining parcel
        val referencedPhotos = store.parcels(true).mapTo(mutableSetOf()) { it.productPhoto }
        expiredPhotos
            .subtract(referencedPhotos)
            .forEach { ProductPhotos.file(getApplication<Application>(), it)?.delete() }
    }
}
