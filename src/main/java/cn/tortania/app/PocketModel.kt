/*
 * Holds the app's parcel, station, import, backup and appearance state as Compose state, and runs
 * each storage-changing action through perform. perform launches one coroutine at a time in
 * viewModelScope and sets busy while it runs. Actions do their storage work on Dispatchers.IO,
 * then call reload, which reads stations, parcels and trash together, publishes them to the state
 * fields and updates the widget. A failed action shows its error in one of three places, chosen by
 * the error type and by whether the import flow is open. Construction starts refresh(true), and
 * awaitStartup lets callers wait for that job.
 */
package cn.tortania.app

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The database in store is opened when the model is built and closed in onCleared, together with
 * any open backup preview.
 */
class PocketModel(app: Application) : AndroidViewModel(app) {
    // Opens the database right away so it is ready before the first load.
    internal val store = ParcelStore(app).also { it.writableDatabase }
    /**
     * restoreBackup re-reads the theme, accent and reminder_hours keys, so the keys and defaults
     * there must match the ones used in these initializers.
     */
    internal val preferences = app.getSharedPreferences("appearance", Context.MODE_PRIVATE)
    /**
     * A stored value is not checked on read; orEmpty turns a null result into an empty string.
     */
    var appearance by mutableStateOf(preferences.getString("theme", "dark").orEmpty())
        private set
    var accent by mutableStateOf(preferences.getString("accent", "blue").orEmpty())
        private set
    var reminderHours by mutableStateOf(preferences.getInt("reminder_hours", 0))
        private set
    /**
     * Read once here and again after a restore; changeQuietHours is the only other path that
     * changes it.
     */
    internal var quietHours by mutableStateOf(Reminders.quietHours(app))
    internal var backupOpen by mutableStateOf(false)
    internal var backupFeedback by mutableStateOf("")
        private set
    /**
     * The Prepared value must be closed. previewBackup, cancelBackupPreview, restoreBackup and
     * onCleared each close it before replacing or dropping it.
     */
    internal var backupPreview by mutableStateOf<LocalBackup.Prepared?>(null)
        private set
    var stations by mutableStateOf(listOf<Station>())
        private set
    /**
     * Keeps stations flagged removed. stations is the same reload result with those stations
     * filtered out.
     */
    internal var parcelStations by mutableStateOf(listOf<Station>())
        private set
    var parcels by mutableStateOf(listOf<Parcel>())
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    internal var activationRequest by mutableStateOf<String?>(null)
    var importText by mutableStateOf("")
    var drafts by mutableStateOf(listOf<Draft>())
    var importSending by mutableStateOf(false)
        internal set
    var widgetAction by mutableStateOf<String?>(null)
    var importing by mutableStateOf(false)
    internal var recognizedPreview by mutableStateOf(false)
    internal var importStationId by mutableStateOf<String?>(null)
    internal var clipboardOffer by mutableStateOf<String?>(null)
    var feedback by mutableStateOf("")
        private set
    /**
     * Raised on every importFeedback call, so repeating the same text still yields a new value
     * that observers can react to.
     */
    internal var feedbackId by mutableIntStateOf(0)
        private set
    var scannedStation by mutableStateOf<Station?>(null)
    var deletedParcels by mutableStateOf(listOf<Parcel>())
    var trash by mutableStateOf(listOf<Parcel>())
        private set
    /**
     * Stays null until the first saveDrafts succeeds. It is then true only when every saved draft
     * was in send mode.
     */
    var savedSending by mutableStateOf<Boolean?>(null)
    /**
     * Declared after every state field, because perform may start running at once and writes busy.
     * busy is still false here, so a Job is returned.
     */
    private val startup = refresh(true)

    /**
     * An invalid value makes require throw to the caller, since this is not run through perform.
     * The widget is then redrawn in the background.
     */
    fun changeAppearance(value: String) {
        require(value in listOf("system", "light", "dark"))
        preferences.edit().putString("theme", value).apply()
        appearance = value
        updateWidgets()
    }

    fun changeAccent(value: String) {
        require(value in accents.keys)
        preferences.edit().putString("accent", value).apply()
        accent = value
        updateWidgets()
    }

    /**
     * Unlike the appearance and accent setters, this one does not redraw the widget.
     */
    fun changeReminderHours(value: Int) {
        require(value in listOf(0, 6, 12, 24, 48))
        preferences.edit().putInt("reminder_hours", value).apply()
        reminderHours = value
    }

    internal fun changeQuietHours(value: QuietHours) = perform { changeQuietHoursWork(this, value) }

    internal fun backupPickerUnavailable() {
        backupFeedback = "无法打开文件选择器，请检查系统文件应用是否可用"
    }

