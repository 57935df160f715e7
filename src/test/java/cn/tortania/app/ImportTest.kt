/*
 * Compose tests of adding parcels: pasted and shared pickup text, send text, clipboard offers,
 * editing, and product photos. Each test launches MainActivity and drives the UI by test tags.
 * launch fetches PocketModel from the activity, and waitFor idles the main looper on every check,
 * so asynchronous saves become visible before assertions. Most tests seed a station through
 * ParcelStore first because a pickup parcel needs one to be saved;
 * pickupDraftWithoutStationIsNotSaved checks that case. scenario is kept so a test can reach the
 * activity later, as the photo test does.
 */
package cn.tortania.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Sample pickup message. The tests expect the code 3-2-1008, its carrier and station CN_01 to
     * be taken from it.
     */
    private val pickup = "【菜鸟驿站】您的中通包裹已到达幸福里驿站，请凭取件码 3-2-1008 及时取件。"

    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Written straight to the store before launch, so the model finds the station when it loads at
     * startup.
     */
    private fun station() = ParcelStore(context).use { it.save(Station("CN_01", "幸福里驿站", "https://example.invalid/s")) }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): PocketModel {
        lateinit var model: PocketModel
        // The lateinit local is assigned inside onActivity, so model can be read once launch has
        // returned the scenario.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { model = ViewModelProvider(it)[PocketModel::class.java] }
        waitFor { !model.busy }
        return model
    }

    // The model's coroutines come back through the main looper, which the wait runs on each check.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun saveAndWait(model: PocketModel) {
        rule.onNodeWithTag("import-save").performClick()
        // Waits for both a saved parcel and the end of the import flow, so callers can use
        // parcels.single() right away.
        waitFor { model.parcels.isNotEmpty() && !model.importing }
    }

    @Test
    fun pastedPickupTextIsParsedSavedAndListed() {
        station()
        val model = launch()
        rule.onNodeWithContentDescription("添加包裹").performClick()
        rule.onNodeWithTag("import-text").performTextInput(pickup)
        rule.onNodeWithTag("import-parse").performClick()
        rule.onNodeWithText("已识别 1 条，请确认后保存").assertExists()
        saveAndWait(model)
        val parcel = model.parcels.single()
        assertEquals("CN_01", parcel.stationId)
        assertEquals("中通", parcel.carrier)
        rule.onNodeWithTag("code-${parcel.id}", useUnmergedTree = true).assertExists()
    }

    @Test
    fun sendTextIsSavedWithoutStation() {
        val model = launch()
        // runOnIdle sets the action once the UI is idle; add_send opens the send import, as the
        // title check below confirms.
        rule.runOnIdle { model.widgetAction = "add_send" }
        rule.onNodeWithText("添加寄件").assertExists()
        rule.onNodeWithTag("import-text").performTextInput("寄件码：8833\n快递员将上门取件\n上门时间：明天14:00-16:00\n商品名称：蓝牙耳机")
        rule.onNodeWithTag("import-parse").performClick()
        saveAndWait(model)
        val parcel = model.parcels.single()
        // A send picked up at home is saved with a blank stationId. The expected values are mode
        // send, method home and code 8833.
        assertEquals(listOf("send", "home", "8833", ""), listOf(parcel.mode, parcel.sendMethod, parcel.code, parcel.stationId))
        rule.onNodeWithTag("pickup-time-${parcel.id}", useUnmergedTree = true).assertExists()
    }

    @Test
    fun sharedTextOpensTheImport() {
        station()
        // ACTION_SEND with text/plain and EXTRA_TEXT is how another app shares text. The import
        // opens on its own, so the test only taps parse.
        val model = launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pickup))
        waitFor { model.importing }
        rule.onNodeWithTag("import-parse").performClick()
        saveAndWait(model)
        assertEquals("3-2-1008", model.parcels.single().code)
    }

    @Test
    fun clipboardOfferOpensRecognizedPreview() {
        station()
        // The clipboard offer is enabled and the clip set before launch, so the text is already
        // present when the app starts.
        ClipboardAssist.setEnabled(context, true)
        context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("sms", pickup))
        val model = launch()
        waitFor { model.importing }
        rule.onNodeWithTag("recognized-preview").assertExists()
        rule.onNodeWithText("3-2-1008").assertExists()
        // The recognized preview saves directly from its own button, without the import-save tag.
        rule.onNodeWithText("保存").performClick()
        waitFor { model.parcels.isNotEmpty() }
        assertEquals("CN_01", model.parcels.single().stationId)
    }

    @Test
    fun editChangesTheSavedParcel() {
        station()
        // Seeds a parcel directly in the store, so the edit dialog has something to open.
        ParcelStore(context).use { it.add("CN_01", listOf(Draft("3-2-1008", "中通", "")), "", mutableSetOf()) }
        val model = launch()
        val parcel = model.parcels.single()
        rule.onNodeWithTag("parcel-${parcel.id}").performClick()
        rule.onNodeWithTag("draft-code").performTextReplacement("5-1-2233")
        rule.onNodeWithTag("edit-save").performClick()
        // Waits on the model's value rather than the screen, so the edit is known to be stored
        // before the dialog is checked.
        waitFor { model.parcels.single().code == "5-1-2233" }
        rule.onNodeWithTag("edit-dialog").assertDoesNotExist()
    }

    @Test
    fun blankPasteShowsItsMessage() {
        launch()
        rule.onNodeWithContentDescription("添加包裹").performClick()
        // Tapping parse with nothing typed shows the prompt message instead of drafts.
        rule.onNodeWithTag("import-parse").performClick()
        rule.onNodeWithText("请先输入或复制包裹信息").assertExists()
    }

    @Test
    fun pickupDraftWithoutStationIsNotSaved() {
        val model = launch()
        rule.onNodeWithContentDescription("添加包裹").performClick()
        rule.onNodeWithTag("import-text").performTextInput(pickup)
        rule.onNodeWithTag("import-parse").performClick()
        rule.onNodeWithTag("import-save").assertIsNotEnabled()
        rule.onNodeWithText("还没有驿站，先添加驿站").assertExists()
        // The model refuses a pickup batch without a station too.
        rule.runOnIdle { model.saveDrafts("", "") }
        rule.onNodeWithText("请为取件包裹选择驿站").assertExists()
        // Reads a fresh ParcelStore so the check covers the database, not only the model's list.
        assertEquals(0, ParcelStore(context).use { it.parcels().size })
    }

    @Test
    fun productPhotoIsPickedCroppedAndShown() {
        station()
        ParcelStore(context).use { it.add("CN_01", listOf(Draft("3-2-1008", "中通", "")), "", mutableSetOf()) }
        val picture = File(context.cacheDir, "product.png")
        // A 200 by 100 solid red PNG in the cache directory serves as the picked image.
        picture.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val model = launch()
        val parcel = model.parcels.single()
        rule.onNodeWithTag("parcel-${parcel.id}").performClick()
        rule.onNodeWithText("添加商品图片").performScrollTo().performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            // The picker's result is fed back by hand through the shadow activity, with its data
            // Uri pointing at the PNG file.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        // The assertion is retried inside runCatching until the crop dialog's button is enabled,
        // instead of failing on the first check.
        waitFor { runCatching { rule.onNodeWithText("使用图片").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("使用图片").performClick()
        waitFor { rule.onAllNodesWithTag("crop-dialog").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("edit-save").performClick()
        waitFor { model.parcels.single().productPhoto.isNotBlank() }
        // The stored productPhoto value must resolve through ProductPhotos.file to a file that
        // exists.
        assertTrue(ProductPhotos.file(context, model.parcels.single().productPhoto)!!.exists())
        rule.onNodeWithContentDescription("商品图片", useUnmergedTree = true).assertExists()
    }
}
