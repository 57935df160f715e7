/*
 * Offers clipboard text as an import candidate, but only after the user opts in, and skips clips
 * flagged sensitive, blank text and text already offered. The opt-in flag and the last offered
 * fingerprint share one private preferences file. The fingerprint is stored only when
 * ImportParser.screenshot reports recognized info, so rejected text is checked again next time.
 */
package cn.tortania.app

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

object ClipboardAssist {
    private fun prefs(context: Context) = context.getSharedPreferences("input_assist", Context.MODE_PRIVATE)
    fun enabled(context: Context) = prefs(context).getBoolean("clipboard_enabled", false)
    fun setEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean("clipboard_enabled", value).apply()
    fun candidate(context: Context): String? {
        if (!enabled(context)) return null
        val manager = context.getSystemService(ClipboardManager::class.java)
        val flags = manager.primaryClipDescription?.extras
        if (flags?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true) return null
        val clip = manager.primaryClip?.takeIf { it.itemCount > 0 } ?: return null
        // Only the first clip item is read, capped at 50,000 characters before trimming.
        val text = clip.getItemAt(0).text?.take(50_000)?.toString()?.trim().orEmpty()
        if (text.isBlank()) return null
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        // One fingerprint is kept, so offering new text lets older text be offered again.
        if (prefs(context).getString("clipboard_seen", "") == fingerprint) return null
        val matches = ImportParser.screenshot(text)
        return if (matches.any { it.hasRecognizedInfo }) {
            prefs(context).edit().putString("clipboard_seen", fingerprint).apply()
            text
        } else null
    }
}
