/*
 * Stores pickup stations and parcels in a local SQLite database at schema version 11 and maps rows
 * to `Station` and `Parcel` values. A fresh install gets the whole schema from onCreate, while
 * older databases are brought forward step by step in onUpgrade. `add` checks each draft, then
 * either merges it into one matching parcel or inserts a new row. All drafts in one call share a
 * single transaction and are followed by a usage-limit check. Parcels are soft-deleted by stamping
 * `deleted_at`, which moves them to a trash list. From there they can be restored, removed for
 * good, or purged once `TRASH_RETENTION` has passed.
 */
package cn.tortania.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction

/** Owns the local SQLite schema. */
class ParcelStore(private val context: Context) :
    SQLiteOpenHelper(context, "parcels.db", null, 11) {

    /**
     * SQLite leaves foreign keys off on each new connection, and onConfigure runs before create,
     * upgrade and open. Turning them on here makes `parcels.station_id` checked against
     * `stations.id` on every connection.
     */
    override fun onConfigure(db: SQLiteDatabase) = db.setForeignKeyConstraintsEnabled(true)

    /**
     * Runs after any create or upgrade has finished, so `LocalBackup.applyPendingSettings` always
     * receives a database that already has the version-11 tables, including `restore_settings`.
     */
    override fun onOpen(db: SQLiteDatabase) { LocalBackup.applyPendingSettings(context, db) }

    /**
     * A fresh install never runs onUpgrade, so these statements must match the columns that the
     * upgrade steps add, column for column.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE restore_settings(value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE stations(id TEXT PRIMARY KEY, name TEXT NOT NULL, url TEXT NOT NULL, location TEXT NOT NULL DEFAULT '', locker INTEGER NOT NULL DEFAULT 0, free_hours INTEGER NOT NULL DEFAULT 0, photo TEXT NOT NULL DEFAULT '', removed INTEGER NOT NULL DEFAULT 0)")
        // `station_id` may be NULL, which `add` uses for send-mode parcels that have no station.
        // Stations are flagged as removed rather than deleted, so parcel rows that point to them
        // still satisfy the foreign key.
        db.execSQL("CREATE TABLE parcels(id INTEGER PRIMARY KEY AUTOINCREMENT, station_id TEXT REFERENCES stations(id), code TEXT NOT NULL, carrier TEXT NOT NULL, note TEXT NOT NULL, source TEXT NOT NULL, created INTEGER NOT NULL, taken INTEGER NOT NULL DEFAULT 0, mode TEXT NOT NULL DEFAULT 'code', reminder_at INTEGER NOT NULL DEFAULT 0, locker INTEGER NOT NULL DEFAULT 0, free_hours INTEGER NOT NULL DEFAULT 0, location TEXT NOT NULL DEFAULT '',send_method TEXT NOT NULL DEFAULT '',pickup_window TEXT NOT NULL DEFAULT '',product_name TEXT NOT NULL DEFAULT '',product_photo TEXT NOT NULL DEFAULT '',storage_notified INTEGER NOT NULL DEFAULT 0,reminder_auto INTEGER NOT NULL DEFAULT 0,tracking_number TEXT NOT NULL DEFAULT '',deleted_at INTEGER NOT NULL DEFAULT 0)")
    }

    /**
     * Every block whose version is above `oldVersion` runs, in order. For example, upgrading from
     * 3 runs steps 4 through 11. The order matters, because step 5 copies the columns that steps 2
     * and 4 add.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE parcels ADD COLUMN mode TEXT NOT NULL DEFAULT 'code'")
            db.execSQL("ALTER TABLE parcels ADD COLUMN reminder_at INTEGER NOT NULL DEFAULT 0")
            // Existing rows with an empty code are given the `self` mode instead of the new
            // default `code`.
            db.execSQL("UPDATE parcels SET mode='self' WHERE code=''")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE stations ADD COLUMN location TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE stations ADD COLUMN locker INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE stations ADD COLUMN free_hours INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE parcels ADD COLUMN locker INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE parcels ADD COLUMN free_hours INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE parcels ADD COLUMN location TEXT NOT NULL DEFAULT ''")
            // Parcels at a locker station take the locker flag and that station's free hours.
            // COALESCE turns a missing station value into 0.
            db.execSQL("UPDATE parcels SET locker=1,free_hours=COALESCE((SELECT free_hours FROM stations WHERE stations.id=parcels.station_id),0) WHERE station_id IN (SELECT id FROM stations WHERE locker=1)")
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE stations ADD COLUMN photo TEXT NOT NULL DEFAULT ''")
            // The counter is read before the table is dropped, because DROP TABLE also removes the
            // table's sqlite_sequence row. If that row is missing, 0 is used.
            val generated = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name='parcels'", null).use {
                if (it.moveToFirst()) it.getLong(0) else 0L
            }
            db.execSQL("CREATE TABLE parcels_v5(id INTEGER PRIMARY KEY AUTOINCREMENT, station_id TEXT REFERENCES stations(id), code TEXT NOT NULL, carrier TEXT NOT NULL, note TEXT NOT NULL, source TEXT NOT NULL, created INTEGER NOT NULL, taken INTEGER NOT NULL DEFAULT 0, mode TEXT NOT NULL DEFAULT 'code', reminder_at INTEGER NOT NULL DEFAULT 0, locker INTEGER NOT NULL DEFAULT 0, free_hours INTEGER NOT NULL DEFAULT 0, location TEXT NOT NULL DEFAULT '')")
            // The copy is positional, so the SELECT list must follow the column order of
            // `parcels_v5`. Ids are copied as they stand, which keeps every existing id.
            db.execSQL("INSERT INTO parcels_v5 SELECT id,station_id,code,carrier,note,source,created,taken,mode,reminder_at,locker,free_hours,location FROM parcels")
            db.execSQL("DROP TABLE parcels")
            db.execSQL("ALTER TABLE parcels_v5 RENAME TO parcels")
            // The copy's sequence only reaches the highest surviving id, so the larger of the two
            // values is kept. Example: the old seq was 40 but the surviving ids end at 35, so seq
            // becomes 40. An empty copy leaves no sequence row, so one is inserted with the old seq.
            db.execSQL("UPDATE sqlite_sequence SET seq=MAX(seq,?) WHERE name='parcels'", arrayOf<Any>(generated))
            db.execSQL("INSERT INTO sqlite_sequence(name,seq) SELECT 'parcels',? WHERE NOT EXISTS (SELECT 1 FROM sqlite_sequence WHERE name='parcels')", arrayOf<Any>(generated))
        }
        if (oldVersion < 6) {
            // The four names are fixed literals, so string interpolation only ever puts these
            // column names into the SQL.
            listOf("send_method", "pickup_window", "product_name", "product_photo").forEach {
                db.execSQL("ALTER TABLE parcels ADD COLUMN $it TEXT NOT NULL DEFAULT ''")
            }
            db.execSQL("ALTER TABLE parcels ADD COLUMN storage_notified INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 7) db.execSQL("ALTER TABLE parcels ADD COLUMN reminder_auto INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 8) db.execSQL("ALTER TABLE parcels ADD COLUMN tracking_number TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 9) db.execSQL("ALTER TABLE parcels ADD COLUMN deleted_at INTEGER NOT NULL DEFAULT 0")
        if (oldVersion < 10) db.execSQL("ALTER TABLE stations ADD COLUMN removed INTEGER NOT NULL DEFAULT 0")
        // IF NOT EXISTS makes this step harmless if the table is already there.
        if (oldVersion < 11) db.execSQL("CREATE TABLE IF NOT EXISTS restore_settings(value TEXT NOT NULL)")
    }

    /**
     * Removed stations are hidden unless `includeRemoved` is set. Ordering by rowid returns
     * stations in the order they were inserted. The column indexes are positional and must match
     * the `Station` constructor.
     */
    fun stations(includeRemoved: Boolean = false) = readableDatabase.rawQuery("SELECT id,name,url,location,locker,free_hours,photo,removed FROM stations${if (includeRemoved) "" else " WHERE removed=0"} ORDER BY rowid", null).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                Station(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4) != 0,
                    cursor.getInt(5),
                    cursor.getString(6),
                    cursor.getInt(7) != 0,
                ),
            )
        }
    }

    fun save(station: Station) {
        // The range is checked before the transaction opens, so bad input throws
        // `IllegalArgumentException` without writing anything.
        require(station.freeHours in 0..720) { "免费时长应为 0–720 小时" }
        writableDatabase.transaction {
            // Only active stations are counted. Saving the id of a removed station therefore
            // counts as a new station in the `UsageLimits.station` check.
            val current = stations()
            UsageLimits.station(PersonalLicense.saved(context) != null, current.size, current.any { it.id == station.id })
            val values = ContentValues().apply {
                // `removed` is reset to 0, so saving a station that was removed brings it back.
                put("name", station.name); put("url", station.url); put("location", station.location.trim()); put("locker", if (station.locker) 1 else 0); put("free_hours", station.freeHours); put("photo", station.photo); put("removed", 0)
            }
            // The code tries an update first and inserts only when no row changed. An existing
            // station keeps its rowid, and with it its place in the order from `stations()`.
            if (writableDatabase.update("stations", values, "id=?", arrayOf(station.id)) == 0) {
                values.put("id", station.id)
                writableDatabase.insertOrThrow("stations", null, values)
            }
        }
    }

    /**
     * A soft removal that sets the flag and clears the photo. The row stays, so parcels that
     * reference it are not touched and their foreign keys stay valid.
     */
    fun deleteStation(id: String) {
        writableDatabase.update("stations", ContentValues().apply {
            put("removed", 1)
            put("photo", "")
        }, "id=?", arrayOf(id))
    }

    /**
     * Returns newest parcels first, with id breaking ties between equal `created` times. A NULL
     * `station_id` becomes an empty string, and a carrier for which `isCourierPlatform` is true is
     * read back as empty.
     */
    fun parcels(includeDeleted: Boolean = false) = readableDatabase.rawQuery(
        "SELECT id,station_id,code,carrier,note,source,created,taken,mode,reminder_at,locker,free_hours,location,send_method,pickup_window,product_name,product_photo,storage_notified,reminder_auto,tracking_number,deleted_at FROM parcels${if (includeDeleted) "" else " WHERE deleted_at=0"} ORDER BY created DESC,id DESC", null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                Parcel(
                    cursor.getLong(0),
                    cursor.getString(1).orEmpty(),
                    cursor.getString(2),
                    cursor.getString(3).takeUnless(::isCourierPlatform).orEmpty(),
                    cursor.getString(4),
                    cursor.getString(5),
                    cursor.getLong(6),
                    cursor.getInt(7) != 0,
                    cursor.getString(8),
                    cursor.getLong(9),
                    cursor.getInt(10) != 0,
                    cursor.getInt(11),
                    cursor.getString(12),
                    cursor.getString(13),
                    cursor.getString(14),
                    cursor.getString(15),
                    cursor.getString(16),
                    cursor.getLong(17),
                    cursor.getInt(18) != 0,
                    cursor.getString(19),
                    cursor.getLong(20),
                ),
            )
        }
    }

    /**
     * Returns how many drafts were inserted as new rows. Merged drafts add 0 to that count, and
     * their ids are added to `updated`. Any failed `require` or thrown exception rolls back the
     * whole batch.
     */
    fun add(
        stationId: String,
        drafts: List<Draft>,
        note: String,
        updated: MutableSet<Long> = mutableSetOf(),
    ): Int {
        // Ids are first collected in a local set and copied into the caller's set only after the
        // transaction returns. A rolled-back batch therefore leaves `updated` unchanged.
        val updatedNow = mutableSetOf<Long>()
        return writableDatabase.transaction {
            // This count is taken before any insert and is passed to `UsageLimits.parcels` once
            // every draft has been handled. If that check throws, the inserts from this call are
            // rolled back.
            val activeBeforeInsert = parcels().count { !it.taken }
            drafts.sumOf { draft ->
            if (isCourierPlatform(draft.carrier)) throw IllegalArgumentException("请填写实际承运的快递公司，或留空")
            require(draft.hasRequiredCredential) { "请填写货架取件码或亮灯码" }
            // A draft's own note takes precedence over the shared note, unless the draft's note is
            // blank.
            val resolvedNote = draft.note.ifBlank { note }
            require(draft.hasParcelInfo(resolvedNote)) { "请至少填写一项包裹信息" }
            require(draft.code.length <= 80 && draft.trackingNumber.length <= 40) { "填写内容过长" }
            require(draft.mode in listOf("code", "light", "self", "send")) { "无效的取件方式" }
            // Only send-mode drafts may have no station.
            require(stationId.isNotBlank() || draft.mode == "send") { "请选择驿站" }
            require(draft.freeHours in 0..360) { "免费时长应为 0–360 小时" }
            require(draft.sendMethod in listOf("", "home", "store", "locker")) { "请选择寄件方式" }
            val trackingNumber = draft.trackingNumber.trim()
            // Parcels are read again for each draft, so rows inserted earlier in the same call are
            // also candidates for a match. Candidates must share the station and be on the same
            // side of send versus pickup.
            val matches = parcels().filter { it.stationId == stationId && (it.mode == "send") == (draft.mode == "send") }
            // `singleOrNull` treats two or more hits the same as none. For example, two parcels
            // with the same tracking number give null here, and the next rule is tried.
            val sameTrackingNumber = matches.filter {
                trackingNumber.isNotBlank() && it.trackingNumber.equals(trackingNumber, ignoreCase = true)
            }.singleOrNull()
            // This rule needs an untaken parcel with the same non-blank source text, where codes
            // and tracking numbers agree or one side of each is blank.
            val sameSource = matches.filter {
                !it.taken && draft.source.isNotBlank() && it.source == draft.source &&
                    (it.code.isBlank() || draft.code.isBlank() || it.code == draft.code) &&
                    (trackingNumber.isBlank() || it.trackingNumber.isBlank() || it.trackingNumber.equals(trackingNumber, ignoreCase = true))
            }.singleOrNull()
            // This rule needs an untaken, non-self draft with a source, and the same non-blank
            // code on a parcel that has no tracking number. Carriers only rule out a match when
            // both are set, differ, and the existing carrier is not the one exempted literal.
            val sameCode = matches.filter {
                !it.taken && draft.mode != "self" && draft.source.isNotBlank() && it.code == draft.code &&
                    draft.code.isNotBlank() && it.trackingNumber.isBlank() && !(it.carrier.isNotBlank() &&
                    draft.carrier.isNotBlank() && it.carrier != draft.carrier && it.carrier != "菜鸟")
            }.singleOrNull()
            // The rules are applied in a fixed order: tracking number first, then source, then
            // code.
            val existing = sameTrackingNumber ?: sameSource ?: sameCode
            if (existing != null) {
                val values = ContentValues().apply {
                    // When merging, the draft's non-blank code, carrier, tracking number and
                    // source replace the stored ones. Note, location, send method, window and
                    // product fields keep their existing non-blank values.
                    put("code", draft.code.ifBlank { existing.code })
                    put("carrier", draft.carrier.ifBlank { existing.carrier })
                    put("tracking_number", trackingNumber.ifBlank { existing.trackingNumber })
                    // A locker parcel stays in `code` mode unless the draft is a send. For
                    // example, an existing locker row with draft mode `light` is stored as `code`.
                    put("mode", if (existing.locker && draft.mode != "send") "code" else draft.mode)
                    put("source", draft.source.ifBlank { existing.source })
                    put("note", existing.note.ifBlank { resolvedNote.trim() })
                    put("location", existing.location.ifBlank { draft.location.trim() })
                    put("send_method", existing.sendMethod.ifBlank { draft.sendMethod })
                    put("pickup_window", existing.pickupWindow.ifBlank { draft.pickupWindow.trim() })
                    put("product_name", existing.productName.ifBlank { draft.productName.trim() })
                    put("product_photo", existing.productPhoto.ifBlank { draft.productPhoto })
                    put("locker", if (existing.locker || draft.locker) 1 else 0)
                    // A positive stored free-hours value is kept. For example, 48 stays 48, and 0
                    // takes the draft's value.
                    put("free_hours", if (existing.freeHours > 0) existing.freeHours else draft.freeHours)
                }
                writableDatabase.update("parcels", values, "id=?", arrayOf(existing.id.toString()))
                updatedNow += existing.id
                // A merge leaves `created`, `taken` and the reminder columns as they were.
                0
            } else {
                val values = ContentValues().apply {
                    // A blank station is stored as NULL rather than an empty string, because
                    // SQLite does not check a foreign key whose child value is NULL.
                    if (stationId.isBlank()) putNull("station_id") else put("station_id", stationId)
                    put("code", draft.code)
                    put("carrier", draft.carrier)
                    put("note", resolvedNote.trim())
                    // A missing source is built from a fixed prefix plus the carrier, the code and
                    // the mode's label from `modes`, with blanks dropped. For example, an empty
                    // carrier, code "12-3" and a mode with no label give the prefix followed by "
                    // 12-3".
                    put("source", draft.source.ifBlank {
                        "手动录入 ${listOf(draft.carrier, draft.code, modes[draft.mode].orEmpty()).filter(String::isNotBlank).joinToString(" ")}"
                    })
                    put("created", System.currentTimeMillis())
                    put("taken", 0)
                    put("mode", draft.mode)
                    put("tracking_number", trackingNumber)
                    put("send_method", draft.sendMethod)
                    put("pickup_window", draft.pickupWindow.trim())
                    put("product_name", draft.productName.trim())
                    put("product_photo", draft.productPhoto)
                    put("locker", if (draft.locker) 1 else 0)
                    put("free_hours", draft.freeHours)
                    put("location", draft.location.trim())
                }
                writableDatabase.insertOrThrow("parcels", null, values)
                1
            }
            }.also {
                // `it` is the number of rows inserted, and it is checked together with the count
                // taken before the loop.
                UsageLimits.parcels(PersonalLicense.saved(context) != null, activeBeforeInsert, it)
            }
        }.also { updated += updatedNow }
    }

    /**
     * The `deleted_at=0` condition leaves parcels in the trash unchanged. The same holds for edit,
     * remind and storageNotified.
     */
    fun mark(id: Long, taken: Boolean) {
        writableDatabase.update("parcels", ContentValues().apply {
            put("taken", if (taken) 1 else 0)
        }, "id=? AND deleted_at=0", arrayOf(id.toString()))
    }

    /**
     * `edit` repeats `add`'s checks but does no matching or merging. The station is never changed,
     * and the note is stored as given, without trimming.
     */
    fun edit(id: Long, draft: Draft, note: String) {
        require(!isCourierPlatform(draft.carrier)) { "请填写实际承运的快递公司，或留空" }
        require(draft.hasRequiredCredential) { "请填写货架取件码或亮灯码" }
        require(draft.code.length <= 80 && draft.trackingNumber.length <= 40) { "填写内容过长" }
        require(draft.mode in listOf("code", "light", "self", "send")) { "无效的取件方式" }
        // The current station decides whether a non-send mode is allowed. An unknown id reads as
        // blank, so only the send mode passes the check.
        val sourceStationId = readableDatabase.rawQuery("SELECT station_id FROM parcels WHERE id=?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) it.getString(0).orEmpty() else "" }
        require(sourceStationId.isNotBlank() || draft.mode == "send") { "请选择驿站后再改为取件" }
        require(draft.hasParcelInfo(note)) { "请至少填写一项包裹信息" }
        require(draft.freeHours in 0..360) { "免费时长应为 0–360 小时" }
        require(draft.sendMethod in listOf("", "home", "store", "locker")) { "请选择寄件方式" }
        val values = ContentValues().apply {
            put("code", draft.code)
            put("carrier", draft.carrier)
            put("mode", draft.mode)
            put("tracking_number", draft.trackingNumber.trim())
            put("send_method", draft.sendMethod)
            put("pickup_window", draft.pickupWindow.trim())
            put("product_name", draft.productName.trim())
            put("product_photo", draft.productPhoto)
            put("note", note)
            put("locker", if (draft.locker) 1 else 0)
            put("free_hours", draft.freeHours)
            put("location", draft.location.trim())
        }
        writableDatabase.update("parcels", values, "id=? AND deleted_at=0", arrayOf(id.toString()))
    }

    fun remind(id: Long, at: Long, automatic: Boolean = false) {
        writableDatabase.update("parcels", ContentValues().apply {
            put("reminder_at", at)
            // The automatic flag is stored only for a real time. Passing `at` = 0 clears both the
            // reminder and the flag.
            put("reminder_auto", if (automatic && at > 0) 1 else 0)
        }, "id=? AND deleted_at=0", arrayOf(id.toString()))
    }

    fun storageNotified(id: Long, due: Long) {
        writableDatabase.update("parcels", ContentValues().apply {
            put("storage_notified", due)
        }, "id=? AND deleted_at=0", arrayOf(id.toString()))
    }

    /**
     * Lists trashed parcels only, most recently deleted first.
     */
    fun trash() = parcels(true).filter { it.deletedAt > 0 }.sortedByDescending { it.deletedAt }

    fun delete(id: Long) = deleteMany(setOf(id))

    /**
     * The whole batch shares one `now` value. Rows already in the trash are skipped, so they keep
     * their first deletion time.
     */
    fun deleteMany(ids: Set<Long>, now: Long = System.currentTimeMillis()) = writableDatabase.transaction {
        ids.forEach {
            writableDatabase.update(
                "parcels",
                ContentValues().apply { put("deleted_at", now) },
                "id=? AND deleted_at=0",
                arrayOf(it.toString()),
            )
        }
    }

    /**
     * Deletes rows whose deletion time is at or before `now` minus the retention period. A parcel
     * deleted exactly 30 days ago is therefore purged.
     */
    fun purgeExpired(now: Long = System.currentTimeMillis()) = writableDatabase.delete(
        "parcels", "deleted_at>0 AND deleted_at<=?", arrayOf((now - TRASH_RETENTION).toString()),
    )

    /**
     * The `deleted_at>0` condition means active parcels in `ids` are never removed.
     */
    fun permanentlyDelete(ids: Set<Long>) = writableDatabase.transaction {
        ids.forEach { writableDatabase.delete("parcels", "id=? AND deleted_at>0", arrayOf(it.toString())) }
    }

    /**
     * Writes every field from the snapshot back and clears `deleted_at`. It returns true only if a
     * trashed row, still inside the retention window, was updated. A purged row gives false.
     */
    fun restore(parcel: Parcel): Boolean {
        val values = ContentValues().apply {
            put("deleted_at", 0)
            put("id", parcel.id)
            if (parcel.stationId.isBlank()) putNull("station_id") else put("station_id", parcel.stationId)
            put("code", parcel.code)
            put("carrier", parcel.carrier)
            put("note", parcel.note)
            put("source", parcel.source)
            put("created", parcel.created)
            put("taken", if (parcel.taken) 1 else 0)
            put("tracking_number", parcel.trackingNumber)
            put("send_method", parcel.sendMethod)
            put("pickup_window", parcel.pickupWindow)
            put("product_name", parcel.productName)
            put("product_photo", parcel.productPhoto)
            put("storage_notified", parcel.storageNotified)
            put("reminder_auto", if (parcel.reminderAuto) 1 else 0)
            put("mode", parcel.mode)
            put("reminder_at", parcel.reminderAt)
            put("locker", if (parcel.locker) 1 else 0)
            put("free_hours", parcel.freeHours)
            put("location", parcel.location)
            }
        // If the snapshot carries its deletion time, the row must still have that exact time. A
        // snapshot from an earlier deletion then cannot restore a row that has been deleted again
        // since.
        val where = "id=? AND deleted_at>0 AND deleted_at>?" + if (parcel.deletedAt > 0) " AND deleted_at=?" else ""
        val args = buildList {
            add(parcel.id.toString())
            add((System.currentTimeMillis() - TRASH_RETENTION).toString())
            if (parcel.deletedAt > 0) add(parcel.deletedAt.toString())
        }
        return writableDatabase.update("parcels", values, where, args.toTypedArray()) > 0
    }

    /**
     * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    companion object { const val TRASH_RETENTION = 30L * 24 * 60 * 60 * 1000 }
}
