/*
 * Returns trashed parcels to the store inside one database transaction, then re-arms alarms only
 * for those the store accepted. A scheduling failure clears that parcel's stored reminder and sets
 * reminderFailed instead of throwing.
 */
package cn.tortania.app

import android.app.Application
import kotlin.jvm.internal.Ref

fun PocketModel.restoreMany(
    items: List<Parcel>,
    reminderFailed: Ref.BooleanRef,
) {
    val restored = mutableListOf<Parcel>()
    store.writableDatabase.run {
        beginTransaction()
        try {
            items.forEach {
                val now = System.currentTimeMillis()
                // A taken parcel or a past time keeps no reminder; for example, reminderAt equal
                // to now becomes 0.
                val remind = if (it.taken || it.reminderAt <= now) 0L else it.reminderAt
                val storage = Reminders.storageDue(it)
                // Storage deadline within the next 3 hours counts as already notified
                val notified = if (storage > 0L && storage - 10_800_000L <= now) {
                    storage
                } else {
                    it.storageNotified
                }
                // The auto flag survives only when a reminder remains; deletedAt 0 marks this copy
                // live for scheduling.
                val target = it.copy(
                    reminderAt = remind,
                    storageNotified = notified,
                    reminderAuto = remind > 0L && it.reminderAuto,
                    deletedAt = 0L,
                )
                // The store receives the original deletedAt, while the restored list holds the
                // cleared copy.
                if (store.restore(target.copy(deletedAt = it.deletedAt))) {
                    restored += target
                }
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }
    restored.forEach { parcel ->
        Reminders.syncStorage(getApplication<Application>(), parcel)
        if (parcel.reminderAt > 0L) {
            runCatching {
                Reminders.schedule(getApplication<Application>(), parcel.id, parcel.reminderAt, parcel.reminderAuto)
            }.onFailure {
                store.remind(parcel.id, 0L)
                reminderFailed.element = true
            }
        }
    }
}
