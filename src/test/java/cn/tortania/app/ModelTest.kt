/*
 * Drives PocketModel through the launch, save and await helpers of ModelTestBase, so every test
 * starts with one saved station and waits on each asynchronous action before reading its results.
 * The tests cover importing pasted pickup and send text, merging by tracking number, the limits on
 * pending parcels and stations before activation, editing, and the delete, undo and trash cycle,
 * including the purge after the retention period. Each test builds its own model through launch.
 */
package cn.tortania.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saving, editing, deleting and the trash, through PocketModel as MainActivity creates it. */
@RunWith(RobolectricTestRunner::class)
class ModelTest : ModelTestBase() {
    /**
     * A pickup notice that names a station, a carrier and a three-part code, so parsing must yield
     * one code-mode draft.
     */
    private val pickup = "【菜鸟驿站】您的中通包裹已到达幸福里驿站，请凭取件码 3-2-1008 及时取件。"
    /**
     * A send notice spread over several lines; together the lines must form one send draft with a
     * method, a window and a product.
     */
    private val send = "寄件码：8833\n快递员将上门取件\n上门时间：明天14:00-16:00\n商品名称：蓝牙耳机"

    @Test
    fun pastedPickupAndSendDraftsAreSavedAndTheSameTrackingNumberMerges() {
        val model = launch()
        // beginImport opens the import with the pasted text, parse turns it into drafts, and
        // saveDrafts stores them, so the three must run in this order.
        model.beginImport(pickup)
        model.parse()
        // Pickup drafts are bound to the station saved by launch, so the stored parcel carries
        // station.id.
        model.await { saveDrafts(station.id, "") }
        assertEquals("已新增 1 件", model.message)
        assertFalse(model.importing)
        val parcel = model.parcels.single()
        assertEquals(listOf("3-2-1008", "中通", station.id, "code"), listOf(parcel.code, parcel.carrier, parcel.stationId, parcel.mode))

        // Send drafts are saved with an empty station id, and the sending flag comes back
        // afterwards as savedSending.
        model.beginImport(send, sending = true)
        model.parse()
        model.await { saveDrafts("", "") }
        val sent = model.parcels.single { it.mode == "send" }
        assertEquals(listOf("8833", "home", "", "蓝牙耳机"), listOf(sent.code, sent.sendMethod, sent.stationId, sent.productName))
        assertEquals(true, model.savedSending)

        // The next two drafts share a tracking number that differs only in letter case, so the
        // second updates the first instead of adding a parcel.
        model.save(Draft("5-1-1", "圆通", "短信一", trackingNumber = "YT1234567890"))
        model.save(Draft("5-1-2", "", "短信二", trackingNumber = "yt1234567890"))
        assertEquals("已更新 1 件", model.message)
        val merged = model.parcels.single { it.trackingNumber.equals("YT1234567890", true) }
        // The merged parcel takes the newer code but keeps the earlier carrier, because the second
        // draft left its carrier empty.
        assertEquals(listOf("5-1-2", "圆通"), listOf(merged.code, merged.carrier))
        // One pickup, one send and one merged parcel make three.
        assertEquals(3, model.parcels.size)
    }

    @Test
    fun behindTheUsageLimitsTheSixthPendingParcelAndASecondStationAskForActivation() {
        val model = launch()
        (1..5).forEach { model.save(Draft("1-1-$it", "", "短信 $it")) }
        assertEquals(5, model.parcels.size)
        assertNull(model.activationRequest)
        // The sixth save is refused: activationRequest is set, five parcels remain and the import
        // stays open, so the drafts can be saved again later.
        model.save(Draft("1-1-6", "", "短信 6"))
        assertTrue(model.activationRequest!!.startsWith("未激活可保留 5 件待处理包裹，当前还可添加 0 件"))
        assertEquals(5, model.parcels.size)
        assertTrue(model.importing)

        // A parcel marked done frees its place.
        model.await { mark(parcels.first()) }
        // The request is cleared by hand, so the next assertion sees only what the retried save
        // sets.
        model.activationRequest = null
        model.save(Draft("1-1-6", "", "短信 6"))
        assertNull(model.activationRequest)
        assertEquals(6, model.parcels.size)

        // A second station is refused while one exists, and the station list keeps only the one
        // saved by launch.
        model.await { saveStation(Station("pdd:S2", "第二驿站", "https://mdkd.pinduoduo.com/weixin/package?station_code=S2")) {} }
        assertEquals("未激活可保存 1 个驿站。请删除不再使用的驿站，或激活后继续添加。", model.activationRequest)
        assertEquals(listOf(station.id), model.stations.map { it.id })
    }

