/*
 * Shows a license panel that reports whether the app is activated, takes a code to activate, and
 * can release a device-bound grant. Remembered state drives both the panel and a nested
 * confirmation dialog. Activation and release each launch a coroutine that sets busy, clears
 * error, calls PersonalLicense or DeviceLicense, and clears busy in finally. Failures reach the
 * screen through showError.
 */
package cn.tortania.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun ActivationDialog(
    licenseServerUrl: String? = "https://license.example/api/projects/tortania/v1",
    fullPage: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The grant is read from storage once, on first composition; after that it changes only
    // through submit or release here.
    var grant by remember { mutableStateOf(PersonalLicense.saved(context)) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Editing starts open only when nothing is saved, so an activated user first sees the status
    // and must press a button to enter a new code.
    var editing by remember { mutableStateOf(grant == null) }
    var busy by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    var confirmRelease by remember { mutableStateOf(false) }
    // Codes with the "PP1." prefix are personal licenses, the rest are bound to this device
    val legacy = code.trim().startsWith("PP1.")
    // A blank URL turns off online activation, consent and release. Legacy codes still work.
    // Null takes the license server setting.
    val licenseUrl = licenseServerUrl ?: DeviceLicense.serverUrl
    // With a blank URL, only legacy codes can be submitted, and the consent checkbox and release
    // button are hidden.
    val configured = licenseUrl.isNotBlank()

    fun submit() {
        // busy is raised before launch so the buttons and field disable at once; the finally block
        // clears it on success and on failure alike.
        busy = true; error = ""
        scope.launch {
            try {
                // legacy is read as computed from the code at the time submit ran: for example
                // "PP1.xyz" goes to PersonalLicense, and any other code goes to DeviceLicense with
                // licenseUrl.
                grant = if (legacy) PersonalLicense.activate(context, code)
                else DeviceLicense.activate(context, code, licenseUrl)
                // Clearing code after success also resets legacy to false for the next edit.
                editing = false; code = ""; error = ""
            } catch (e: Exception) { error = e.showError() } finally { busy = false }
        }
    }
    if (confirmRelease) {
        AlertDialog(
            onDismissRequest = { confirmRelease = false },
            confirmButton = { TextButton(onClick = {
                confirmRelease = false; busy = true; error = ""
                scope.launch {
                    // After a release, a saved personal grant, if any, becomes the shown grant; if
                    // none remains, editing reopens so a new code can be entered.
                    try { DeviceLicense.release(context, licenseUrl); grant = PersonalLicense.saved(context); editing = grant == null }
                    catch (e: Exception) { error = e.showError() } finally { busy = false }
                }
            }) {} },
            dismissButton = { TextButton(onClick = { confirmRelease = false }) {} },
            title = { Text("解除本机授权") },
            text = { Text("确定解除本机授权吗？") },
        )
    }
    // Closing the panel is ignored while busy, so it stays open until the request finishes.
    SettingsPanel("激活与授权", fullPage, { if (!busy) onDismiss() }, {
        // Submit needs a non-blank code plus either a legacy code or a configured server with
        // consent; for example, a device code with consent unchecked keeps it disabled.
        if (editing) TextButton(onClick = { submit() }, enabled = !busy && code.isNotBlank() && (legacy || configured && consent)) {} else if (!fullPage) TextButton(onClick = onDismiss, enabled = !busy) {}
    }, { if (editing && !fullPage) TextButton(onClick = onDismiss, enabled = !busy) {} }) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Copying the delegated state into a local val lets the null and deviceBound checks below
        // smart-cast.
        val activeGrant = grant
        Text(
            when {
                activeGrant == null -> "未激活"
                activeGrant.deviceBound -> "已激活 · 本机授权"
                else -> "已激活 · 个人授权"
            },
            color = PocketMint,
            style = MaterialTheme.typography.titleMedium,
        )
        activeGrant?.let { Text("授权给：${it.owner}") }
        Text(
            "未激活可保留 5 件待处理包裹、保存 1 个驿站；激活后取消这两项数量限制。识别、提醒、小组件和备份均可使用。",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "已保存的数据会保留，查看、编辑、标记完成、删除和备份恢复不受影响。取件和寄件共用待处理名额。",
            color = PocketMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            if (activeGrant == null || activeGrant.deviceBound) {
                "一个激活码授权一台设备。首次激活和恢复需要联网，日常使用无需联网验证。成功换机后 90 天内不能再次换机，同机恢复不计入。"
            } else {
                "已有个人授权继续有效，可在自己的设备上恢复使用。"
            },
            color = PocketMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "包裹备份不包含授权，请单独保管激活码。联网激活或恢复时会发送激活码、本机授权标识、品牌、型号和系统版本，用于授权记录，不发送包裹、短信或图片。",
            color = PocketMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (!configured) Text(
            "在线激活暂未开放，可先在免费额度内使用。",
            color = PocketMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (editing) {
            OutlinedTextField(
                code,
                { code = it.take(2048); error = "" },
                singleLine = true,
                label = { Text("激活码") },
                modifier = Modifier.fillMaxWidth().testTag("activation-code"),
                enabled = !busy,
                isError = error.isNotBlank(),
                shape = RoundedCornerShape(16.dp),
            )
            // Consent is asked only for device-bound codes on a configured server, matching the
            // submit rule above.
            if (!legacy && configured) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(consent, { consent = it }, enabled = !busy)
                Text("同意联网验证本机授权", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            TextButton({ editing = true }, enabled = !busy) {}
            // Release is offered only for a device-bound grant when a server is set.
            if (activeGrant?.deviceBound == true && configured) TextButton({ confirmRelease = true }, enabled = !busy) {}
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    }
    }
}

/**
 * Only argument and state exceptions show their own message, falling back to the generic retry
 * text when it is null; every other exception gets that generic text.
 */
private fun Throwable.showError() = when (this) {
    is IllegalArgumentException, is IllegalStateException -> message ?: "操作未完成，请稍后重试"
    else -> "操作未完成，请稍后重试"
}
