/*
 * Arms and cancels the two per-parcel alarms that ReminderReceiver handles. One is a pickup
 * reminder at a chosen or automatically adjusted time. The other is a free-storage warning three
 * hours before a locker parcel's free time ends. Each alarm's PendingIntent differs only in its
 * data URI, so scheduling again replaces the earlier alarm and cancelling needs just the id.
 * syncStorage derives the storage alarm entirely from the parcel, so restore and the receiver can
 * call it repeatedly.
 */
package cn.tortania.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.math.max

// 本地提醒调度：用 AlarmManager 排定取件提醒和免费存放到期提醒。

object Reminders {
    /**
     * Reads the quiet-hours settings with defaults enabled, 0 and 360, and clamps the values to
     * 0..1439 before automaticReminderAt uses them.
     */
    internal fun quietHours(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).let {
        QuietHours(
            it.getBoolean("quiet_enabled", true),
            it.getInt("quiet_start", 0).coerceIn(0, 1439),
            it.getInt("quiet_end", 360).coerceIn(0, 1439)
        )
    }

    /**
     * The request code is always 0. The reminder/storage host and the id in the URI keep alarms
     * apart, and the receiver parses them back.
     */
    private fun pending(context: Context, id: Long, storage: Boolean = false): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(
                context,
                ReminderReceiver::class.java
            ).setData(Uri.parse("tortania://${if (storage) "storage" else "reminder"}/$id")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun schedule(context: Context, id: Long, at: Long, automatic: Boolean = false) {
        // 提醒时间至少在一秒之后。
        val base = max(at, System.currentTimeMillis() + 1_000)
        // Only automatic reminders are shifted by quiet hours, and only after the one-second floor
        // is applied.
        val triggerAt = if (automatic) automaticReminderAt(base, quiet = quietHours(context)) else base
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending(context, id))
    }

    fun cancel(context: Context, id: Long) {
        // 取消闹钟并移除已显示的提醒通知。
        context.getSystemService(AlarmManager::class.java).cancel(pending(context, id))
        context.getSystemService(NotificationManager::class.java).cancel(id.toInt())
    }

    // 重新排定未取件的提醒，并同步每个包裹的免费存放提醒。
    fun restore(context: Context, parcels: List<Parcel>) {
        parcels.filter { !it.taken && it.reminderAt > 0 }.forEach {
            schedule(context, it.id, it.reminderAt, it.reminderAuto)
        }
        parcels.forEach { syncStorage(context, it) }
    }

    /**
     * Only untaken locker parcels that are not being sent and have free hours get a deadline; 0
     * means none. Example: created at T with freeHours 48 gives T + 172,800,000.
     */
    internal fun storageDue(parcel: Parcel) =
        if (parcel.locker && parcel.mode != "send" && parcel.freeHours > 0 && !parcel.taken)
            parcel.created + parcel.freeHours * 3_600_000L else 0L

    // 到期前三小时提醒；已经通知过的到期时间不再提醒。
    internal fun storageAt(parcel: Parcel, now: Long = System.currentTimeMillis()) =
        storageDue(parcel).takeIf { it > now && parcel.storageNotified != it }
            ?.let { max(now + 1_000, it - 10_800_000L) } ?: 0L

    // 先撤销旧闹钟，再按当前状态重新排定。
    fun syncStorage(context: Context, parcel: Parcel) {
        val manager = context.getSystemService(AlarmManager::class.java)
        val operation = pending(context, parcel.id, storage = true)
        manager.cancel(operation)
        // A shown storage notification is kept only while it belongs to the current deadline; a
        // changed or vanished deadline removes it.
        if (storageDue(parcel) == 0L || parcel.storageNotified != storageDue(parcel)) {
            context.getSystemService(NotificationManager::class.java).cancel("storage", parcel.id.toInt())
        }
        val at = storageAt(parcel)
        // Example: with the deadline 2 hours away, due minus three hours is already past, so the
        // alarm fires 1 second from now.
        if (at > 0) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
    }

    /**
     * Removes both alarms and both notifications of a parcel.
     */
    fun cancelAll(context: Context, id: Long) {
        cancel(context, id)
        context.getSystemService(AlarmManager::class.java).cancel(pending(context, id, storage = true))
        context.getSystemService(NotificationManager::class.java).cancel("storage", id.toInt())
    }
}
