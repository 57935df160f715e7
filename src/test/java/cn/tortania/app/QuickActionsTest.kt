/*
 * Exercises the floating quick actions overlay and the screen-text import under Robolectric.
 * QuickActionsDialog turns the feature on and starts QuickActionsService, which adds a
 * LinearLayout to the window manager; its first child opens a menu of TextViews in the saved
 * order, and tapping one starts MainActivity with a widget_action extra. For the screen action,
 * ScreenTextService reads the accessibility nodes of the active window, and the text reaches
 * PocketModel as drafts; if that service is not enabled, a toast appears instead. QuickActions
 * stores the chosen actions, which both the dialog and the overlay read back.
 */
package cn.tortania.app

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The quick actions overlay (J21) and the screen-text import (J22). */
@RunWith(RobolectricTestRunner::class)
class QuickActionsTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Overlays are picked from the views held by the window manager shadow by their first child's
     * content description, so any other window is ignored.
     */
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        .filter { it is LinearLayout && it.getChildAt(0).contentDescription == "快捷操作" }

    /** Turns quick actions on in the dialog and runs the service the way the app hands it on. */
    private fun startOverlay(): List<TextView> {
        ShadowSettings.setCanDrawOverlays(true)
        rule.setContent { QuickActionsDialog(true) {} }
        rule.onNodeWithTag("quick-actions-enabled").performClick()
        // Turning the switch on starts the service; reading the start here takes it off the queue,
        // so the start read next comes from sync.
        assertEquals(QuickActionsService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        // Leaving the app (MainActivity.onStop) asks for the visible overlay.
        QuickActions.sync(context, true)
        // The started intent goes to a Robolectric service controller, which creates the service
        // and runs onStartCommand, and that adds the overlay.
        Robolectric.buildService(QuickActionsService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        val root = overlays().single() as LinearLayout
        // Clicking the button opens the menu; every child after the first is one action.
        root.getChildAt(0).performClick()
        return (1 until root.childCount).map { root.getChildAt(it) as TextView }
    }

    @Test
    fun enablingShowsButtonWithSavedActionsInOrder() {
        QuickActions.setActions(context, listOf("stations", "screen", "taobao"))
        val menu = startOverlay()
        assertEquals(listOf("我的驿站", "识别当前页面", "淘宝身份码"), menu.map { it.text.toString() })
    }

    @Test
    fun reorderAndChoiceInDialogAreSaved() {
        rule.setContent { QuickActionsDialog(true) {} }
        rule.onNodeWithText("自定义快捷操作", substring = true).performClick()
        // Moving the first entry down swaps it with the second, so the stored order started as
        // screen, taobao, query, stations.
        rule.onAllNodesWithContentDescription("下移")[0].performClick()
        assertEquals(listOf("taobao", "screen", "query", "stations"), QuickActions.actions(context))
        // Tapping a chosen action removes it, and tapping one that is not chosen appends it at the
        // end.
        rule.onNodeWithContentDescription("查快递").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("菜鸟出库码").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf("taobao", "screen", "stations", "cainiao"), QuickActions.actions(context))
    }

    @Test
    fun actionOpensMainActivityOnItsPage() {
        QuickActions.setActions(context, listOf("stations"))
        startOverlay().single().performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals("stations", intent.getStringExtra("widget_action"))
        // The intent from the overlay is launched as a real activity, and the stations page text
        // shows that MainActivity acted on the extra.
        ActivityScenario.launch<MainActivity>(intent)
        // The condition idles the main looper on each check, so the activity's posted work can
        // run.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText("扫描驿站的取件二维码", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun screenActionImportsWindowText() {
        QuickActions.setActions(context, listOf("screen"))
        val menu = startOverlay()
        // The window under the overlay: its visible text and a search field.
        val window = LinearLayout(context)
        val label = TextView(context).apply { text = "【菜鸟驿站】您的中通包裹已到幸福里驿站，凭取件码 3-2-1008 取件" }
        val search = EditText(context).apply { setText("6-1-2201") }
        window.addView(label); window.addView(search)
        // No window manager shows these views under Robolectric, so the nodes are marked visible.
        fun node(view: View) = view.createAccessibilityNodeInfo().apply { isVisibleToUser = true }
        // The root node gets the label and field nodes as children, matching the view tree.
        val root = node(window).apply { listOf(label, search).forEach { shadowOf(this).addChild(node(it)) } }
        val service = Robolectric.setupService(ScreenTextService::class.java)
        // onServiceConnected is protected in AccessibilityService, so reflection calls it as the
        // system would when binding the service.
        ScreenTextService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(root)
        // The accessibility manager must list ScreenTextService as enabled, matched by package and
        // class name, or the tap shows the toast checked in the last test.
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = context.packageName; name = ScreenTextService::class.java.name } }
        }))
        menu.single().performClick()
        // Advancing the main looper by 200 ms runs the delayed work posted by the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val intent = shadowOf(context).nextStartedActivity
        assertEquals("screen_import", intent.getStringExtra("widget_action"))
        lateinit var model: PocketModel
        ActivityScenario.launch<MainActivity>(intent).onActivity { model = ViewModelProvider(it)[PocketModel::class.java] }
        // Waits for recognizedPreview; the text in the search field yields no draft here, so only
        // the notice's code appears.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); model.recognizedPreview }
        assertEquals(listOf("3-2-1008"), model.drafts.map { it.code })
        rule.onNodeWithText("3-2-1008", substring = true).assertExists()
    }

    @Test
    fun screenActionWithoutPermissionShowsMessage() {
        QuickActions.setActions(context, listOf("screen"))
        startOverlay().single().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The toast asks for the accessibility service to be enabled, and no activity is started.
        assertEquals("请先在无障碍设置中开启取件口袋屏幕识别", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(context).nextStartedActivity == null)
        // The overlay comes back after the failure.
        assertEquals(1, overlays().size)
    }
}
