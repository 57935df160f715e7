/*
 * Renders an in-app usage guide as a sequence of titled cards, some with an illustration, mixed
 * with AboutSection blocks and a row of two buttons that open system settings. UsageGuide emits
 * its children without a container of its own, so the caller's layout decides how they stack. The
 * buttons build intents through screenTextSettingsIntent, and a failed launch is reported through
 * a remembered message shown below them.
 */
package cn.tortania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun UsageGuide() {
    val context = LocalContext.current
    // Holds the error text shown under the buttons. It starts empty and is only set on failure,
    // never cleared here, so once shown it stays while this composable remains in composition.
    var message by remember { mutableStateOf("") }
    Text(
        "按下面的步骤开始使用，示例包裹均为虚构信息。",
        color = PocketMuted,
        style = MaterialTheme.typography.bodySmall
    )
    GuideStep(
        "识别与添加",
        "先选择取件或寄件，点击右下角“＋”。可粘贴文字、从相册选图、拍照识别或手动填写。核对取件码、公司、地点后保存；自行找件无需填写取件码。",
        R.drawable.guide_add
    )
    GuideStep(
        "屏幕文字识别",
        "在设置中开启快捷操作，并按提示到系统无障碍设置开启取件口袋。进入其他应用的快递页面，点击悬浮入口中的“识别当前页面”，确认识别结果后添加。截图中的文字请回到应用，使用图片识别。",
        R.drawable.guide_screen
    )
    AboutSection(
        "权限无法开启",
        "若系统提示“由受限设置控制”，先确认安装包可信，再到系统的取件口袋应用信息页，在更多菜单中允许受限设置，然后返回无障碍设置开启。各手机菜单可能不同。"
    )
    AboutSection(
        "划掉应用后失效",
        "先检查系统无障碍开关。若关闭，请手动重新开启；若仍开启但无法识别，可关闭后再开启。反复发生时，在应用信息或手机管家中检查后台运行、电池限制和自启动，也可在最近任务中锁定应用。系统策略不同，不能保证始终运行。划掉取件口袋后悬浮入口会停止，下次打开时恢复。"
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair's Boolean is passed as the second argument to screenTextSettingsIntent and its
        // String is the button label: false goes with the accessibility settings label and true
        // with the app info label.
        listOf(false to "无障碍设置", true to "应用信息").forEach {
            // weight(1f) on both buttons splits the row width equally between them.
            OutlinedButton(
                {
                    // runCatching catches any exception from building or launching the intent, for
                    // example when no activity handles it. The tap then sets the message instead
                    // of crashing.
                    runCatching {
                        context.startActivity(
                            screenTextSettingsIntent(
                                context, it.first
                            )
                        )
                    }.onFailure {
                        message = "无法打开系统设置，请在手机设置中查找取件口袋。"
                    }
                },
                Modifier.weight(1f)
            ) { Text(it.second) }
        }
    }
    // isNotBlank hides the error line for the initial empty value.
    if (message.isNotBlank()) Text(
        message,
        color = MaterialTheme.colorScheme.error
    )
    GuideStep(
        "驿站添加与分享",
        "在驿站页扫码、从相册识别二维码或粘贴链接，核对名称与地点后添加。分享时打开驿站卡片菜单，选择“分享驿站”。对方需在取件口袋内识别二维码或粘贴分享链接，预览后确认；不通过其他应用自动唤起。",
        R.drawable.guide_share
    )
    GuideStep(
        "备份与换机",
        "在设置的“备份与恢复”中导出本机文件，更换设备或卸载前先备份。导入时先核对数量，再确认替换；备份包含包裹、图片和可迁移设置，未加密，请妥善保管。授权不随包裹备份迁移，请单独保留激活码。",
        R.drawable.guide_backup
    )
    AboutSection(
        "查询与完成",
        "查询、亮灯和身份码由对应官方应用或页面提供，本应用不生成或保存动态身份码，也不自动同步官方包裹。完成取件或寄件后，点击卡片圆形勾选。右滑编辑、左滑删除；单件删除可撤销，回收站保留 30 天。"
    )
    AboutSection(
        "提醒与免费范围",
        "提醒需允许通知，可设置免打扰时段；省电限制可能影响提醒。快递柜存放时长按录入时间估算，不代表官方收费期限。未激活可保留 5 件待处理包裹、1 个驿站；激活解除这两项数量限制，已有数据和备份恢复始终可用。"
    )
}

/**
 * Draws one guide card as a transparent Surface styled by glassCard, holding the title, the body
 * and an optional drawable resource.
 */
@Composable
private fun GuideStep(title: String, text: String, image: Int? = null) {
    Surface(Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // A null image skips the Image so the card shows only text. Its content description is
            // the title followed by a fixed suffix.
            if (image != null) Image(
                painterResource(image),
                "${title}示意图",
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
            )
        }
    }
}
