package cn.tortania.app

import android.app.Application
import kotlin.jvm.internal.Ref

fun PocketModel.addDraftsAndCount(
    stationId: String,
    snapshot: List<Draft>,
    note: String,
    hours: Int,
    reminderFailed: Ref.BooleanRef,
): Pair<Int, Int> {
    // Ids from before the add, used to tell newly added parcels apart.
    val existing = store.parcels().mapTo(mutableSetOf()) { it.id }
    val stored = mutableSetOf<Long>()
    val result = store.add(stationId, snapshot, note, stored)
    // New and merged parcels get their storage-expiry reminder, as edits and restores do.
    store.parcels().filter { it.id !in existing || it.id in stored }.forEach {
        runCatching { Reminders.syncStorage(getApplication<Application>(), it) }.onFailure { reminderFailed.element = true }
    }
    // Automatic reminders only for newly added parcels
    if (hours > 0) store.parcels().asSequence()
        .filter { it.id !in existing }
        .forEach {
            // Example: hours = 24 gives created + 86_400_000 ms, then adjusted for quiet hours.
            val remind = automaticReminderAt(it.created + hours * 3_600_000L, quiet = quietHours)
            runCatching {
                Reminders.schedule(getApplication<Application>(), it.id, remind, true)
                // Stored only after scheduling succeeds, so a failure leaves no reminder recorded.
                store.remind(it.id, remind, true)
            }.onFailure {
                reminderFailed.element = true
            }
        }
    // Second value: how many stored ids already existed before the add
    return result to stored.count { it in existing }
}
