/*
 * Holds one parcel record as an immutable value. Most fields default to zero, false, an empty
 * string or "code", so a Parcel can be built from its first eight values alone.
 */
package cn.tortania.app

data class Parcel(
    val id: Long,
    val stationId: String,
    val code: String,
    val carrier: String,
    val note: String,
    val source: String,
    val created: Long,
    val taken: Boolean,
    val mode: String = "code",
    val reminderAt: Long = 0,
    val locker: Boolean = false,
    val freeHours: Int = 0,
    val location: String = "",
    val sendMethod: String = "",
    val pickupWindow: String = "",
    val productName: String = "",
    val productPhoto: String = "",
    val storageNotified: Long = 0,
    val reminderAuto: Boolean = false,
    val trackingNumber: String = "",
    val deletedAt: Long = 0,
)
