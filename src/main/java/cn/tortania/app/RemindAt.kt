/*
 * Sets a user-chosen future reminder for one parcel, then refreshes the model and shows a
 * confirmation message.
 */
package cn.tortania.app

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PocketModel.remindAt(
    parcel: Parcel,
    at: Long,
): Unit =
    require(at > System.currentTimeMillis()) { "请选择未来的提醒时间" }.let {
        // Past or present times throw earlier, so nothing is scheduled or stored then.
        withContext(Dispatchers.IO) {
            Reminders.schedule(getApplication<Application>(), parcel.id, at)
            store.remind(parcel.id, at)
        }
        reload()
        SetMessageAction(this)("已设置提醒")
    }
