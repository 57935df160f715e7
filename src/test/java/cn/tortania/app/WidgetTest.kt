/*
 * Tests PocketWidget through Robolectric's AppWidgetManager shadow, which runs the provider and
 * inflates what it draws into a view that tests can search by id. Parcels are seeded straight into
 * ParcelStore before the widget is created, so its first draw sees them. Settings are changed
 * through WidgetSettingsActivity's Compose UI and checked in the "widgets" preferences and in the
 * redrawn view. Button clicks are checked through the next started activity, which is then
 * launched as MainActivity.
 */
package cn.tortania.app

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget (J20): drawn by the widget host, its settings, its buttons. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * createWidget returns a new widget id, and getViewFor gives that widget's current drawn view.
     */
    private val host = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Built by the app's own parser, so its id matches the one the app derives from the link.
     */
    private val station = ImportParser.station("https://mdkd.pinduoduo.com/weixin/package?station_code=S1", "幸福里驿站")

    /**
     * Seeds two parcels and marks 6-1-2201 taken, leaving 3-2-1008 as the only pending one. use
     * closes the store afterwards.
     */
    private fun seed() = ParcelStore(context).use {
        it.save(station)
        it.add(station.id, listOf(Draft("3-2-1008", "中通", "手动"), Draft("6-1-2201", "圆通", "手动 2")), "")
        // single throws unless exactly one parcel has this code.
        it.mark(it.parcels().single { parcel -> parcel.code == "6-1-2201" }.id, true)
    }

    private fun text(widget: Int, id: Int) = host.getViewFor(widget).findViewById<TextView>(id).text.toString()

    @Test
    fun hostDrawsPendingParcelCodes() {
        seed()
        val widget = host.createWidget(PocketWidget::class.java, R.layout.pocket_widget)
        assertEquals("3-2-1008", text(widget, R.id.widget_first))
        assertEquals("待取 1 件 · 待寄 0 件", text(widget, R.id.widget_counts))
        // The taken parcel is not listed.
        assertEquals(View.GONE, host.getViewFor(widget).findViewById<View>(R.id.widget_row_second).visibility)
    }

    @Test
    fun settingsSaveChoiceAndRedraw() {
        val widget = host.createWidget(PocketWidget::class.java, R.layout.pocket_widget)
        val scenario = ActivityScenario.launchActivityForResult<WidgetSettingsActivity>(
            Intent(context, WidgetSettingsActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        )
        rule.onNodeWithText("待寄包裹").performClick()
        rule.onNodeWithText("菜鸟出库码").performClick()
        rule.onNodeWithText("保存").performClick()
        // The flag stays true when onActivity fails because the activity is gone, so the wait also
        // ends once the activity has been destroyed.
        rule.waitUntil(10_000) { var finishing = true; runCatching { scenario.onActivity { finishing = it.isFinishing } }; finishing }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The default of true means a false can only come from a saved choice. The key starts with
        // the widget id, so each widget keeps its own settings.
        assertFalse(context.getSharedPreferences("widgets", Context.MODE_PRIVATE).getBoolean("$widget:cainiao", true))
        // Saving redraws the widget without another createWidget. With the parcels-to-send option
        // off, the counts line loses its "待寄" part; the count is 0 because nothing was seeded.
        assertEquals(View.GONE, host.getViewFor(widget).findViewById<View>(R.id.widget_cainiao).visibility)
        assertEquals("待取 0 件", text(widget, R.id.widget_counts))
    }

    @Test
    fun settingsWithoutWidgetIdCancel() {
        val scenario = ActivityScenario.launchActivityForResult<WidgetSettingsActivity>(Intent(context, WidgetSettingsActivity::class.java))
        // Without a widget id the activity ends at once with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun buttonOpensMainActivityOnItsPage() {
        val widget = host.createWidget(PocketWidget::class.java, R.layout.pocket_widget)
        host.getViewFor(widget).findViewById<View>(R.id.widget_add).performClick()
        val intent = shadowOf(context).nextStartedActivity
        assertEquals("add", intent.getStringExtra("widget_action"))
        lateinit var model: PocketModel
        ActivityScenario.launch<MainActivity>(intent).onActivity { model = ViewModelProvider(it)[PocketModel::class.java] }
        // Polls until the model is importing, which shows the "add" extra opened the import page.
        // The looper is drained on each poll.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); model.importing }
        rule.onNodeWithText("添加取件").assertExists()
    }
}
