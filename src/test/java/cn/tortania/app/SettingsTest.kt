/*
 * Drives the settings screens of MainActivity through Compose test nodes and reads the activity's
 * own PocketModel directly for assertions. @Before waits until the model has finished loading and
 * then opens Settings. click taps a node by its text and then waits, and until alternates
 * sleeping, idling the main looper and idling the compose rule, so that model jobs and
 * recomposition both make progress. The tests cover appearance, reminder and quiet hours, system
 * links, backup to a document uri and restore from it, the trash and its selection, activation,
 * the about pages and back navigation.
 */
package cn.tortania.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var model: PocketModel

    @Before
    fun openSettings() {
        // ViewModelProvider on the activity returns the same instance the activity uses, so state
        // changes from the UI show up here.
        model = ViewModelProvider(rule.activity)[PocketModel::class.java]
        idle()
        click("设置")
    }

    private fun click(text: String) = rule.onNodeWithText(text).run {
        // Scrolling brings items lower on the page into view; for a node with no scrollable parent
        // it throws, which runCatching ignores.
        runCatching { performScrollTo() }
        performClick()
        rule.waitForIdle()
    }

    // The main looper runs on the test thread, so waiting means idling it until the condition holds.
    private fun until(condition: () -> Boolean) {
        // Thirty seconds covers the slow first composition and the backup work.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
        }
    }

    private fun idle() = until { !model.busy }

    private fun addSendParcels(vararg names: String) {
        // Send drafts need no station, so parcels can be added without saving one; saveDrafts' job
        // is not kept, so idle waits until busy clears.
        model.beginImport("", true)
        model.drafts = names.map { Draft("", "", "", mode = "send", productName = it) }
        model.saveDrafts("", "")
        idle()
    }

    @Test
    fun themeAndAccentChangeTheApp() {
        click("浅色模式")
        click("鸢紫")
        assertEquals("light" to "violet", model.appearance to model.accent)
        // PocketTheme turns the system bars light for the light scheme across the activity.
        val window = rule.activity.window
        assertTrue(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun reminderHoursAskForNotificationsThenApply() {
        // The permission is granted in advance, so choosing a value is applied without a system
        // prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("新包裹录入后提示")
        click("24小时后")
        assertEquals(24, model.reminderHours)
        rule.onNodeWithText("24小时后").assertExists()
    }

    @Test
    fun quietHoursSwitchAndWindow() {
        val enabled = model.quietHours.enabled
        // The switch is found as the toggleable node next to the quiet hours label.
        rule.onNode(isToggleable() and hasAnySibling(hasText("提醒免打扰"))).performScrollTo().performClick()
        idle()
        assertEquals(!enabled, model.quietHours.enabled)
        // If the first tap turned quiet hours off, a second tap turns them back on before the
        // window is edited.
        if (!model.quietHours.enabled) rule.onNode(isToggleable() and hasAnySibling(hasText("提醒免打扰"))).performClick().also { idle() }
        click("生效时段")
        // Replacing the text drops any previous value; hours 22 and 07 give 22*60 = 1320 and 7*60
        // = 420 minutes.
        rule.onNodeWithTag("quiet-start-hour").performTextReplacement("22")
        rule.onNodeWithTag("quiet-end-hour").performTextReplacement("07")
        click("保存")
        idle()
        assertEquals(QuietHours(true, 22 * 60, 7 * 60), model.quietHours)
        // The window is shown with an en dash between the two times.
        rule.onNodeWithText("22:00–07:00").assertExists()
    }

    @Test
    fun notificationSettingsLinkOpensSystemPage() {
        click("通知设置")
        val intent = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(rule.activity.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun quickActionsEntryOpensItsPage() {
        click("快捷操作")
        // The quick actions page replaces the settings list: its header is shown and the
        // appearance section is gone.
        rule.onNodeWithTag("settings-header").assertExists()
        assertTrue(rule.onAllNodesWithText("快捷操作").fetchSemanticsNodes().isNotEmpty())
        rule.onAllNodesWithText("外观与显示").assertCountEquals(0)
    }

    @Test
    fun addWidgetWithoutPinSupportShowsHelp() {
        click("添加桌面小组件")
        // Without pin support, the tap shows help text about widgets.
        rule.onNodeWithText("桌面组件与后台维护").assertExists()
    }

    @Test
    fun backupExportsToChosenFileAndRestoresAfterConfirm() {
        addSendParcels("台灯")
        // The picker hands back a document uri; its bytes live in a file here.
        val file = File(rule.activity.cacheDir, "backup.zip")
        val uri = Uri.parse("content://cn.tortania.test.documents/backup.zip")
        // With these suppliers registered, the content resolver writes and reads the same cache
        // file through the document uri.
        shadowOf(rule.activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        click("备份与恢复")
        click("导出到本机")
        // The export tap starts a create-document request, and receiveResult answers it with the
        // uri as the picker would.
        val export = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.action)
        // The names are recorded before export, so the restored list can be compared with them.
        val exported = model.parcels.map { it.productName }.sorted()
        shadowOf(rule.activity).receiveResult(export.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertTrue(model.backupFeedback, model.backupFeedback.startsWith("备份已保存"))
        // A parcel added after the export must be gone after the restore, which shows that the
        // restore replaces rather than merges.
        addSendParcels("水杯")
        assertEquals((exported + "水杯").sorted(), model.parcels.map { it.productName }.sorted())
        click("从本机导入")
        val open = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.action)
        shadowOf(rule.activity).receiveResult(open.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        // The restore asks for confirmation before it replaces anything.
        rule.onNodeWithText("确认恢复备份").assertExists()
        click("替换并恢复")
        idle()
        assertEquals(exported, model.parcels.map { it.productName }.sorted())
    }

    @Test
    fun trashRestoresOneAndDeletesManyForever() {
        addSendParcels("台灯", "水杯", "雨伞")
        // All three parcels go to the trash before the trash page is opened.
        model.deleteMany(model.parcels.map { it.id }.toSet())
        idle()
        click("回收站")
        val lamp = model.trash.first { it.productName == "台灯" }
        // The restore buttons follow trash order, so the index of the lamp picks its button.
        rule.onAllNodesWithText("恢复")[model.trash.indexOf(lamp)].performClick()
        idle()
        assertEquals(listOf("台灯"), model.parcels.map { it.productName })
        // A long press on the remaining row starts selection mode.
        rule.onNodeWithTag("trash-${model.trash.first().id}").performTouchInput { longClick() }
        click("全选")
        // The first tap picks the bulk action and the second confirms it in the dialog.
        click("永久删除所选")
        click("永久删除")
        idle()
        assertTrue(model.trash.isEmpty())
        rule.onNodeWithText("回收站是空的").assertExists()
    }

    @Test
    fun activationShowsLimitsAndRejectsABadCode() {
        click("激活与授权")
        rule.onNodeWithText("未激活").assertExists()
        rule.onNodeWithText("未激活可保留 5 件待处理包裹", substring = true).assertExists()
        // A string that is not a valid license must fail, and nothing may be saved.
        rule.onNodeWithTag("activation-code").performTextInput("PP1.not-a-license")
        rule.onNode(activateButton).performScrollTo().performClick()
        until { rule.onAllNodesWithText("激活码无效，请检查是否复制完整").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(PersonalLicense.saved(rule.activity) == null)
    }

    @Test
    fun aboutPagesShowGuidePrivacyPermissionsAndNotices() {
        click("关于")
        rule.onNodeWithText("取件口袋").assertExists()
        // Each pair holds a page title and a piece of text that must appear on that page.
        listOf("使用手册" to "识别与添加", "隐私与数据" to "本地保存", "权限与使用范围" to "相机与图片", "第三方组件与许可" to "ZXing")
            .forEach { (page, text) ->
                click(page)
                until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
                // Back returns to the about list before the next page is opened.
                rule.activity.onBackPressedDispatcher.onBackPressed()
                rule.waitForIdle()
            }
        rule.onNodeWithText("独立开发声明").assertExists()
    }

    @Test
    fun trashSelectionFollowsLongPressAndTaps() {
        addSendParcels("台灯", "水杯")
        model.deleteMany(model.parcels.map { it.id }.toSet())
        idle()
        click("回收站")
        val (first, second) = model.trash.map { rule.onNodeWithTag("trash-${it.id}") }
        // A plain tap outside selection mode does not start selecting.
        first.performClick()
        rule.onAllNodesWithText("全选").assertCountEquals(0)
        // A long press selects the first row, and after that a plain tap adds the second.
        first.performTouchInput { longClick() }
        second.performClick()
        rule.onNodeWithText("已选 2 件").assertExists()
        // Tapping both again deselects them, and an empty selection ends selection mode.
        first.performClick()
        second.performClick()
        rule.onAllNodesWithText("全选").assertCountEquals(0)
    }

    @Test
    fun backLeavesAPageThenTheSettings() {
        click("激活与授权")
        // The first back leaves the activation page for the settings list, and the second leaves
        // settings for the main screen.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("外观与显示").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        rule.onNodeWithText("设置").assertExists()
        rule.onAllNodesWithText("外观与显示").assertCountEquals(0)
    }
}