    /**
     * counts.first is the parcel count and counts.second the station count. Cancellation is
     * rethrown so it ends the job instead of being reported as a failed export. Only an
     * IllegalArgumentException message is appended to the failure text.
     */
    internal fun exportBackup(uri: Uri) = perform {
        backupFeedback = "正在导出并检查备份…"
        try {
            val counts = withContext(Dispatchers.IO) { exportBackupCount(this@PocketModel, uri) }
            backupFeedback = "备份已保存并检查完成：${counts.first} 件包裹、${counts.second} 个驿站。"
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            backupFeedback = "导出未完成，请勿卸载应用。${(error as? IllegalArgumentException)?.message.orEmpty()}"
        }
    }

    /**
     * The new preview is prepared before the old one is closed, so a failed read leaves the
     * earlier preview open and usable.
     */
    internal fun previewBackup(uri: Uri) = perform {
        backupFeedback = "正在检查备份…"
        try {
            val prepared = withContext(Dispatchers.IO) { preparePreviewWork(this@PocketModel, uri) }
            backupPreview?.close()
            backupPreview = prepared
            backupFeedback = ""
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            backupFeedback = (error as? IllegalArgumentException)?.message ?: "无法读取备份，请重新选择"
        }
    }

    /**
     * Ignored while busy, so a running restore never has its preview closed under it.
     */
    internal fun cancelBackupPreview() {
        if (busy) return
        backupPreview?.close()
        backupPreview = null
    }

    /**
     * Does nothing without a preview. On failure the preview is kept open and set, so the restore
     * can be retried with it.
     */
    internal fun restoreBackup() = perform {
        val prepared = backupPreview ?: return@perform
        backupFeedback = "正在导入…"
        try {
            val completed = withContext(Dispatchers.IO) { restoreFromPreview(prepared) }
            // The in-memory settings are reloaded from preferences and Reminders after the
            // restore. deletedParcels is cleared before the data is reloaded.
            appearance = preferences.getString("theme", "dark").orEmpty()
            accent = preferences.getString("accent", "blue").orEmpty()
            reminderHours = preferences.getInt("reminder_hours", 0)
            quietHours = Reminders.quietHours(getApplication())
            deletedParcels = emptyList()
            reload()
            backupFeedback = if (completed) {
                "导入完成，已恢复包裹、驿站、图片和设置。"
            } else {
                "数据已导入，请重启应用并检查提醒和外观设置。"
            }
            prepared.close()
            backupPreview = null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            backupFeedback = "导入未完成，请保留备份文件后重试。"
        }
    }

    /**
     * Offers only when no action, import or backup sheet is active and no offer is pending. Any
     * exception from the clipboard read leaves the offer null.
     */
    internal fun offerClipboard() {
        if (busy || importing || backupOpen || clipboardOffer != null) return
        clipboardOffer = runCatching { ClipboardAssist.candidate(getApplication()) }.getOrNull()
    }

    /**
     * Text that is not from the screen is capped at 50000 characters. Drafts whose key fields are
     * all equal are merged by distinctBy.
     */
    internal fun importRecognizedText(text: String, fromScreen: Boolean = false) {
        if (busy || importing || backupOpen) {
            message = "请完成当前操作后再试"
            return
        }
        val recognized = (if (fromScreen) ScreenImportText.parse(text) else ImportParser.screenshot(text.take(50000)))
            .filter { it.hasRecognizedInfo }
            .distinctBy { listOf(it.mode, it.code, it.carrier, it.trackingNumber, it.location, it.sendMethod, it.pickupWindow, it.productName, it.note) }
        if (recognized.isEmpty()) {
            message = "未找到包裹信息，请使用图片识别或手动录入"
            return
        }
        // The first draft decides the mode. For example, drafts in the order [send, pickup, send]
        // give sending = true and keep the two send drafts.
        val sending = recognized.first().mode == "send"
        // beginImport clears drafts and recognizedPreview, so both are set only after it.
        beginImport(if (fromScreen) recognized.joinToString("\n") { it.source } else text.take(50000), sending)
        drafts = recognized.filter { (it.mode == "send") == sending }
        recognizedPreview = true
    }

    internal fun importFeedback(text: String) {
        feedback = text
        feedbackId += 1
    }

    suspend fun awaitStartup() {
        startup?.join()
    }

    /**
     * At startup restore is true. It is passed to the purge, and stored reminders are restored
     * only after reload has published the data.
     */
    fun refresh(restore: Boolean = false) = perform {
        withContext(Dispatchers.IO) { purgeTrashAndPhotos(restore) }
        reload()
        if (restore) {
            withContext(Dispatchers.IO) { restoreStoredReminders() }
        }
    }

