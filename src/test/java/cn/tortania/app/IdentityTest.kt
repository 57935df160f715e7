/*
 * Tests that identity-code cards and parcel-query entries start the expected Intents. Each test
 * launches MainActivity with a widget_action extra naming the screen to open. click taps a node by
 * its text and returns the next activity Robolectric recorded as started. Before onlyBrowser is
 * called, any Intent starts as if its app were installed. After it, only intents matching the
 * added https browser filter resolve, so the code under test has to fall back to web links or show
 * a message.
 */
package cn.tortania.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Identity codes and parcel query entries (J15): their apps, else a browser. */
@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var activity: MainActivity
    private lateinit var model: PocketModel
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    private fun open(action: String) {
        // activity is assigned inside onActivity before the model is fetched from it, and before
        // the close in @After needs the scenario.
        scenario = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("widget_action", action))
            .onActivity { activity = it }
        model = ViewModelProvider(activity)[PocketModel::class.java]
        // Idles the main looper on each check so the model's startup work finishes before busy is
        // read. The wait fails after 10 seconds.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); !model.busy }
        rule.waitForIdle()
    }

    private fun click(text: String): Intent? {
        rule.waitForIdle()
        rule.onNodeWithText(text).performClick()
        // Returns null when the tap started nothing, which the query test relies on for the case
        // where no app is available.
        return shadowOf(activity.application).nextStartedActivity
    }

    /** From here on only installed activities start; the only app installed is a browser. */
    private fun onlyBrowser() {
        // With checking on, starting an intent that no registered activity resolves no longer
        // succeeds.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("browser", "browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        // The filter accepts VIEW intents for https data with the default and browsable
        // categories, which is what a web link intent carries.
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
    }

    @Test
    fun identityCardsOpenTheirAppsOrTheBrowser() {
        open("identity")
        val apps = listOf("淘宝", "菜鸟", "拼多多").map { click(it)!! }
        // Without the install check, the three cards launch straight into their apps' packages.
        assertEquals(listOf("com.taobao.taobao", "com.cainiao.wireless", "com.xunmeng.pinduoduo"), apps.map { it.`package` })
        assertEquals(IdentityEntry.TAOBAO.url, apps[0].dataString)
        assertEquals("pinduoduo://com.xunmeng.pinduoduo/mdkd/package?tab=ID_CODE&entry_source=11", apps[2].dataString)

        onlyBrowser()
        val web = click("拼多多")!!
        assertNull(web.`package`)
        assertEquals(IdentityEntry.PINDUODUO.url, web.dataString)
        // The web fallback names no package and carries a selector asking for a browser app.
        assertTrue(web.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
    }

    @Test
    fun theQuerySheetOpensAnAppLinkItsWebLinkOrSaysTheAppIsNeeded() {
        open("query")
        ParcelQueryEntry.values().forEach { rule.onNodeWithText(it.label).assertExists() }
        val app = click("淘宝")!!
        assertEquals("com.taobao.taobao", app.`package`)
        assertEquals(ParcelQueryEntry.TAOBAO.appUrl, app.dataString)

        onlyBrowser()
        // Setting widgetAction again brings the query sheet back before the next tap.
        model.widgetAction = "query"
        rule.waitForIdle()
        val web = click("拼多多")!!
        assertEquals(ParcelQueryEntry.PINDUODUO.webUrl, web.dataString)
        assertNull(web.`package`)

        model.widgetAction = "query"
        rule.waitForIdle()
        rule.onNodeWithText("京东").performClick()
        // With only a browser installed, this entry starts nothing and leaves its message on the
        // model instead.
        assertEquals("请先安装京东，再查看订单列表", model.message)
        assertNull(shadowOf(activity.application).nextStartedActivity)
    }
}
