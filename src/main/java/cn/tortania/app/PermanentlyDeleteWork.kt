/*
 * Permanently deletes parcels by id, then has the model clean up photos.
 */
package cn.tortania.app

internal fun permanentlyDeleteWork(model: PocketModel, ids: Set<Long>) {
    model.store.permanentlyDelete(ids)
    model.cleanupPhotos()
}
