/*
 * Checks whether this app's own ScreenTextService is among the enabled accessibility services and
 * shows a dialog that explains screen-text recognition and links to system settings. The check
 * itself is a plain query. rememberScreenTextPermission wraps it in Compose state and re-runs it
 * on every ON_RESUME, so the dialog's labels update after the user returns from settings. The
 * dialog opens settings through screenTextSettingsIntent and shows an inline error when the
 * activity cannot be started.
 */
package cn.tortania.app

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Both the package and the class name must match, so a service with the same class name from
 * another package does not count. FEEDBACK_ALL_MASK lists enabled services of every feedback type.
 */
internal fun screenTextPermissionEnabled(context: Context): Boolean {
    val manager = context.getSystemService(AccessibilityManager::class.java)
    return manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        .any { info ->
            val service = info.resolveInfo.serviceInfo
            service.packageName == context.packageName &&
                service.name == ScreenTextService::class.java.name
        }
}

@Composable
internal fun rememberScreenTextPermission(): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember keeps the state across recompositions. The initial value is computed once, on first
    // composition, and later updates come only from the lifecycle observer.
    val enabled = remember { mutableStateOf(screenTextPermissionEnabled(context)) }
    // Re-check whenever the user comes back, e.g. from the system settings.
    DisposableEffect(context, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                enabled.value = screenTextPermissionEnabled(context)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    return enabled.value
}

/**
 * When appInfo is true, this builds an intent for the app's own details page, addressed by a
 * package: URI. When it is false, it builds an intent for the general accessibility settings list.
 */
internal fun screenTextSettingsIntent(context: Context, appInfo: Boolean): Intent =
    if (appInfo) {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
    } else {
        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    }

@Composable
internal fun ScreenTextPermissionDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val enabled = rememberScreenTextPermission()
    val permissionError = remember { mutableStateOf("") }

    // Any previous error is cleared first, so a successful retry hides the old message.
    // runCatching catches failures such as ActivityNotFoundException when no activity handles the
    // intent.
    fun openSettings(appInfo: Boolean) {
        permissionError.value = ""
        runCatching { context.startActivity(screenTextSettingsIntent(context, appInfo)) }
            .onFailure {
                permissionError.value = if (appInfo) {
                    "无法打开应用信息，请在系统设置中找到取件口袋"
                } else {
                    "无法打开无障碍设置，请从系统设置中开启屏幕文字识别"
                }
            }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { openSettings(appInfo = false) }) { Text(if (enabled) "管理无障碍权限" else "前往开启") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("稍后") } },
        title = { Text("使用屏幕文字识别") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (enabled) "无障碍权限已开启" else "需要开启无障碍权限",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text("在其他应用中点击悬浮入口，选择“识别当前页面”，核对后添加包裹。")
                Text(
                    "仅在你点击时读取可见文字，在本机识别；不持续采集、不上传、不自动操作。图片中的文字请使用图片识别。",
                    style = MaterialTheme.typography.bodySmall,
                    color = PocketMuted,
                )
                // An empty string means no error, so this text stays hidden until openSettings
                // records a failure.
                if (permissionError.value.isNotBlank()) {
                    Text(permissionError.value, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
