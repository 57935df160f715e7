package cn.tortania.app

data class Station(
    val id: String, val name: String, val url: String,
    val location: String = "", val locker: Boolean = false,
    val freeHours: Int = 0, val photo: String = "",
    val removed: Boolean = false,
) {
    /**
     * Ids with the "pdd:" prefix map to 拼多多; every other id maps to 淘宝.
     */
    val isPinduoduo get() = id.startsWith("pdd:")
    val appName get() = if (isPinduoduo) "拼多多" else "淘宝"
    /** The share link another device pastes to add this station; null when no link can be made. */
    val importKey get() = runCatching { StationShare.link(this) }.getOrNull()
}