    /**
     * All three reads happen in one IO block, and the state fields are set only afterwards, so
     * they always come from the same read.
     */
    internal suspend fun reload() {
        val loaded = withContext(Dispatchers.IO) {
            Triple(store.stations(true), store.parcels(), store.trash())
        }
        parcelStations = loaded.first
        stations = loaded.first.filterNot { it.removed }
        parcels = loaded.second
        trash = loaded.third
        PocketWidget.update(getApplication(), loaded.second)
    }

    /**
     * Errors are swallowed. Parcels are read from store, not from the parcels state.
     */
    private fun updateWidgets() = viewModelScope.launch(Dispatchers.IO) {
        runCatching { PocketWidget.update(getApplication(), store.parcels()) }
    }

    /**
     * While busy, a new action is dropped rather than queued; a second save tap during a save
     * returns null and does nothing. A require failure shows its own message and any other error a
     * generic text. UsageLimitReached goes to activationRequest; otherwise the text goes to import
     * feedback while importing, or else to message.
     */
    private fun perform(block: suspend () -> Unit): Job? {
        if (busy) return null
        return viewModelScope.launch {
            busy = true
            try {
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val text = when (error) {
                    is IllegalArgumentException -> error.message ?: "请检查填写内容"
                    else -> "操作失败，请重试"
                }
                if (error is UsageLimitReached) activationRequest = text
                else if (importing) importFeedback(text) else message = text
            } finally {
                // Cleared even on failure or cancellation, so later actions are not blocked.
                busy = false
            }
        }
    }

    /**
     * done runs only after a successful save and reload.
     */
    fun saveStation(station: Station, done: () -> Unit) = perform {
        withContext(Dispatchers.IO) { saveStationAndDeletePhoto(station) }
        reload()
        done()
    }

    fun deleteStation(station: Station, done: () -> Unit) = perform {
        withContext(Dispatchers.IO) { deleteStationWork(this@PocketModel, station) }
        reload()
        done()
        message = "驿站已删除"
    }

    fun beginImport(text: String = "", sending: Boolean = false) {
        recognizedPreview = false
        importStationId = null
        importSending = sending
        importText = text
        drafts = emptyList()
        importing = true
        feedback = ""
    }

    fun stationImage(uri: Uri) = perform {
        scannedStation = withContext(Dispatchers.IO) { loadStationImage(uri) }
    }

    /**
     * Runs synchronously, not through perform, but still refuses while busy. Example: with
     * importSending false and 3 recognized drafts of which 1 is send, parsed has 2, and both the
     * count note and the other-page note are joined with "；". If no note applies, the fallback
     * text is used.
     */
    fun parse(append: Boolean = false) {
        if (busy) return
        if (importText.isBlank()) {
            message = "请先输入或复制包裹信息"
            return
        }
        val parsedAll = ImportParser.parse(importText)
        val recognized = parsedAll.filter { it.hasRecognizedInfo }
        val parsed = recognized
            .filter { (it.mode == "send") == importSending }
        drafts = if (append) drafts + parsed else parsed
        importFeedback(
            listOf(
                if (parsed.isEmpty()) null else "已识别 ${parsed.size} 条，请确认后保存",
                if (parsed.size == recognized.size) null else "${if (parsed.isEmpty()) "这是" else "另有"}${if (importSending) "取件" else "寄件"}信息，请到「${if (importSending) "取件" else "寄件"}」页添加",
                if (parsedAll.size == recognized.size) null
                else "已略过无可用包裹信息的内容",
            ).filterNotNull().joinToString("；").ifBlank { "未找到包裹信息，请检查内容或手动录入" },
        )
        // The input is cleared only when appending added something, so text that fails to parse
        // stays for editing.
        if (parsed.isNotEmpty() && append) importText = ""
    }

    fun images(
        uris: List<Uri>,
        sending: Boolean = importSending,
        autoKind: Boolean = false,
        extractProductPhoto: Boolean = true,
    ) = perform {
        imagesWork(this, autoKind, sending, uris, extractProductPhoto)
    }

