/*
 * Renders one page of an about dialog, picked by exact match on the displayed title: three titles
 * get fixed content (third-party notices, the usage guide, privacy and permission text), and any
 * other value gets the app's home view. Notice text and page state come from the caller as shared
 * MutableState. This page only reads notices and never reads page itself; it just passes page on
 * to AboutDialogBody. Because the whole page is keyed on the title, switching titles rebuilds the
 * content instead of reusing it.
 */
package cn.tortania.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun AboutDialogPage(displayed: String, notices: MutableState<String?>, page: MutableState<String?>) {
    // Tying identity to the title means a new title throws away remembered state held under the
    // old page, so state from one page never carries into another.
    key(displayed) {
    // The 16dp spacing applies between every direct child, so each notice block and each
    // AboutSection is spaced the same way.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Conditions are checked top to bottom using plain string equality, so a title that
        // matches none of the three falls through to the home view.
        when {
            displayed == "第三方组件与许可" -> {
                Text("本应用使用的第三方组件及许可说明。", color = PocketMuted, style = MaterialTheme.typography.bodySmall)
                // Reading notices.value during composition subscribes this page to it, so when the
                // caller fills in the text the page recomposes.
                val noticeText = notices.value
                // A null value means the notices are not available yet, and a placeholder is shown
                // until the caller sets them.
                if (noticeText == null) {
                    Text("正在读取…")
                } else {
                    // Notices are shown as separate selectable blocks split on blank lines
                    noticeText.split(Regex("\\r?\\n\\s*\\r?\\n")).forEach { block ->
                        SelectionContainer { AboutDialogNotice(block) }
                    }
                }
            }
            displayed == "使用手册" -> UsageGuide()
            // Sections render in the order written, which fixes the order of the privacy topics.
            displayed == "隐私与数据" -> {
                AboutSection(
                    "本地保存",
                    "无需注册登录。包裹记录、驿站、图片和设置保存在本机；文字、图片和屏幕文字识别在本机完成，不上传包裹、照片、识别原文或剪贴板内容。没有广告、使用统计或云同步。"
                )
                AboutSection(
                    "授权联网",
                    "仅在你主动进行在线激活、恢复授权或解绑时，本应用连接授权服务，发送激活码和用于核验授权的设备标识；激活或恢复时还会记录设备品牌、型号和系统版本。日常使用无需联网验证，不后台联网检查。授权请求不包含包裹信息；授权校验不读取设备手机号、通讯录或 IMEI。"
                )
                AboutSection(
                    "官方应用与页面",
                    "点击驿站查询、查快递或身份码后，会交由对应官方应用或浏览器打开，相关服务需要联网。不会随跳转附带本地包裹记录或图片；官方服务的数据处理由其各自说明。"
                )
                AboutSection(
                    "备份与删除",
                    "可在设置中导出或导入本地备份，备份包含包裹、相关图片和可迁移设置，不包含激活凭证。备份文件未加密，请妥善保管。删除的包裹在回收站保留 30 天，到期后在打开应用时清理；卸载或清除应用数据前请先备份。"
                )
            }
            displayed == "权限与使用范围" -> {
                AboutSection(
                    "相机与图片",
                    "相机用于你主动扫码、拍照识别或添加照片，可选择从相册导入作为替代。相册仅访问你选中的图片，不申请读取整个相册。拍照识别的信息照片不会自动作为商品图片保存。"
                )
                AboutSection(
                    "通知与提醒",
                    "通知用于包裹提醒和悬浮快捷操作的运行提示。可在设置中调整提醒及免打扰时间，或在系统中关闭通知。设备重启后会恢复已设置的包裹提醒，提醒时间可能受系统省电策略影响。"
                )
                AboutSection(
                    "悬浮显示",
                    "开启快捷操作后，用于显示可拖动的悬浮入口；可在应用设置中关闭，也可通过通知隐藏本次入口。从最近任务移除应用后停止悬浮服务。"
                )
                AboutSection(
                    "无障碍",
                    "屏幕文字识别需要你在系统中主动开启无障碍服务。仅在点击识别当前页面时读取可见文字，排除密码和可编辑内容；不持续采集、不自动点击其他应用，也不截取屏幕图片。可随时在系统无障碍设置中关闭。"
                )
                AboutSection(
                    "剪贴板",
                    "点击“从剪贴板识别”时读取文字。可选的剪贴板识别提示默认关闭，开启后仅在应用前台检查新复制的非敏感文字；识别结果仍需你确认后添加，不在后台监听剪贴板。"
                )
            }
            else -> {
                // The header column centres the logo and titles and uses tighter 8dp spacing than
                // the outer column.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_app_mark),
                        contentDescription = "取件口袋 Logo",
                        modifier = Modifier.size(64.dp)
                    )
                    Text("取件口袋", style = MaterialTheme.typography.titleLarge)
                    Text("整理包裹，轻松出门", color = PocketMuted, style = MaterialTheme.typography.bodyMedium)
                }
                // The Surface is given a transparent colour so it adds no fill of its own; any
                // look comes from the modifier chain.
                Surface(modifier = Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
                    AboutAppInfo()
                }
                AboutSection("软件介绍", "整理取件与寄件信息，管理常用驿站，设置包裹提醒。")
                AboutSection(
                    "独立开发声明",
                    "本应用由个人独立开发，与菜鸟、淘宝、拼多多及各快递公司无隶属关系，不代表其官方产品。相关名称、商标与标识归各自权利人所有。"
                )
                // page is handed on unchanged; this function itself never reads or writes it.
                Surface(modifier = Modifier.fillMaxWidth().glassCard(), color = Color.Transparent) {
                    AboutDialogBody(page)
                }
            }
        }
    }
    }
}
