/*
 * Serves cached JPEG files read-only through a ContentProvider so they can be shared. Every entry
 * point resolves its Uri through file. That method accepts only this package's authority and a
 * single lowercase 32-hex-character .jpg name with no query or fragment, and it refuses files
 * older than TTL. The companion exposes the cache subdirectory and deletes expired files in it.
 * The provider itself never writes.
 */
package dev.octopus.ime.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** 临时 JPEG 文件 Provider；文件最多保留 24 小时。 */
class LookupShareProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Unknown projection columns are dropped without error, and a null projection yields both
        // name and size. For example, a projection of [_data, _size] returns only _size.
        val file = file(uri); val columns = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }.toTypedArray()
        return MatrixCursor(columns).apply { addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) "商品图.jpg" else file.length() }) }
    }
    /**
     * Resolving the file here means an invalid Uri throws FileNotFoundException instead of
     * reporting a type.
     */
    override fun getType(uri: Uri): String { file(uri); return "image/jpeg" }
    /**
     * Only the exact mode "r" is served. "rw", "w" and "rt" all throw.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = if (mode == "r") ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY) else throw FileNotFoundException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    private fun file(uri: Uri): File {
        // The path must be exactly one segment, so "/a/b.jpg" is refused.
        val name = uri.pathSegments.singleOrNull() ?: throw FileNotFoundException()
        // The pattern allows only lowercase hex, so an uppercase name is refused, and the name can
        // never contain a slash or "..".
        if (uri.authority != requireNotNull(context).packageName + AUTHORITY_SUFFIX || !Regex("""[a-f0-9]{32}\.jpg""").matches(name) || uri.query != null || uri.fragment != null) throw FileNotFoundException()
        // Age is measured from lastModified. A file modified 25 hours ago is refused here even if
        // clean has not yet deleted it.
        val file = File(directory(requireNotNull(context)), name); if (!file.isFile || System.currentTimeMillis() - file.lastModified() > TTL) throw FileNotFoundException(); return file
    }
    companion object {
        /**
         * TTL is 86,400,000 ms, that is, 24 hours.
         */
        internal const val AUTHORITY_SUFFIX = ".octopus.product.images"; internal const val DIRECTORY = "octopus-product-share"; const val TTL = 24L * 60 * 60 * 1_000
        /**
         * mkdirs runs on every call and its result is ignored, so the returned directory may still
         * be missing.
         */
        internal fun directory(context: Context): File = File(context.cacheDir, DIRECTORY).also { it.mkdirs() }
        /**
         * If listFiles returns null, nothing is deleted. Failed deletions are silently ignored.
         */
        internal fun clean(context: Context) { val now = System.currentTimeMillis(); directory(context).listFiles()?.filter { now - it.lastModified() > TTL }?.forEach(File::delete) }
    }
}