    /**
     * These checks fail inside perform, and because importing is true their messages go to import
     * feedback. The first failing check decides the text. A blank stationId is allowed only when
     * every draft is in send mode.
     */
    fun saveDrafts(stationId: String, note: String) = perform {
        require(drafts.isNotEmpty()) { "请先添加包裹" }
        require(drafts.all { (it.mode == "send") == importSending }) { "请在对应的取件或寄件页面添加" }
        require(drafts.size <= 200) { "每批最多保存 200 件，请分批录入" }
        require(drafts.all { it.hasRequiredCredential }) { "请填写每件货架包裹的取件码或亮灯码" }
        require(drafts.all { it.hasParcelInfo(it.note.ifBlank { note }) }) { "请至少填写一项包裹信息" }
        if (stationId.isBlank()) require(drafts.all { it.mode == "send" }) { "请为取件包裹选择驿站" }
        // drafts and reminderHours are copied before the IO work, so later state changes do not
        // alter what gets saved.
        val selectedDrafts = drafts.toList()
        val reminderHours = reminderHours
        val reminderFailed = Ref.BooleanRef()
        val counts = withContext(Dispatchers.IO) {
            addDraftsAndCount(stationId, selectedDrafts, note, reminderHours, reminderFailed)
        }
        withContext(Dispatchers.IO) { clearPendingDrafts() }
        reload()
        importing = false
        savedSending = selectedDrafts.all { it.mode == "send" }
        drafts = emptyList()
        importText = ""
        // counts (3, 0) gives "已新增 3 件", and (0, 0) falls back to "已保存". A reminder failure adds
        // its suffix in both cases.
        message = listOfNotNull(
            counts.first.takeIf { it > 0 }?.let { "已新增 $it 件" },
            counts.second.takeIf { it > 0 }?.let { "已更新 $it 件" },
        ).joinToString("，").ifBlank { "已保存" } +
            if (reminderFailed.element) "，部分提醒未设置，请重试" else ""
    }

    fun edit(parcel: Parcel, draft: Draft, note: String, done: () -> Unit) = perform {
        editWork(this, parcel, draft, note, done)
    }

    fun mark(parcel: Parcel) = perform {
        withContext(Dispatchers.IO) { markWork(this@PocketModel, parcel) }
        reload()
    }

    fun remind(parcel: Parcel, at: Long) = perform {
        remindAt(parcel, at)
    }

    fun cancelReminder(parcel: Parcel) = perform {
        withContext(Dispatchers.IO) { cancelReminderWork(this@PocketModel, parcel) }
        reload()
    }

    /**
     * taken is passed through to set every listed parcel to the same state.
     */
    fun markMany(ids: Set<Long>, taken: Boolean, done: () -> Unit) = perform {
        withContext(Dispatchers.IO) { markManyWork(this@PocketModel, ids, taken) }
        reload()
        done()
    }

    fun delete(parcel: Parcel) = deleteMany(setOf(parcel.id))

    /**
     * The parcels returned by the removal are kept in deletedParcels after reload, and restoreMany
     * can take them back.
     */
    fun deleteMany(ids: Set<Long>, done: () -> Unit = {}) = perform {
        val saved = withContext(Dispatchers.IO) { deleteManyRemoved(this@PocketModel, ids) }
        reload()
        deletedParcels = saved
        done()
    }

    fun restore(parcel: Parcel) = restoreMany(listOf(parcel))

    fun restoreMany(items: List<Parcel>, done: () -> Unit = {}) = perform {
        val reminderFailed = Ref.BooleanRef()
        // This resolves to the two-argument restoreMany overload with the BooleanRef, not to this
        // method.
        withContext(Dispatchers.IO) { restoreMany(items, reminderFailed) }
        reload()
        done()
        if (reminderFailed.element) message = "包裹已恢复，请重新设置提醒"
    }

    /**
     * Keeps the photos of every parcel in store.parcels(true) and both images of each current
     * draft. Blank paths are dropped from the keep set.
     */
    internal fun cleanupPhotos() {
        ProductPhotos.cleanup(getApplication(), (
            store.parcels(true).map { it.productPhoto } + drafts.flatMap { listOf(it.productPhoto, it.imageSource) }
            ).filter { it.isNotBlank() }.toSet())
    }

    /**
     * Runs after a save: the drafts' leftover images, such as the whole screenshot kept for
     * cropping, are removed. Photos of stored parcels stay.
     */
    private fun clearPendingDrafts() {
        // Unlike cleanupPhotos, this keeps no draft images, which is why it runs only after the
        // drafts have been saved.
        ProductPhotos.cleanup(getApplication(), store.parcels(true).map { it.productPhoto }.filter { it.isNotBlank() }.toSet())
    }

    fun permanentlyDelete(ids: Set<Long>, done: () -> Unit = {}) = perform {
        withContext(Dispatchers.IO) { permanentlyDeleteWork(this@PocketModel, ids) }
        reload()
        done()
    }

    /**
     * The preview is closed before store, so nothing open remains once the model is gone.
     */
    override fun onCleared() {
        backupPreview?.close()
        store.close()
    }
}
