/*
 * Tests the main screen at a fixed phone size, covering list switching, the station filter, card
 * contents, marking taken, swipe and multi-select deletion, the busy bar, snackbar messages and
 * navigation. launch starts MainActivity, saves one station and can import drafts through the
 * model's import flow. await runs a model action and waits for the Job it returns. until idles the
 * main looper on each check, with a 10 second limit. model is reassigned by every launch and read
 * by parcel, which finds a parcel by its code.
 */
package cn.tortania.app

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen and the parcel list (J1, J7, J9), through MainActivity and PocketModel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Built by ImportParser.station from a query url and a name; its id is what launch passes to
     * saveDrafts.
     */
    private val station = ImportParser.station("https://mdkd.pinduoduo.com/weixin/package?station_code=S1", "幸福里驿站")
    /**
     * locker has free hours and a tracking number, which the card test relies on for the tracking
     * line and the storage countdown.
     */
    private val locker = Draft("3-2-1008", "中通", "手动", locker = true, freeHours = 24, trackingNumber = "ZT1234567890")
    private val shelf = Draft("6-1-2201", "圆通", "手动 2")
    private lateinit var model: PocketModel
    /**
     * Nullable, so close does nothing when a test failed before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // Closed after each test, so no screen of an earlier test stays among the nodes.
    @After
    fun close() { scenario?.close() }

    private fun launch(vararg drafts: Draft): PocketModel {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { model = ViewModelProvider(it)[PocketModel::class.java] }
        until { !model.busy }
        model.await { saveStation(station) {} }
        if (drafts.isNotEmpty()) {
            // Drafts go through beginImport and saveDrafts as the import sheet would, rather than
            // straight into the store.
            model.beginImport()
            model.drafts = drafts.toList()
            model.await { saveDrafts(station.id, "") }
            // The save message goes first, so its snackbar covers no card.
            until { model.message == null }
        }
        rule.waitForIdle()
        return model
    }

    private fun PocketModel.await(action: PocketModel.() -> Job?) {
        // A null Job means the action started no work, and checkNotNull fails the test at once.
        val job = checkNotNull(action())
        until { job.isCompleted }
    }

    // The main looper is idled on each check, so the model's work on the main thread goes on.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /**
     * Matches substrings, so a phrase inside a longer line, such as a count in a sentence, is
     * found.
     */
    private fun waitFor(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun parcel(code: String) = model.parcels.single { it.code == code }

    @Test
    fun opensOnThePickupList() {
        launch(locker)
        rule.onNodeWithText("取件口袋").assertExists()
        rule.onNodeWithText("取件清单").assertExists()
        rule.onNodeWithTag(useUnmergedTree = true, testTag = "code-${parcel("3-2-1008").id}").assertExists()
    }

    @Test
    fun pickupSendAndPendingDoneSwitch() {
        launch(locker)
        rule.onNodeWithText("已取").performClick()
        waitFor("已取记录")
        rule.onNodeWithText("寄件").performClick()
        // Changing the direction clears the taken filter.
        waitFor("寄件清单")
        rule.onNodeWithText("已寄").performClick()
        waitFor("已寄记录")
    }

    @Test
    fun stationFilterHidesOtherStations() {
        val other = Station("other", "旧驿站", "")
        launch()
        // A removed station does not count against the one-station limit, and stays listed while
        // it still has parcels.
        model.await { deleteStation(station) {} }
        model.await { saveStation(other) {} }
        model.beginImport(); model.drafts = listOf(shelf); model.await { saveDrafts(other.id, "") }
        model.await { deleteStation(other) {} }
        model.await { saveStation(station) {} }
        model.beginImport(); model.drafts = listOf(locker); model.await { saveDrafts(station.id, "") }
        val otherCard = hasTestTag("code-${parcel("6-1-2201").id}")
        waitFor("6-1-2201")
        rule.onNodeWithText("全部驿站").performClick()
        // Requires a click action, so the dropdown entry is chosen rather than card text with the
        // same station name.
        rule.onNode(hasText("幸福里驿站") and hasClickAction()).performClick()
        // Passes once the other station's card is gone from the list.
        until { rule.onAllNodes(otherCard).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag(useUnmergedTree = true, testTag = "code-${parcel("3-2-1008").id}").assertExists()
    }

    @Test
    fun cardShowsCodeCarrierTrackingTimesAndStorageCountdown() {
        launch(locker)
        val id = parcel("3-2-1008").id
        rule.onNodeWithTag(useUnmergedTree = true, testTag = "code-$id").assertExists()
        rule.onNodeWithText("中通").assertExists()
        rule.onNodeWithTag(useUnmergedTree = true, testTag = "tracking-$id").assertExists()
        rule.onNodeWithText("录入 ", substring = true).assertExists()
        rule.onNodeWithText("免费存放参考 · 剩余 ", substring = true).assertExists()
    }

    @Test
    fun roundCheckMarksDoneAndUndone() {
        launch(locker)
        val card = hasAnyAncestor(hasTestTag("parcel-${parcel("3-2-1008").id}"))
        // hasAnyAncestor ties the check button to this parcel's card rather than to any card with
        // the same description.
        rule.onNode(hasContentDescription("标记已取") and card).performClick()
        until { parcel("3-2-1008").taken }
        rule.onNodeWithText("已取").performClick()
        rule.onNode(hasContentDescription("恢复待取") and card).performClick()
        until { !parcel("3-2-1008").taken }
    }

    @Test
    fun swipeLeftDeletesWithUndo() {
        launch(shelf)
        val id = parcel("6-1-2201").id
        // A swipe deletes at once, without a dialog; the snackbar's undo brings the parcel back.
        rule.onNodeWithTag("parcel-$id").performTouchInput { swipeLeft() }
        until { model.parcels.isEmpty() }
        waitFor("包裹已删除")
        rule.onNodeWithText("撤销").performClick()
        until { model.parcels.size == 1 }
    }

    @Test
    fun longPressSelectsAllMarksManyAndDeletesMany() {
        launch(locker, shelf)
        rule.onNodeWithTag("parcel-${parcel("3-2-1008").id}").performTouchInput { longClick() }
        waitFor("已选 1 件")
        // The header slides in over 240 ms; the page it replaces takes no taps meanwhile.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("全选").performClick()
        waitFor("已选 2 件")
        rule.onNodeWithText("标记已取").performClick()
        until { model.parcels.all { it.taken } }

        rule.onNodeWithText("已取").performClick()
        // The list now shows taken parcels, so a long press restarts selection there.
        rule.onNodeWithTag("parcel-${parcel("6-1-2201").id}").performTouchInput { longClick() }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("全选").performClick()
        rule.onNodeWithText("删除").performClick()
        waitFor("删除所选的 2 件包裹？")
        // The dialog's button shares its text with the toolbar button, so it is matched through
        // its dialog ancestor.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        until { model.parcels.isEmpty() }
        waitFor("已删除 2 件包裹")
        // Both deleted parcels must land in trash rather than being removed for good.
        assertEquals(2, model.trash.size)
    }

    @Test
    fun busyBarShowsWhileTheModelWorks() {
        launch()
        val bar = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        // The open transaction holds the refresh in its database work.
        val database = model.store.writableDatabase
        database.beginTransaction()
        // refresh has to return a Job here, which later confirms that its work finished.
        val job = checkNotNull(model.refresh())
        until { rule.onAllNodes(bar).fetchSemanticsNodes().isNotEmpty() }
        // Ending the transaction lets the refresh finish, after which the bar must disappear.
        database.endTransaction()
        until { job.isCompleted }
        until { rule.onAllNodes(bar).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun messagesShowInTheSnackbarAndAreCleared() {
        launch()
        // A message set directly on the model is shown in the snackbar and then cleared to null by
        // the screen.
        rule.runOnIdle { model.message = "驿站已删除" }
        waitFor("驿站已删除")
        until { model.message == null }
    }

    @Test
    fun stationsIdentityCodesAndSettingsAreReachable() {
        launch(locker)
        rule.onNodeWithText("驿站").performClick()
        // The pickup list title vanishing shows that the stations page replaced the list.
        until { rule.onAllNodes(hasText("取件清单")).fetchSemanticsNodes().isEmpty() }
        waitFor("幸福里驿站")
        rule.onNodeWithText("身份码").performClick()
        waitFor("淘宝")
        rule.onNodeWithText("包裹").performClick()
        waitFor("取件清单")
        rule.onNodeWithText("设置").performClick()
        until { rule.onAllNodes(hasText("取件清单")).fetchSemanticsNodes().isEmpty() }
        // Opening settings must not leave the import open or the top panel shown.
        assertFalse(model.importing)
        assertTrue(rule.onAllNodes(hasTestTag("top-panel")).fetchSemanticsNodes().isEmpty())
    }
}
