/*
 * Exports and imports a zip backup holding a data.json snapshot of the stations and parcels tables
 * and the appearance settings, plus the JPEG photos those rows name. export builds the archive in
 * a temp file with write, checks it with prepare, copies it to the chosen content Uri, then reads
 * the saved copy back through prepare and compares SHA-256 digests. Import runs prepare, which
 * extracts and validates into a private work directory wrapped in Prepared, then restore, which
 * copies photos under new names and replaces both tables in one transaction. write and restore
 * both lock on Reminders. restore also stores the settings in restore_settings so
 * applyPendingSettings can apply them after the commit, and the row stays if that step fails.
 */
package cn.tortania.app

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object LocalBackup {
  /**
   * Byte caps: 160 MiB for the raw archive, 128 MiB for the sum of declared entry sizes, 16 MiB
   * for data.json and 8 MiB for each photo.
   */
  private const val MAX_ARCHIVE = 160L * 1024L * 1024L
  private const val MAX_EXPANDED = 128L * 1024L * 1024L
  private const val MAX_JSON = 16L * 1024L * 1024L
  private const val MAX_PHOTO = 8L * 1024L * 1024L
  /**
   * Photo entries must sit in one of the two folders and have a 36-character name of lowercase hex
   * digits and dashes, the shape of the UUID names restore writes. The pattern allows no ".." or
   * extra slash, so extracted files stay under the work directory.
   */
  private val photoPath = Regex("(?:station_photos|product_photos)/[a-f0-9-]{36}\\.jpg")

  /**
   * Owns the extraction directory, and close deletes it, so callers close it after restore or on
   * cancel. Counts are recomputed on each access. trashCount counts parcels with deleted_at above
   * zero, and photoCount counts .jpg files on disk.
   */
  class Prepared(internal val directory: File, internal val data: JSONObject) : Closeable {
    val stationCount get() = data.getJSONArray("stations").length()
    val parcelCount get() = data.getJSONArray("parcels").length()
    val trashCount get() = data.getJSONArray("parcels").objects().count { it.getLong("deleted_at") > 0L }
    val photoCount get() = directory.walkTopDown().count { it.isFile && it.extension == "jpg" }
    val createdAt get() = data.getLong("created_at")
    override fun close() { directory.deleteRecursively() }
  }

  /**
   * Returns the parcel and station counts read from the saved copy after it has been verified.
   * Only content Uris are accepted.
   */
  fun export(context: Context, store: ParcelStore, uri: Uri): Pair<Int, Int> {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw IllegalArgumentException("请选择本机文件夹")
    val archive = File.createTempFile("backup-", ".zip", temp(context))
    try {
      write(context, store, archive)
      // Runs the same checks an import would and discards the extraction at once, so an archive
      // that could not be imported throws before anything is written to uri.
      prepare(context, archive.inputStream()).use {}
      val resolver = context.contentResolver
      // Mode "wt" truncates the target, so a shorter archive leaves no stale trailing bytes from
      // an older file.
      resolver.openOutputStream(uri, "wt")?.use { output ->
        archive.inputStream().use { it.copyTo(output) }
      } ?: error("Cannot write backup")
      // Read the saved copy back and compare it with the local archive
      return resolver.openInputStream(uri)?.use { input ->
        val savedDigest = MessageDigest.getInstance("SHA-256")
        // The DigestInputStream hashes every byte as prepare copies the stream to its end, so the
        // digest covers the whole saved file.
        prepare(context, DigestInputStream(input, savedDigest)).use { pack ->
          val original = archive.inputStream().use { stream ->
            val digest = MessageDigest.getInstance("SHA-256")
            // Hashes the local archive in 16 KiB chunks for comparison with the saved copy.
            val buffer = ByteArray(16384)
            while (true) {
              val length = stream.read(buffer)
              if (length < 0) break
              digest.update(buffer, 0, length)
            }
            digest.digest()
          }
          // A mismatch means the saved file differs from the archive written here, even if it
          // still parsed.
          require(MessageDigest.isEqual(original, savedDigest.digest())) { "保存后的文件不完整，请重新导出" }
          Pair(pack.parcelCount, pack.stationCount)
        }
      } ?: error("Cannot verify backup")
    } finally {
      // The temp archive is removed whether export succeeds or throws.
      archive.delete()
    }
  }

  /**
   * The transaction keeps both table reads as one consistent snapshot. Nothing is written to the
   * database. Holding the Reminders lock stops a restore from running in between.
   */
  internal fun write(context: Context, store: ParcelStore, archive: File) = synchronized(Reminders) {
    val db = store.writableDatabase
    db.beginTransaction()
    try {
      val stations = rows(db, "stations")
      val parcels = rows(db, "parcels")
      val settings = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
      val data = JSONObject().put("format", "TortaNia").put("version", 1)
        .put("created_at", System.currentTimeMillis()).put("stations", stations).put("parcels", parcels)
      val appearance = JSONObject()
      // Each key takes the stored preference or its default, so the settings object has exactly
      // the keys validateSettings demands.
      for ((key, fallback) in settingDefaults) appearance.put(key, settings.all[key] ?: fallback)
      data.put("settings", appearance)
      val bytes = data.toString().toByteArray()
      // Mirrors the MAX_JSON per-entry cap in prepare, so a larger snapshot is refused here rather
      // than producing a backup that cannot be imported.
      if (bytes.size > MAX_JSON) throw IllegalArgumentException("记录过多，无法生成备份")
      ZipOutputStream(archive.outputStream().buffered()).use { zip ->
        zip.putNextEntry(ZipEntry("data.json"))
        zip.write(bytes)
        zip.closeEntry()
        // references throws on any photo name that does not fit photoPath, so a malformed row
        // aborts the export.
        for (reference in references(data)) {
          val photo = File(context.filesDir, reference)
          if (!photo.isFile) throw IllegalArgumentException("部分图片缺失，请移除无法显示的图片后重试")
          if (photo.length() > MAX_PHOTO) throw IllegalArgumentException("图片过大，无法备份")
          zip.putNextEntry(ZipEntry(reference))
          photo.inputStream().use { it.copyTo(zip) }
          zip.closeEntry()
        }
      }
      // Checked after the zip stream is closed, when the file length is final.
      if (archive.length() > MAX_ARCHIVE) throw IllegalArgumentException("备份文件过大")
      db.setTransactionSuccessful()
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Only content Uris are accepted. The opened stream is closed once extraction ends.
   */
  fun prepare(context: Context, uri: Uri): Prepared {
    if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw IllegalArgumentException("请选择本机备份文件")
    val input = context.contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("无法读取备份文件")
    return input.use { prepare(context, it) }
  }

  /**
   * Copies the stream with a size cap, checks every entry's name, size and CRC while extracting,
   * parses and validates data.json, then requires the entry names to match the referenced photos
   * exactly and checks each image header. Any failure deletes the work directory.
   * IllegalArgumentException passes through, and other exceptions are wrapped in one.
   */
  internal fun prepare(context: Context, input: InputStream): Prepared {
    val directory = work(context)
    val archive = File(directory, "input.zip")
    try {
      input.use { stream -> archive.outputStream().use { target -> stream.copyLimited(target, MAX_ARCHIVE) } }
      return ZipFile(archive).use { zip ->
        val entries = zip.entries().asSequence().take(5002).toList()
        var expanded = 0L
        // Duplicate names are refused because they would extract to the same target file.
        if (entries.size !in 1..5001 || entries.map { it.name }.toSet().size != entries.size) throw IllegalArgumentException("备份内容无效")
        for (entry in entries) {
          if (entry.isDirectory || entry.name != "data.json" && !photoPath.matches(entry.name)) throw IllegalArgumentException("备份包含不支持的内容")
          val limit = if (entry.name == "data.json") MAX_JSON else MAX_PHOTO
          // An unknown size reads as -1 and fails this range check.
          if (entry.size !in 0..limit) throw IllegalArgumentException("备份内容过大或不完整")
          expanded += entry.size
          // The sum uses declared sizes. For example, sixteen 8 MiB photos total exactly 128 MiB
          // and pass, while one more byte fails.
          if (expanded > MAX_EXPANDED) throw IllegalArgumentException("备份内容过大")
          val target = File(directory, entry.name)
          target.parentFile!!.let { check(it.isDirectory || it.mkdirs()) }
          val crc = CRC32()
          zip.getInputStream(entry).use { input ->
            target.outputStream().use { output -> input.copyLimited(output, limit, crc::update) }
          }
          // The written length and the computed CRC must both match the values in the entry
          // header.
          if (target.length() != entry.size || crc.value != entry.crc) throw IllegalArgumentException("备份文件损坏，请重新导出")
        }
        val dataFile = File(directory, "data.json")
        if (!dataFile.isFile) throw IllegalArgumentException("不是取件口袋备份")
        val data = JSONObject(dataFile.readText())
        validate(data)
        val expected = references(data).toMutableSet().apply { add("data.json") }
        // The entry names must equal the referenced photos plus data.json, so both missing and
        // unreferenced photos are refused.
        if (entries.map { it.name }.toSet() != expected) throw IllegalArgumentException("备份图片缺失或内容不完整")
        for (reference in references(data)) {
          // A bounds-only decode reads the header without allocating pixels. An unreadable file
          // leaves outMimeType null and is rejected.
          val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(File(directory, reference).path, bounds)
          if (bounds.outMimeType != "image/jpeg" || bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096) throw IllegalArgumentException("备份图片无效")
        }
        // Leaves only data.json and the photos in the directory that Prepared owns.
        archive.delete()
        Prepared(directory, data)
      }
    } catch (error: Exception) {
      directory.deleteRecursively()
      if (error is IllegalArgumentException) throw error
      throw IllegalArgumentException("无法读取备份，请选择完整的取件口袋备份文件", error)
    }
  }

  /**
   * Reads to end of stream and throws once the running total exceeds limit, so exactly limit bytes
   * still pass. update sees each chunk before it is written.
   */
  private fun InputStream.copyLimited(output: OutputStream, limit: Long, update: ((ByteArray, Int, Int) -> Unit)? = null) {
    val buffer = ByteArray(16384)
    var total = 0L
    while (true) {
      val read = read(buffer)
      if (read < 0) return
      total += read
      if (total > limit) throw IllegalArgumentException("备份内容过大")
      update?.invoke(buffer, 0, read)
      output.write(buffer, 0, read)
    }
  }

  /**
   * Collects folder-relative paths from the non-blank photo fields. Rows sharing a photo name give
   * one path.
   */
  private fun references(data: JSONObject): Set<String> {
    val result = mutableSetOf<String>()
    for (station in data.getJSONArray("stations").objects()) station.getString("photo").takeIf { it.isNotBlank() }?.let { result += "station_photos/$it" }
    for (parcel in data.getJSONArray("parcels").objects()) parcel.getString("product_photo").takeIf { it.isNotBlank() }?.let { result += "product_photos/$it" }
    if (!result.all { photoPath.matches(it) }) throw IllegalArgumentException("备份图片名称无效")
    return result
  }

  /**
   * Works on a parsed copy so the photo renames and reminder resets do not change backup.data.
   * Returns true only if settings, alarms and widget all succeed; on false the database has
   * already been replaced.
   */
  fun restore(context: Context, store: ParcelStore, backup: Prepared): Boolean = synchronized(Reminders) {
    val data = JSONObject(backup.data.toString())
    validate(data)
    val created = mutableListOf<File>()
    // Copied photos are only removed while the database has not been replaced yet
    var committed = false
    try {
      val photos = mutableMapOf<String, String>()
      for (source in references(data)) {
        val folder = source.substringBefore('/')
        // A fresh UUID name keeps restored photos from overwriting files that current rows still
        // reference until the commit.
        val target = File(context.filesDir, "$folder/${UUID.randomUUID()}.jpg")
        target.parentFile!!.let { check(it.isDirectory || it.mkdirs()) }
        created += target
        File(backup.directory, source).copyTo(target)
        photos[source] = target.name
      }
      // getValue cannot miss here, because the map was filled from the same non-blank names.
      for (station in data.getJSONArray("stations").objects()) station.getString("photo").takeIf { it.isNotBlank() }?.let { station.put("photo", photos.getValue("station_photos/$it")) }
      for (parcel in data.getJSONArray("parcels").objects()) {
        parcel.getString("product_photo").takeIf { it.isNotBlank() }?.let { parcel.put("product_photo", photos.getValue("product_photos/$it")) }
        // A reminder at or before now is cleared together with its auto flag, so no past alarm is
        // restored.
        if (parcel.getLong("reminder_at") <= System.currentTimeMillis()) parcel.put("reminder_at", 0).put("reminder_auto", 0)
      }
      val db = store.writableDatabase
      // Read before the tables are cleared so the old parcels' reminders can be cancelled
      // afterwards.
      val existing = store.parcels(true)
      db.beginTransaction()
      try {
        // Parcels are cleared first and stations are inserted first, so each parcel's station_id
        // row already exists when the parcel is inserted.
        db.delete("parcels", null, null)
        db.delete("stations", null, null)
        for (table in listOf("stations", "parcels")) {
          for (row in data.getJSONArray(table).objects()) {
            val values = ContentValues()
            // validate has limited values to strings, integers, and null for station_id, so the
            // String cast covers every remaining case.
            for (key in row.keys()) when (val value = row.get(key)) {
              JSONObject.NULL -> values.putNull(key)
              is Number -> values.put(key, value.toLong())
              else -> values.put(key, value as String)
            }
            db.insertOrThrow(table, null, values)
          }
        }
        db.delete("restore_settings", null, null)
        // Written inside the same transaction, so the pending settings commit together with the
        // new rows.
        db.insertOrThrow("restore_settings", null, ContentValues().apply { put("value", data.getJSONObject("settings").toString()) })
        db.setTransactionSuccessful()
      } finally {
        db.endTransaction()
      }
      // From here on the copied photos are referenced by committed rows and must not be deleted.
      committed = true
      // Each follow-up step runs in runCatching, so one failure does not skip the rest.
      for (old in existing) runCatching { Reminders.cancelAll(context, old.id) }
      val settingsApplied = runCatching { applyPendingSettings(context, db) }.getOrDefault(false)
      val parcels = store.parcels()
      val alarms = runCatching { Reminders.restore(context, parcels.filter { !it.taken && it.deletedAt == 0L }) }.isSuccess
      val widget = runCatching { PocketWidget.update(context, parcels) }.isSuccess
      // Photo files that no remaining row names are deleted, including ones from before the
      // restore.
      val activePhotos = store.parcels(true).map { it.productPhoto }.toSet()
      runCatching { ProductPhotos.cleanup(context, activePhotos) }
      val activeStationPhotos = store.stations(true).map { it.photo }.toSet()
      runCatching { File(context.filesDir, "station_photos").listFiles()?.forEach { if (it.name !in activeStationPhotos) it.delete() } }
      return settingsApplied && alarms && widget
    } catch (error: Throwable) {
      // Before the commit, the database still points at the old files, so the copies can go.
      if (!committed) created.forEach { it.delete() }
      throw error
    }
  }

  /**
   * The UUID name gives each extraction its own directory, and mkdir must create it new.
   */
  private fun work(context: Context): File = File(temp(context), UUID.randomUUID().toString()).apply { check(mkdir()) }
  private fun temp(context: Context): File = File(context.cacheDir, "backups").apply { check(isDirectory || mkdirs()) }

  /**
   * Checks the format tag, version, record counts, field shapes, references and settings, and
   * throws IllegalArgumentException on each rule it breaks.
   */
  private fun validate(data: JSONObject) {
    if (data.getString("format") != "TortaNia" || data.getInt("version") != 1) throw IllegalArgumentException("不支持此备份，请更新取件口袋后再试")
    if (data.getLong("created_at") <= 0) throw IllegalArgumentException("备份时间无效")
    val stations = data.getJSONArray("stations").objects()
    val parcels = data.getJSONArray("parcels").objects()
    if (stations.size > 2_000 || parcels.size > 20_000) throw IllegalArgumentException("备份记录过多")
    val stationText = setOf("id", "name", "url", "location", "photo")
    val stationNumbers = setOf("locker", "free_hours", "removed")
    for (station in stations) {
      station.validateFields(stationText, stationNumbers)
      // A station id must equal the id ImportParser.station returns for the same url and name.
      require(ImportParser.station(station.getString("url"), station.getString("name")).id == station.getString("id")) { "备份站点链接无效" }
    }
    val stationIds = stations.map { it.getString("id") }
    require(stationIds.toSet().size == stationIds.size) { "备份包含重复记录" }
    val ids = parcels.map { it.getLong("id") }
    require(ids.toSet().size == ids.size) { "备份包含重复记录" }
    val parcelText = setOf("code", "carrier", "note", "source", "mode", "location", "send_method",
      "pickup_window", "product_name", "product_photo", "tracking_number")
    val parcelNumbers = setOf("id", "created", "taken", "reminder_at", "locker", "free_hours",
      "storage_notified", "reminder_auto", "deleted_at")
    for (parcel in parcels) {
      parcel.validateFields(parcelText, parcelNumbers, setOf("station_id"))
      require(parcel.getLong("id") in 1 until Long.MAX_VALUE && parcel.getLong("created") > 0 && parcel.getString("mode") in modes) { "备份包裹无效" }
      // station_id is either null or the id of a station in the same backup.
      require(parcel.isNull("station_id") || parcel.getString("station_id") in stationIds) { "备份缺少包裹所属站点" }
      require(parcel.getString("send_method") in listOf("", "home", "store", "locker")) { "备份寄件方式无效" }
      require(parcel.getString("code").length <= 80 && parcel.getString("tracking_number").length <= 40) { "备份包裹信息过长" }
    }
    validateSettings(data.getJSONObject("settings"))
    references(data)
  }

  /**
   * Keys must match exactly, with none missing and none extra. Number fields must be Int or Long,
   * which rejects decimals and numeric strings, and must not be negative. Flag fields must be 0 or
   * 1, and free_hours must be from 0 to 720.
   */
  private fun JSONObject.validateFields(text: Set<String>, numbers: Set<String>, optional: Set<String> = emptySet()) {
    require(keys().asSequence().toSet() == text + numbers + optional) { "备份字段不完整" }
    for (field in text) require(get(field) is String && getString(field).length <= 50_000) { "备份文字无效" }
    for (field in numbers) {
      require(get(field) is Int || get(field) is Long) { "备份数值无效" }
      require(getLong(field) >= 0) { "备份数值无效" }
    }
    for (field in optional) require(isNull(field) || get(field) is String) { "备份站点无效" }
    for (field in listOf("locker", "taken", "removed", "reminder_auto")) if (field in numbers) require(getLong(field) in 0..1) { "备份状态无效" }
    require(getLong("free_hours") in 0..720) { "备份存放时长无效" }
  }

  private fun validateSettings(settings: JSONObject) {
    // The key set must equal the defaults' keys, and each value must have its default's type.
    require(settings.keys().asSequence().toSet() == settingDefaults.keys) { "备份设置不完整" }
    for ((key, fallback) in settingDefaults) {
      require(when (fallback) {
        is Boolean -> settings.get(key) is Boolean
        is Int -> settings.get(key) is Int
        else -> settings.get(key) is String
      }) { "备份设置无效" }
    }
    require(settings.getString("theme") in listOf("system", "light", "dark") && settings.getString("accent") in accents) { "备份外观设置无效" }
    // The quiet times are minutes of the day, 0 to 1439, and start and end must differ.
    require(settings.getInt("reminder_hours") in listOf(0, 6, 12, 24, 48) &&
      settings.getInt("quiet_start") in 0..1439 && settings.getInt("quiet_end") in 0..1439 &&
      settings.getInt("quiet_start") != settings.getInt("quiet_end")) { "备份提醒设置无效" }
  }

  /**
   * Returns true when nothing is pending. The row is deleted in the same transaction only after
   * the preferences commit succeeds, so a failed commit or invalid JSON leaves it for a later
   * call.
   */
  internal fun applyPendingSettings(context: Context, db: SQLiteDatabase): Boolean {
    db.beginTransaction()
    try {
      val value = db.rawQuery("SELECT value FROM restore_settings", null).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
      } ?: return db.setTransactionSuccessful().let { true }
      val settings = JSONObject(value).also(::validateSettings)
      val appearance = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
      for ((key, fallback) in settingDefaults) when (fallback) {
        is Boolean -> appearance.putBoolean(key, settings.getBoolean(key))
        is Int -> appearance.putInt(key, settings.getInt(key))
        else -> appearance.putString(key, settings.getString(key))
      }
      if (!appearance.commit()) return false
      db.delete("restore_settings", null, null)
      db.setTransactionSuccessful()
      return true
    } finally {
      db.endTransaction()
    }
  }

  /**
   * Turns each row, in rowid order, into an object keyed by column name. Integers become Long,
   * nulls become JSONObject.NULL, and any other type is read with getString.
   */
  private fun rows(db: SQLiteDatabase, table: String): JSONArray = JSONArray().apply {
    db.rawQuery("SELECT * FROM $table ORDER BY rowid", null).use { cursor ->
      while (cursor.moveToNext()) put(JSONObject().apply {
        for (index in cursor.columnNames.indices) put(cursor.columnNames[index], when (cursor.getType(index)) {
          Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
          Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
          else -> cursor.getString(index)
        })
      })
    }
  }

  /**
   * Lists the array's elements as JSONObjects, in index order.
   */
  private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

  /**
   * The order, keys and value types here define the settings that write saves, validateSettings
   * accepts and applyPendingSettings applies.
   */
  private val settingDefaults = linkedMapOf<String, Any>("theme" to "dark", "accent" to "blue",
    "reminder_hours" to 0, "quiet_enabled" to true, "quiet_start" to 0, "quiet_end" to 360)
}
