/*
 * Tests reminder scheduling and delivery. remind and saves through PocketModel schedule
 * AlarmManager alarms whose intent data names the kind and the parcel id. Firing one lets the
 * receiver post a notification keyed by the parcel id, and BOOT_COMPLETED schedules the alarms
 * again from the database. automaticReminderAt is checked against quiet hours that wrap midnight,
 * both directly and through changeQuietHours on a saved parcel, and locker parcels get a storage
 * alarm that taking the parcel removes.
 */
package cn.tortania.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders set through PocketModel, delivered by ReminderReceiver, restored after a reboot. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest : ModelTestBase() {
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Alarms are told apart by the data of their saved intent, which holds the kind and the parcel
     * id; single fails if none or more than one match.
     */
    private fun alarm(kind: String, id: Long): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.data.toString() == "tortania://$kind/$id" }

    @Before
    fun allowNotifications() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun aManualReminderIsScheduledPostedOnceAndRestoredAfterAReboot() {
        val model = launch()
        model.save(Draft("4-4-4", "中通", "短信"))
        val parcel = model.parcels.single()
        // Three seconds ahead keeps the alarm in the future while the test waits only briefly for
        // it.
        val at = System.currentTimeMillis() + 3_000
        model.await { remind(parcel, at) }
        assertEquals("已设置提醒", model.message)
        assertEquals(at, alarm("reminder", parcel.id).triggerAtTime)

        // The alarm is lost at a reboot; BOOT_COMPLETED schedules it again from the database.
        context.getSystemService(AlarmManager::class.java).cancel(alarm("reminder", parcel.id).operation)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { alarms.scheduledAlarms.isNotEmpty() }
        // The rescheduled time is at least the original one, so a reboot can move it later but
        // never earlier.
        assertTrue(alarm("reminder", parcel.id).triggerAtTime >= at)

        while (System.currentTimeMillis() <= at) Thread.sleep(50)
        alarms.fireAlarm(alarm("reminder", parcel.id))
        // The notification id is the parcel id converted to Int.
        waitUntil { notifications.getNotification(parcel.id.toInt()) != null }
        val shown = notifications.getNotification(parcel.id.toInt())
        // The title carries the station name saved by launch, and the text carries the carrier and
        // the code.
        assertEquals("记得取快递 · 幸福里驿站", shown.extras.getCharSequence("android.title").toString())
        assertEquals("中通 · 4-4-4", shown.extras.getCharSequence("android.text").toString())
        // Delivered reminders are cleared, so a reboot does not bring them back.
        waitUntil { model.store.parcels().single().reminderAt == 0L }
    }

    @Test
    fun anAutomaticReminderMovesToTheEndOfQuietHoursThatWrapMidnight() {
        val zone = ZoneId.of("Asia/Shanghai")
        fun at(text: String) = LocalDateTime.parse(text).atZone(zone).toInstant().toEpochMilli()
        val night = QuietHours(true, 22 * 60, 7 * 60)
        // 23:30 lies inside 22:00-07:00 and moves to 07:00 the next day, 02:00 lies in the same
        // night and moves to 07:00 that day, noon is outside the window and stays, and disabled
        // quiet hours never move a time.
        assertEquals(at("2026-03-02T07:00"), automaticReminderAt(at("2026-03-01T23:30"), zone, night))
        assertEquals(at("2026-03-02T07:00"), automaticReminderAt(at("2026-03-02T02:00"), zone, night))
        assertEquals(at("2026-03-01T12:00"), automaticReminderAt(at("2026-03-01T12:00"), zone, night))
        assertEquals(at("2026-03-01T23:30"), automaticReminderAt(at("2026-03-01T23:30"), zone, night.copy(enabled = false)))

        val model = launch()
        // With six hours set, the automatic reminder of a new parcel falls at or after its
        // creation plus 6 h.
        model.changeReminderHours(6)
        model.save(Draft("5-5-5", "", "短信"))
        val saved = model.parcels.single()
        assertTrue(saved.reminderAuto && saved.reminderAt >= saved.created + 6 * 3_600_000L)
        // A window that wraps midnight and holds the reminder: its end is the new reminder time.
        val local = Instant.ofEpochMilli(saved.reminderAt).atZone(ZoneId.systemDefault())
        val minute = local.hour * 60 + local.minute
        // Example: a reminder at 15:20 (minute 920) gets the window 14:20-01:00 and moves to 01:00
        // the next day; one at 09:10 (minute 550) gets 23:00-10:10 and moves to 10:10 that day.
        val (quiet, expected) = if (minute >= 720) {
            QuietHours(true, minute - 60, 60) to local.toLocalDate().plusDays(1).atTime(1, 0)
        } else {
            QuietHours(true, 23 * 60, minute + 60) to local.toLocalDate().atTime((minute + 60) / 60, (minute + 60) % 60)
        }
        // Changing quiet hours reschedules existing automatic reminders, moving both the stored
        // time and the alarm.
        model.await { changeQuietHours(quiet) }
        val moved = expected.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(moved, model.parcels.single().reminderAt)
        assertEquals(moved, alarm("reminder", saved.id).triggerAtTime)
        // The new window is also persisted, so Reminders reads it back from the context.
        assertEquals(quiet, Reminders.quietHours(context))
    }

    @Test
    fun aLockerParcelGetsItsStorageReminderThreeHoursBeforeTheFreeTimeEnds() {
        val model = launch()
        // A locker parcel with 3 free hours gets a storage alarm when it is saved.
        model.save(Draft("6-6-6", "中通", "短信", locker = true, freeHours = 3))
        val parcel = model.parcels.single()
        // due is the end of free storage: creation plus 3 h, which the notification text and
        // storageNotified both use.
        val due = parcel.created + 3 * 3_600_000L
        alarms.fireAlarm(alarm("storage", parcel.id))
        waitUntil { notifications.getNotification("storage", parcel.id.toInt()) != null }
        val shown = notifications.getNotification("storage", parcel.id.toInt())
        assertEquals("免费存放即将到期 · 幸福里驿站", shown.extras.getCharSequence("android.title").toString())
        assertEquals("中通 · 6-6-6 · 到期 ${date(due)}", shown.extras.getCharSequence("android.text").toString())
        // storageNotified records the due time that was notified, so this parcel is marked as
        // notified.
        waitUntil { model.store.parcels().single().storageNotified == due }

        // Taking the parcel removes the storage alarm and its notification.
        model.await { mark(parcels.single()) }
        // Marking the parcel done leaves no alarm scheduled at all.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(null, notifications.getNotification("storage", parcel.id.toInt()))
    }
}
