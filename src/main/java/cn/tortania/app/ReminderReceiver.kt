/*
 * Handles the alarms set by Reminders, and the boot broadcast, on a background thread. A boot
 * re-arms every reminder from ParcelStore. Otherwise the parcel id and the alarm kind come from
 * the intent's URI, and an alarm that fired early is re-armed instead of notifying. When the alarm
 * is due and notifications are allowed, a notification is posted and the stored state is updated
 * so the same reminder is not shown twice.
 */
package cn.tortania.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.math.max

// 提醒广播入口：取件提醒、免费存放到期提醒和开机恢复都经由这里，
// goAsync 让后台线程处理完成后再结束广播。
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive until finish() runs in the finally block, whatever
        // path the thread takes.
        val pending = goAsync()
        Thread {
            try {
                // Locking on Reminders makes broadcasts handled here run one at a time, so two
                // alarms do not read and write the same parcel rows concurrently.
                synchronized(Reminders) {
                    ParcelStore(context).use { store ->
                        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                            // 设备重启会丢失全部 AlarmManager 任务，这里用数据库重新投放提醒。
                            Reminders.restore(context, store.parcels())
                        } else {
                            // The id is the last path segment of the URI built by
                            // Reminders.pending. A missing or non-numeric id ends the lambda, and
                            // use still closes the store.
                            val id = intent.data?.lastPathSegment?.toLongOrNull() ?: return@use
                            // Host "storage" marks the free-storage alarm; any other host is
                            // treated as a pickup reminder.
                            val storage = intent.data?.host == "storage"
                            // Taken parcels, and ids no longer stored, produce no notification.
                            val parcel = store.parcels().find { it.id == id && !it.taken }
                            if (parcel != null) {
                                if (storage) {
                                    val due = Reminders.storageDue(parcel)
                                    val now = System.currentTimeMillis()
                                    // Nothing is done once storage has expired or once this exact
                                    // due time has already been notified.
                                    if (due <= now || parcel.storageNotified == due) return@use
                                    // 免费存放提前三小时提醒；触发过早时重新排期。
                                    if (now < due - 10_800_000L) {
                                        Reminders.syncStorage(context, parcel)
                                        return@use
                                    }
                                } else {
                                    // Zero means the reminder is cleared, for example after it was
                                    // already shown below.
                                    if (parcel.reminderAt <= 0L) return@use
                                    val now = System.currentTimeMillis()
                                    // Automatic reminders are recomputed against quiet hours from
                                    // no earlier than now. A manual reminder keeps its time, so if
                                    // it fired before reminderAt the branch below also re-arms it.
                                    val due = if (parcel.reminderAuto) automaticReminderAt(max(parcel.reminderAt, now), quiet = Reminders.quietHours(context)) else parcel.reminderAt
                                    if (due > now) {
                                        // 自动提醒被推后时保存新时间并重新排期。
                                        store.remind(id, due, parcel.reminderAuto)
                                        Reminders.schedule(context, id, due, parcel.reminderAuto)
                                        return@use
                                    }
                                }
                                // Below Android 13 posting needs no runtime permission. Without
                                // permission the reminder is dropped and its stored state is left
                                // unchanged.
                                val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                                if (!allowed) return@use
                                val nm = context.getSystemService(NotificationManager::class.java)
                                // Creating a channel that already exists does nothing, so
                                // repeating it on each alert changes nothing.
                                nm.createNotificationChannel(NotificationChannel("pickup", "包裹提醒", NotificationManager.IMPORTANCE_DEFAULT))
                                val open = PendingIntent.getActivity(
                                    context, 0, Intent(context, MainActivity::class.java),
                                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                                )
                                val station = store.stations().find { it.id == parcel.stationId }?.name.orEmpty()
                                // Example: a send parcel at station "A" gets "记得寄快递 · A"; a blank
                                // station name is dropped along with the separator.
                                val title = listOfNotNull(
                                    when {
                                        storage -> "免费存放即将到期"
                                        parcel.mode == "send" -> "记得寄快递"
                                        else -> "记得取快递"
                                    },
                                    station.takeIf(String::isNotBlank)
                                ).joinToString(" · ")
                                // The content text joins the carrier, the code (or a hint when the
                                // code is blank) and, for storage, the due date, skipping blank
                                // parts.
                                val notification = NotificationCompat.Builder(context, "pickup")
                                    .setSmallIcon(R.drawable.ic_parcel)
                                    .setContentTitle(title)
                                    .setContentText(listOf(
                                        parcel.carrier,
                                        parcel.code.ifBlank { "打开清单查看详情" },
                                        if (storage) "到期 ${date(Reminders.storageDue(parcel))}" else ""
                                    ).filter { it.isNotBlank() }.joinToString(" · "))
                                    .setContentIntent(open)
                                    .setAutoCancel(true)
                                    .build()
                                if (storage) {
                                    // 存放到期通知使用独立 tag，与普通提醒互不覆盖。
                                    nm.notify("storage", id.toInt(), notification)
                                    // Recording the due time makes later fires and restores skip
                                    // this deadline.
                                    store.storageNotified(id, Reminders.storageDue(parcel))
                                } else {
                                    // The untagged id matches what Reminders.cancel removes, and
                                    // clearing reminderAt to 0 stops a reboot from re-arming it.
                                    nm.notify(id.toInt(), notification)
                                    store.remind(id, 0L)
                                }
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                // 提醒处理失败只记录日志。
                Log.e("TortaNia", "本地提醒处理失败", error)
            } finally { pending.finish() }
        }.start()
    }
}
