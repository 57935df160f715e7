/*
 * Drives the stations page of MainActivity under Robolectric. Each test calls open, which launches
 * the activity straight onto that page, takes its PocketModel and seeds any stations. The test
 * then works the Compose UI by its visible labels and checks the model, started intents, the
 * clipboard or toasts. The helpers share the lateinit activity, model and scenario that open sets,
 * so open must run before any of them, and close ends the scenario after each test. Scanner and
 * picker results are faked by taking the next started-for-result intent and answering it. QR
 * images are drawn with ZXing and served from a registered content Uri.
 */
package cn.tortania.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.widget.Button
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.client.android.Intents
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Stations (J12–J14) on page 1 of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var activity: MainActivity
    private lateinit var model: PocketModel
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The tests expect this link to become station id "pdd:S1" and the Cainiao link below to
     * become "C100".
     */
    private val pdd = "https://mdkd.pinduoduo.com/weixin/package?station_code=S1"
    private val cainiao = "https://page.cainiao.com/xiniao-web/xn-h5-earningsTab/#/combined-pickup-code-relink?stationCode=C100"

    private fun open(vararg stations: Station) {
        // The widget_action extra "stations" is what lands the activity on the stations page. The
        // model comes from the same activity as owner, so it is the instance the UI uses.
        scenario = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("widget_action", "stations"))
            .onActivity { activity = it }
        model = ViewModelProvider(activity)[PocketModel::class.java]
        idle()
        // Idling after each save runs the saves one after another, so all seeded stations exist
        // before the test goes on. The empty lambda drops each save's callback.
        stations.forEach { model.saveStation(it) {}; idle() }
    }

    @After
    fun close() = scenario.close()

    /** Runs the main looper too, where the model's work comes back. */
    private fun idle(until: () -> Boolean = { !model.busy }) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); until() }.also { rule.waitForIdle() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { idle() }

    /** Clicks and returns the activity that started, read before anything else runs. */
    private fun started(text: String): Intent? {
        // The scroll may fail, as it does for a node with no scrollable ancestor; the click still
        // runs. nextStartedActivity is null when the click started nothing, which the last test
        // relies on.
        rule.onNodeWithText(text).run { runCatching { performScrollTo() }; performClick() }
        return shadowOf(activity.application).nextStartedActivity
    }

    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { idle() }

    private fun menu(item: String) {
        // The station's options are reached through the button with this content description;
        // click then idles after picking the item.
        rule.onNodeWithContentDescription("驿站选项").performClick()
        click(item)
    }

    /** A PNG holding the QR codes of the given texts side by side, as a picked image's content Uri. */
    private fun qrImage(vararg texts: String): Uri {
        // Each text gets its own 300 px square. With three texts the bitmap is 900×300 and the
        // second code fills x 300–599. Set modules are drawn black and the rest white.
        val size = 300
        val bitmap = Bitmap.createBitmap(size * texts.size, size, Bitmap.Config.ARGB_8888)
        texts.forEachIndexed { index, text ->
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            for (x in 0 until size) for (y in 0 until size) {
                bitmap.setPixel(index * size + x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The hash of the joined texts gives each set of texts its own Uri. The supplier makes a
        // fresh stream on every read, so the image can be decoded more than once.
        val uri = Uri.parse("content://media/picker/${texts.joinToString().hashCode()}.png")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }

    private fun scanResult(data: Intent) {
        click("扫码添加")
        // Clicking scan must have started an activity for result. Answering it with RESULT_OK and
        // the given data makes it look as if the scanner returned.
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, data)
    }

    @Test
    fun aScannedStationCodeOpensTheDialogAndIsSaved() {
        open()
        scanResult(Intent().putExtra(Intents.Scan.RESULT, "https://example.com/"))
        // The message is read straight after the result, before the next idle.
        assertEquals("这个二维码不是支持的驿站链接，可尝试粘贴取件页面链接", model.message)
        idle()

        scanResult(Intent().putExtra(Intents.Scan.RESULT, cainiao))
        idle()
        rule.onNodeWithText("名称").performTextReplacement("幸福里驿站")
        rule.onNodeWithText("地点").performTextInput("3 号楼")
        rule.onNodeWithText("免费保管时长（小时）").performTextInput("48")
        click("保存")
        // The id C100 comes from the link's stationCode and freeHours from the typed 48; the other
        // Station values keep their defaults.
        assertEquals(listOf(Station("C100", "幸福里驿站", cainiao, "3 号楼", freeHours = 48)), model.stations)
    }

    @Test
    fun theScannersAlbumButtonReadsTheQrCodeInAnImage() {
        open()
        // The themed scanner's album button ends it with SELECT_ALBUM instead of a code.
        val scanner = Robolectric.buildActivity(StationScanActivity::class.java).create().get()
        scanner.findViewById<Button>(R.id.scan_album).performClick()
        val album = shadowOf(scanner).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        scanResult(album)
        idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(qrImage(pdd)))
        idle()
        click("保存")
        // No name was typed, so the saved name "拼多多驿站 S1" comes from the station code alone.
        assertEquals(listOf(Station("pdd:S1", "拼多多驿站 S1", pdd)), model.stations)
    }

    @Test
    fun qrImagesNeedExactlyOneSupportedStationCode() {
        open()
        // Two copies of the same PDD code beside an unsupported one still give one station:
        // duplicates of one id count once, and the unsupported code is skipped.
        assertEquals("pdd:S1", QrImages.station(context, qrImage(pdd, "https://example.com/", pdd)).id)
        assertEquals("识别到的二维码不是支持的驿站入口", assertThrows(IllegalArgumentException::class.java) {
            QrImages.station(context, qrImage("https://example.com/"))
        }.message)
        assertEquals("图片内有多个驿站二维码，请裁剪后选择一个", assertThrows(IllegalArgumentException::class.java) {
            QrImages.station(context, qrImage(pdd, cainiao))
        }.message)
        assertEquals("请选择本机相册中的图片", assertThrows(IllegalArgumentException::class.java) {
            // A file Uri is refused; only the picker's content Uris are accepted.
            QrImages.station(context, Uri.fromFile(File("/tmp/qr.png")))
        }.message)
    }

    @Test
    fun aPastedLinkAddsAStation() {
        open()
        click("粘贴链接")
        // This link has a stationCode but is not a supported page. The save is refused with an
        // error and the dialog stays open, so the same field can be replaced.
        rule.onNodeWithText("驿站链接").performTextInput("https://example.com/?stationCode=1")
        click("保存")
        rule.onNodeWithText("不是支持的驿站取件页面").assertExists()
        rule.onNodeWithText("驿站链接").performTextReplacement(pdd)
        rule.onNodeWithText("名称").performTextInput("楼下驿站")
        click("保存")
        assertEquals(listOf(Station("pdd:S1", "楼下驿站", pdd)), model.stations)
    }

    @Test
    fun editChangesNameLocationLockerHoursAndPhoto() {
        open(Station("pdd:S1", "楼下驿站", pdd))
        menu("编辑")
        rule.onNodeWithText("名称").performTextReplacement("北门驿站")
        rule.onNodeWithText("地点").performTextInput("北门")
        rule.onNodeWithText("免费保管时长（小时）").performTextInput("24")
        // Picks the only toggleable node inside the dialog tagged "station-dialog". Switching it
        // on gives the true in the expected Station below.
        rule.onNode(isToggleable() and hasAnyAncestor(hasTestTag("station-dialog"))).performScrollTo().performClick()
        scrollClick("相册")
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(qrImage(pdd)))
        // Waits for the "移除" control to appear, which shows the photo has loaded, instead of
        // waiting on busy.
        idle { rule.onAllNodesWithText("移除").fetchSemanticsNodes().isNotEmpty() }
        click("保存")
        val edited = model.stations.single()
        // The photo value is taken from the result because the code generates it. The next line
        // checks that it names a real file.
        assertEquals(Station("pdd:S1", "北门驿站", pdd, "北门", true, 24, edited.photo), edited)
        assertTrue(StationPhotos.file(context, edited.photo)!!.isFile)
    }

    @Test
    fun deleteKeepsTheParcelsAndTheirStation() {
        val station = Station("pdd:S1", "楼下驿站", pdd)
        open(station)
        // The parcels are added through the model without the UI, tied to the station's id.
        model.beginImport()
        model.drafts = listOf(Draft("1-2-3", "中通", "短信"))
        model.saveDrafts(station.id, "")
        idle()
        // A save returns to the parcel list.
        click("驿站")
        menu("删除")
        rule.onNodeWithText("删除“楼下驿站”？").assertExists()
        click("删除")
        assertTrue(model.stations.isEmpty())
        assertEquals(station.id, model.parcels.single().stationId)
        // The station leaves stations but stays in parcelStations as a copy marked removed, so its
        // parcels still find their station.
        assertEquals(listOf(station.copy(removed = true)), model.parcelStations)
    }

    @Test
    fun aSharedLinkParsesBackAndAddsTheStationElsewhere() {
        val station = Station("C100", "幸福里驿站", cainiao, "3 号楼")
        open(station)
        menu("分享")
        click("复制分享链接")
        val link = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Only the scheme, version, platform and code at the start are fixed; the query after them
        // is left open.
        assertTrue(link.startsWith("tortania://station?v=1&platform=taobao&code=C100&"))
        assertEquals(listOf("C100", "幸福里驿站", "3 号楼"), StationShare.parse(link).let { listOf(it.id, it.name, it.location) })
        // Waits until the image button is enabled rather than on busy.
        idle { runCatching { rule.onNodeWithText("分享图片").assertIsEnabled() }.isSuccess }
        val chooser = started("分享图片")!!
        // The started intent is a chooser that wraps the real share intent in EXTRA_INTENT. That
        // intent's stream must be a content Uri.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.scheme)
        click("取消")

        // On another device the pasted link brings the name and location with it.
        model.deleteStation(station) {}
        idle()
        click("粘贴链接")
        rule.onNodeWithText("驿站链接").performTextInput(link)
        click("保存")
        val added = model.stations.single()
        assertEquals(listOf("C100", "幸福里驿站", "3 号楼"), listOf(added.id, added.name, added.location))
    }

    @Test
    fun theOfficialPageOpensInItsAppOrFallsBackToTheBrowser() {
        open(Station("pdd:S1", "楼下驿站", pdd))
        val app = started("取件页")!!
        // With the official app present, the link is rewritten to the app's own scheme and aimed
        // at its package.
        assertEquals("com.xunmeng.pinduoduo", app.`package`)
        assertEquals("pinduoduo://com.xunmeng.pinduoduo/mdkd/package?station_code=S1", app.dataString)

        // Without the app the page opens in a browser, and without one either the user is told.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("browser", "browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        // Registers a browser that handles https VIEW intents with the default and browsable
        // categories.
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
        val web = started("取件页")!!
        assertNull(web.`package`)
        assertEquals(pdd, web.dataString)
        // The browser fallback keeps the https link, sets no package and carries a selector in the
        // app-browser category.
        assertTrue(web.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))

        shadowOf(activity.packageManager).removeActivity(browser)
        // With the browser removed, this button starts nothing and a toast tells the user instead.
        assertNull(started("搜索包裹"))
        assertEquals("没有可用的官方应用或浏览器", ShadowToast.getTextOfLatestToast())
    }
}
