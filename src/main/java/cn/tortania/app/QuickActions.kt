/*
 * Keeps the chosen quick actions and an on/off flag in the "quick_actions" preferences, and starts
 * or stops QuickActionsService to match. options holds the valid keys, in order, with their
 * labels; actions and setActions read and write the saved comma-separated key list. sync starts
 * the service with a visibility extra only when the flag is on and overlay permission is granted,
 * and stops it otherwise.
 */
package cn.tortania.app

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

object QuickActions {
    val options = linkedMapOf(
        "screen" to "识别当前页面",
        "taobao" to "淘宝身份码",
        "query" to "查快递",
        "stations" to "我的驿站",
        "cainiao" to "菜鸟出库码",
        "pinduoduo" to "拼多多身份码",
    )

    /**
     * "add" is read as "screen", unknown keys are dropped and duplicates removed, so
     * "add,screen,foo" yields [screen]; an empty result falls back to the first four option keys.
     */
    fun actions(context: Context): List<String> =
        context.getSharedPreferences("quick_actions", Context.MODE_PRIVATE)
            .getString("actions", "screen,taobao,query,stations").orEmpty()
            .split(',')
            .map { if (it == "add") "screen" else it }
            .filter(options::containsKey)
            .distinct()
            .ifEmpty { options.keys.take(4) }

    fun setActions(context: Context, values: List<String>) {
        // Rejects empty, duplicate or unknown keys with IllegalArgumentException, so the stored
        // list reads back unchanged.
        require(values.isNotEmpty() && values.distinct() == values && values.all(options::containsKey))
        context.getSharedPreferences("quick_actions", Context.MODE_PRIVATE)
            .edit().putString("actions", values.joinToString(",")).apply()
    }

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("quick_actions", Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("quick_actions", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
        // Turning the flag off also stops a running service at once.
        if (!enabled) context.stopService(Intent(context, QuickActionsService::class.java))
    }

    fun sync(context: Context, visible: Boolean) {
        if (enabled(context) && Settings.canDrawOverlays(context)) {
            // Start failures are caught and shown as a toast instead of propagating.
            runCatching { context.startForegroundService(Intent(context, QuickActionsService::class.java).putExtra("visible", visible)) }
                .onFailure { Toast.makeText(context, "快捷操作暂时无法启动，请重新开启", Toast.LENGTH_SHORT).show() }
        } else {
            context.stopService(Intent(context, QuickActionsService::class.java))
        }
    }
}
