/*
 * Shows a panel for exporting the app's data to a local zip file and restoring it from one. Export
 * sends the picked file location to model.exportBackup. Import first sends the picked file to
 * model.previewBackup. Once model.backupPreview is non-null, a confirmation dialog lists the
 * backup's contents, and only its confirm button calls model.restoreBackup. All controls share the
 * model's busy flag and backupFeedback text, which disable the buttons, show progress and report
 * results.
 */
package cn.tortania.app

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * When fullPage is true the panel fills the screen and has no cancel button, so leaving it goes
 * only through onBack and requestClose.
 */
@Composable
fun BackupDialog(
    model: PocketModel,
    fullPage: Boolean = false,
    onDismiss: () -> Unit,
) {
    // A null uri means the picker was left without choosing a file, and nothing is exported.
    val exportLauncher = rememberLauncherForActivityResult(
        LocalBackupDestination()
    ) { uri: Uri? -> if (uri != null) model.exportBackup(uri) }
    // Picking a file does not restore anything yet; it only asks the model for a preview, which
    // drives the confirmation dialog at the end of this function.
    val restoreLauncher = rememberLauncherForActivityResult(
        LocalBackupDocument()
    ) { uri: Uri? -> if (uri != null) model.previewBackup(uri) }
    // Back is ignored while busy, so an export or restore in progress cannot be closed halfway.
    // Any pending preview is cleared before closing. Keying remember on model and onDismiss keeps
    // one lambda across recompositions until either changes.
    val requestClose = remember(model, onDismiss) {
        { if (!model.busy) { model.cancelBackupPreview(); onDismiss() } }
    }

    SettingsPanel(
        title = "备份与恢复",
        fullScreen = fullPage,
        onBack = requestClose,
        confirmButton = {
            if (!fullPage) {
                // This button is guarded by enabled instead of a busy check inside the lambda, so
                // both close paths refuse to act while busy.
                TextButton(
                    onClick = remember(model, onDismiss) {
                        { model.cancelBackupPreview(); onDismiss() }
                    },
                    enabled = !model.busy,
                ) { Text("取消") }
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("将包裹、驿站、图片和设置保存到本机文件，换版本或重装后可导入恢复。")

            Button(
                onClick = remember(exportLauncher, model) {
                    {
                        // The launch fails when no document picker is available on the device.
                        try {
                            // Locale.ROOT keeps the timestamp in ASCII digits whatever the device
                            // locale is, so the suggested name is always
                            // "TortaNia-yyyyMMdd-HHmmss.zip".
                            exportLauncher.launch(
                                "TortaNia-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.zip"
                            )
                        } catch (e: Exception) { model.backupPickerUnavailable() }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !model.busy,
            ) { Text("导出到本机") }

            OutlinedButton(
                onClick = remember(restoreLauncher, model) {
                    {
                        // As with export, a missing document picker is reported through
                        // model.backupPickerUnavailable instead of crashing the click handler.
                        try {
                            // The picker offers files matching any of these three MIME types.
                            restoreLauncher.launch(
                                arrayOf(
                                    "application/zip",
                                    "application/octet-stream",
                                    "application/x-zip-compressed",
                                )
                            )
                        } catch (e: Exception) { model.backupPickerUnavailable() }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !model.busy,
            ) { Text("从本机导入") }

            Text("请选择本机文件夹。备份包含个人信息，请自行妥善保管。", color = PocketMuted, style = MaterialTheme.typography.bodySmall)
            Text("桌面小组件和系统通知权限需要重新设置。", color = PocketMuted, style = MaterialTheme.typography.bodySmall)
            if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A blank feedback string hides the line entirely, so no empty text takes up space.
            if (model.backupFeedback.isNotBlank()) {
                Text(model.backupFeedback, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // The dialog is composed for as long as backupPreview is non-null, so it closes only when the
    // model clears the preview.
    model.backupPreview?.let { preview ->
        AlertDialog(
            onDismissRequest = model::cancelBackupPreview,
            confirmButton = {
                Button(onClick = model::restoreBackup, enabled = !model.busy) {
                    Text("替换并恢复")
                }
            },
            dismissButton = {
                TextButton(onClick = model::cancelBackupPreview, enabled = !model.busy) { Text("取消") }
            },
            title = { Text("确认恢复备份") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // createdAt is read as epoch milliseconds by Date(Long) and shown to the
                    // minute.
                    Text("备份时间：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(preview.createdAt))}")
                    // The trash count is part of the parcel count. For example, 12 parcels with 2
                    // in the trash show "12 件包裹（含 2 件回收站记录）".
                    Text("${preview.parcelCount} 件包裹（含 ${preview.trashCount} 件回收站记录）\n${preview.stationCount} 个驿站 · ${preview.photoCount} 张图片")
                    Text("将替换当前全部包裹、驿站和设置，不会合并。建议先导出当前数据备份。", color = MaterialTheme.colorScheme.error)
                    Text("已过期的包裹提醒不会补发；回收站仍按原删除时间保留 30 天。", color = PocketMuted, style = MaterialTheme.typography.bodySmall)
                    // Progress and feedback are repeated here because this dialog sits over the
                    // panel, whose own copies would be hidden during a restore.
                    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (model.backupFeedback.isNotBlank()) {
                        Text(model.backupFeedback)
                    }
                }
            },
        )
    }
}
