/*
 * Re-registers reminders for store.parcels() rather than for the model's parcels property.
 */
package cn.tortania.app

import android.app.Application

fun PocketModel.restoreStoredReminders() = Reminders.restore(getApplication<Application>(), store.parcels())