    @Test
    fun editChangesTheParcelAndRefusesADraftWithoutInformation() {
        val model = launch()
        model.save(Draft("2-2-2", "中通", "短信"))
        val parcel = model.parcels.single()
        var done = false
        // The code, carrier and location come from the draft and the note from its own argument;
        // source keeps the original text because the draft's source is empty; the callback runs
        // once the edit succeeds.
        model.await { edit(parcel, Draft("7-7-7", "韵达", "", location = "3 号架"), "放门口") { done = true } }
        assertTrue(done)
        val edited = model.parcels.single()
        assertEquals(listOf("7-7-7", "韵达", "3 号架", "放门口", "短信"), listOf(edited.code, edited.carrier, edited.location, edited.note, edited.source))

        // A draft with no code, carrier or location is rejected with a message, and the stored
        // parcel is left as it was.
        model.await { edit(edited, Draft("", "", "", mode = "self"), "") {} }
        assertEquals("请至少填写一项包裹信息", model.message)
        assertEquals("7-7-7", model.parcels.single().code)
    }

    @Test
    fun deleteThenUndoAndTheTrashRestoresPurgesAndForgetsAfterThirtyDays() {
        val model = launch()
        // Three drafts in one save give three parcels, and the destructuring below relies on their
        // order.
        model.save(Draft("3-3-1", "", "一"), Draft("3-3-2", "", "二"), Draft("3-3-3", "", "三"))
        val (first, second, third) = model.parcels
        // A single delete moves the parcel to the trash and also records it in deletedParcels,
        // which restoreMany uses to undo the delete.
        model.await { delete(first) }
        assertEquals(listOf(first.id), model.deletedParcels.map { it.id })
        assertEquals(listOf(first.id), model.trash.map { it.id })
        model.await { restoreMany(deletedParcels) }
        assertEquals(3, model.parcels.size)
        assertTrue(model.trash.isEmpty())

        // Two are trashed and one is restored, so only the other stays in the trash.
        model.await { deleteMany(setOf(second.id, third.id)) }
        model.await { restore(trash.single { it.id == second.id }) }
        assertEquals(setOf(first.id, second.id), model.parcels.map { it.id }.toSet())
        // first is live at this point, so it must come through this call with second.
        model.await { permanentlyDelete(setOf(third.id, first.id)) }
        // Only trashed rows go for good.
        assertTrue(model.trash.isEmpty())
        assertEquals(2, model.parcels.size)

        // A parcel trashed 30 days ago is purged on the next refresh and can no longer be restored.
        model.await { delete(second) }
        val old = model.trash.single()
        // Raw SQL back-dates the trashed row by exactly TRASH_RETENTION, which puts it at the
        // boundary of the retention period.
        model.store.writableDatabase.execSQL("UPDATE parcels SET deleted_at=? WHERE id=?", arrayOf<Any>(System.currentTimeMillis() - ParcelStore.TRASH_RETENTION, old.id))
        // The store refuses the expired row even though the copy passed in has deletedAt cleared.
        assertFalse(model.store.restore(old.copy(deletedAt = 0)))
        model.await { refresh() }
        assertTrue(model.trash.isEmpty())
        assertEquals(listOf(first.id), model.parcels.map { it.id })
    }
}
