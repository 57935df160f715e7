/*
 * Checks whether unactivated use may save more data; each check returns quietly when allowed and
 * otherwise throws UsageLimitReached.
 */
package cn.tortania.app

import kotlin.ranges.coerceAtLeast

/** 未激活时可保存的数据上限。 */
object UsageLimits {
    const val PENDING = 5
    const val STATIONS = 1

    fun parcels(activated: Boolean, pending: Int, added: Int) {
        if (activated || added <= 0) return
        if (added + pending > PENDING) {
            // The remaining room is floored at zero, so pending 7 gives rest 0, not -2.
            val rest = (PENDING - pending).coerceAtLeast(0)
            throw UsageLimitReached("未激活可保留 $PENDING 件待处理包裹，当前还可添加 $rest 件。本次未保存，请减少数量或激活后继续。")
        }
    }

    fun station(activated: Boolean, count: Int, existing: Boolean) {
        // Existing stations pass; a new one throws once count reaches 1.
        if (activated || existing || count < STATIONS) return
        throw UsageLimitReached("未激活可保存 1 个驿站。请删除不再使用的驿站，或激活后继续添加。")
    }
}
