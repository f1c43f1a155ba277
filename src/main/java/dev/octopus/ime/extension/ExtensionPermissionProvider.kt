/*
 * Exposes a single call method, "revoke", for ending an extension's open sessions. query and
 * getType answer null, while insert, delete and update throw UnsupportedOperationException.
 */
package dev.octopus.ime.extension

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * Serves content://<package>.octopus.extension.permissions for ExtensionContentChanges: "revoke"
 * ends every open session of one extension and answers with the saved settings revision.
 */
class ExtensionPermissionProvider : ContentProvider() {
    /**
     * Nothing needs setting up before calls arrive.
     */
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // arg names the extension whose sessions end. Any other method or a missing arg throws
        // with EXTENSION_PERMISSION_METHOD.
        require(method == "revoke" && arg != null) { "EXTENSION_PERMISSION_METHOD" }
        // The reply's savedRevision is the value revokeSessions returns.
        return Bundle().apply { putLong("savedRevision", ExtensionManagement.revokeSessions(requireNotNull(context), arg)) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
