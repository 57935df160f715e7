package cn.tortania.app

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Reads the visible text of the active window, only when capture is called from the quick
 * actions; events are ignored. Editable and password fields are skipped.
 */
class ScreenTextService : AccessibilityService() {
    override fun onServiceConnected() { super.onServiceConnected(); connected = this }
    override fun onUnbind(intent: Intent?): Boolean { if (connected === this) connected = null; return super.onUnbind(intent) }
    override fun onDestroy() { if (connected === this) connected = null; super.onDestroy() }
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        private var connected: ScreenTextService? = null
        private var captured: String? = null

        /**
         * Keeps the text for the next consume() and returns it.
         */
        fun capture(context: Context): Result<String> = runCatching {
            val service = connected
            check(service != null && screenTextPermissionEnabled(context)) { "请先在无障碍设置中开启取件口袋屏幕识别" }
            val root = checkNotNull(service.rootInActiveWindow) { "无法读取当前页面，请使用截图识别" }
            val text = buildList { collect(root, this) }.distinct().joinToString("\n")
            check(text.isNotBlank()) { "当前页面没有可识别的文字，请使用截图识别" }
            text.also { captured = it }
        }

        /**
         * Hands the captured text on once.
         */
        fun consume(): String? = captured.also { captured = null }

        private fun collect(node: AccessibilityNodeInfo, lines: MutableList<String>) {
            if (!node.isVisibleToUser) return
            if (!node.isEditable && !node.isPassword) node.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(lines::add)
            for (index in 0 until node.childCount) node.getChild(index)?.let { collect(it, lines) }
        }
    }
}
