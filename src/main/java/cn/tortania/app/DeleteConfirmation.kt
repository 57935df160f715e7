/*
 * Shows a two-button alert for a deletion; the caller owns busy and keeps it set while the
 * deletion runs.
 */
package cn.tortania.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** Asks before a deletion; both buttons stay disabled while busy. */
@Composable
internal fun DeleteConfirmation(title: String, message: String, busy: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside or pressing back still calls onDismiss while busy; only the two buttons are
    // locked.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(onConfirm, enabled = !busy) { Text("删除", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("取消") } },
    )
}
