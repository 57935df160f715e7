/*
 * Keeps station photos as downscaled JPEGs under random UUID names in files/station_photos, and
 * manages camera temporary files in the cache. save returns only the bare file name, which file()
 * turns back into a path. Names that do not fit the UUID pattern resolve to null, so a stored name
 * cannot reach outside that directory. deleteUnused removes candidate files that no station from
 * ParcelStore still references.
 */
package cn.tortania.app

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.min

/** 驿站照片保存在应用私有目录。 */
object StationPhotos {
    /**
     * The pattern accepts 36 lowercase hex or hyphen characters plus .jpg, which is the shape of
     * UUID.toString().
     */
    fun file(context: Context, name: String) =
        name.takeIf { it.matches(Regex("[a-f0-9-]{36}\\.jpg")) }
            ?.let { File(File(context.filesDir, "station_photos"), it) }

    fun save(context: Context, uri: Uri): String {
        // Only content Uris are accepted; any other scheme throws IllegalArgumentException with
        // the message shown.
        require(uri.scheme == ContentResolver.SCHEME_CONTENT) { "请选择本机照片" }
        val source = LocalImages.decode(context, uri)
        // Caps the longer side at 1280. For example, 4000x3000 gives a scale of 0.32 and a
        // 1280x960 image, while smaller images keep their size.
        val scale = min(1f, 1280f / maxOf(source.width, source.height))
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).toInt().coerceAtLeast(1),
                (source.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else source
        val name = UUID.randomUUID().toString() + ".jpg"
        // Cannot be null, because a random UUID name always matches the pattern in file().
        val target = checkNotNull(file(context, name))
        try {
            target.parentFile!!.let { if (!it.isDirectory) check(it.mkdirs()) }
            FileOutputStream(target).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) }
        } catch (e: Exception) {
            // Removes a partly written file so that no broken JPEG is left behind, then rethrows
            // the error.
            target.delete()
            throw e
        } finally {
            // Runs on success and on failure; the scaled copy is recycled only when it is a
            // separate bitmap from the source.
            if (bitmap !== source) bitmap.recycle()
            source.recycle()
        }
        return name
    }

    /** 在缓存目录创建相机临时文件并返回其 FileProvider Uri。 */
    fun cameraUri(context: Context): Uri {
        val directory = File(context.cacheDir, "station_camera").apply { mkdirs() }
        // The authority must match a FileProvider declared with that name, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(
            context, "${context.packageName}.photos",
            File.createTempFile("station-", ".jpg", directory),
        )
    }

    /** 删除相机临时 Uri 对应的内容，失败时忽略。 */
    fun clearCamera(context: Context, uri: String) {
        uri.takeIf(String::isNotBlank)?.let { runCatching { context.contentResolver.delete(Uri.parse(it), null, null) } }
    }

    fun deleteUnused(context: Context, names: Collection<String>) {
        val used = ParcelStore(context).use { db -> db.stations().map { it.photo }.toSet() }
        names.filter { it !in used }.forEach { file(context, it)?.delete() }
    }
}
