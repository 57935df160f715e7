/*
 * Returns a save launcher that runs the action at once unless a reminder is wanted on Android 13
 * or later without notification permission. In that case it holds the action, asks for the
 * permission, and runs the action from the result callback whether or not permission is granted,
 * showing a toast on denial.
 */
package cn.tortania.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** 需要提醒时先请求通知权限；无论是否授予，都会在权限结果返回后继续执行原本的保存动作。 */
@Composable
fun rememberStorageSave(): (Boolean, () -> Unit) -> Unit {
    val context = LocalContext.current
    // Only one action is held, so a second request made before the result arrives replaces the
    // first.
    var pendingAfterPermission by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "未开启通知，存放提醒暂不可用", Toast.LENGTH_LONG).show()
        // Clearing the action after the call keeps a later permission result from running the same
        // save twice.
        pendingAfterPermission?.invoke().also { pendingAfterPermission = null }
    }
    return { needsReminder, save ->
        if (needsReminder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingAfterPermission = save
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else save()
    }
}
