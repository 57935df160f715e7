package cn.tortania.app

import android.app.Application

/**
 * Re-registers reminders for the model's parcels list through Reminders.restore.
 */
fun PocketModel.restoreReminders() = Reminders.restore(getApplication<Application>(), parcels)
