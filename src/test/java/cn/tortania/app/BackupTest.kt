/*
 * Tests backup export and import through PocketModel. A content Uri is served from one file in the
 * cache directory, so the export writes the file that the preview later reads. The first test
 * exports, changes the appearance and wipes all parcels and trash, then previews and restores.
 * Everything checked afterwards must therefore come from the backup. The second test offers a
 * plain-text file and expects a refusal with no data changed.
 */
package cn.tortania.app

import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Backup export to a file and import with its preview, through PocketModel. */
@RunWith(RobolectricTestRunner::class)
class BackupTest : ModelTestBase() {
    /** A document the user picked: a content Uri backed by a file. */
    private fun document(name: String): Uri {
        // One Uri gets both an output and an input supplier over the same file, mirroring a
        // document picked once and reopened.
        val uri = Uri.parse("content://cn.tortania.test.documents/$name")
        val file = File(context.cacheDir, name)
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    @Test
    fun anExportedBackupIsPreviewedWithItsCountsAndReplacesTheData() {
        val model = launch()
        model.save(Draft("8-8-1", "中通", "一"), Draft("8-8-2", "", "二"))
        // The deleted parcel moves to trash, which is why the preview counts 2 parcels with 1 of
        // them in trash.
        model.await { delete(parcels.single { it.code == "8-8-1" }) }
        val uri = document("backup.zip")
        model.await { exportBackup(uri) }
        assertEquals("备份已保存并检查完成：2 件包裹、1 个驿站。", model.backupFeedback)

        // The appearance is changed only after the export, so reading "dark" after the restore
        // proves settings came from the backup.
        model.changeAppearance("light")
        model.await { deleteMany(parcels.map { it.id }.toSet()) }
        // Deleting and then permanently deleting empties both the parcel list and the trash before
        // the restore.
        model.await { permanentlyDelete(trash.map { it.id }.toSet()) }
        model.await { previewBackup(uri) }
        val preview = model.backupPreview!!
        assertEquals(listOf(2, 1, 1, 0), listOf(preview.parcelCount, preview.stationCount, preview.trashCount, preview.photoCount))
        model.await { restoreBackup() }
        assertEquals("导入完成，已恢复包裹、驿站、图片和设置。", model.backupFeedback)
        assertNull(model.backupPreview)
        assertEquals(listOf("8-8-2"), model.parcels.map { it.code })
        assertEquals(listOf("8-8-1"), model.trash.map { it.code })
        assertEquals(listOf(station), model.stations)
        assertEquals("dark", model.appearance)
    }

    @Test
    fun aFileThatIsNoBackupIsRefusedBeforeAnythingChanges() {
        val model = launch()
        model.save(Draft("8-8-3", "", "三"))
        val uri = document("notes.zip")
        // Overwrites the document's file with plain text, so previewBackup reads something that is
        // not a backup archive.
        File(context.cacheDir, "notes.zip").writeText("取件码 1-2-3")
        model.await { previewBackup(uri) }
        assertEquals("无法读取备份，请选择完整的取件口袋备份文件", model.backupFeedback)
        assertNull(model.backupPreview)
        assertEquals(listOf("8-8-3"), model.parcels.map { it.code })
    }
}
