/*
 * Turns the selected product images into temporary JPEG files served by LookupShareProvider, then
 * hands them to the editor (commitContent), the clipboard (optionally pasting) or the system share
 * sheet. prepare downloads on a worker through LookupImageNetwork; a later prepare or cancel makes
 * its result void. Files never handed out are deleted at once, the rest when they expire.
 */
package dev.octopus.ime.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import dev.octopus.ime.extension.api.ImageSource
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

class LookupImageShare(private val context: Context, private val confirm: () -> Boolean) {
    /** Every name is also a ShareResult. */
    enum class Receipt { ACCEPTED_UNCONFIRMED, REJECTED_OR_UNKNOWN, UNSUPPORTED, COPIED, PASTE_REQUESTED, COPIED_NOT_PASTED, FAILED, STALE }

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var generation = 0L
    @Volatile private var call: Call? = null
    private var files = emptyList<File>()
    private var delivered = false

    fun prepare(images: List<ImageSource>, done: (Boolean) -> Unit) {
        cancel()
        LookupShareProvider.clean(context)
        val id = generation
        val directory = LookupShareProvider.directory(context)
        worker.execute {
            val written = mutableListOf<File>()
            val ok = images.isNotEmpty() && runCatching {
                images.forEach { image ->
                    // The full picture is preferred; the thumbnail stands in when only it passes the policy.
                    val url = listOfNotNull(image.originUrl, image.thumbnailUrl).first(LookupImagePolicy::accepts)
                    val next = LookupImageNetwork.client.newCall(Request.Builder().url(url).header("Accept", "image/*").build())
                    call = next
                    if (id != generation) next.cancel()
                    val bitmap = decode(LookupImageNetwork.bytes(next))
                    val file = File(directory, UUID.randomUUID().toString().replace("-", "") + ".jpg")
                    written += file
                    try {
                        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
                    } finally {
                        bitmap.recycle()
                    }
                }
            }.isSuccess
            main.post {
                // A superseded preparation reports nothing and leaves no files behind.
                if (id == generation && ok && confirm()) {
                    files = written
                    done(true)
                } else {
                    written.forEach(File::delete)
                    if (id == generation) done(false)
                }
            }
        }
    }

    fun cancel() {
        generation++
        call?.cancel()
        if (!delivered) files.forEach(File::delete)
        files = emptyList()
        delivered = false
    }

    /** Opens the system share sheet; true once it was started. */
    fun handoff(): Boolean {
        if (!confirm() || files.isEmpty()) return false
        val uris = uris()
        val send = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setType(JPEG).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) send.putExtra(Intent.EXTRA_STREAM, uris[0]) else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        send.clipData = clip(uris)
        delivered = runCatching {
            context.startActivity(Intent.createChooser(send, "分享商品图").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        return delivered
    }

    /** Commits the images one by one into an editor that takes JPEG content. */
    fun commit(info: EditorInfo, connection: InputConnection): Receipt {
        if (!confirm()) return Receipt.STALE
        if (files.isEmpty()) return Receipt.FAILED
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || info.contentMimeTypes.orEmpty().none { ClipDescription.compareMimeTypes(JPEG, it) }) return Receipt.UNSUPPORTED
        val description = ClipDescription(LABEL, arrayOf(JPEG))
        val committed = uris().takeWhile {
            connection.commitContent(InputContentInfo(it, description), InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)
        }.size
        delivered = committed > 0
        return if (committed == files.size) Receipt.ACCEPTED_UNCONFIRMED else Receipt.REJECTED_OR_UNKNOWN
    }

    /** Puts the images on the clipboard, and asks the editor to paste them when a connection is given. */
    fun copy(connection: InputConnection? = null): Receipt {
        if (!confirm()) return Receipt.STALE
        if (files.isEmpty()) return Receipt.FAILED
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip(uris()))
        delivered = true
        return when {
            connection == null -> Receipt.COPIED
            connection.performContextMenuAction(android.R.id.paste) -> Receipt.PASTE_REQUESTED
            else -> Receipt.COPIED_NOT_PASTED
        }
    }

    private fun uris() = files.map { Uri.parse("content://${context.packageName}${LookupShareProvider.AUTHORITY_SUFFIX}/${it.name}") }

    private fun clip(uris: List<Uri>) = ClipData(LABEL, arrayOf(JPEG), ClipData.Item(uris[0])).apply {
        uris.drop(1).forEach { addItem(ClipData.Item(it)) }
    }

    private companion object {
        const val JPEG = "image/jpeg"
        const val LABEL = "商品图"
        /** One download at a time, shared by every share. */
        val worker = Executors.newSingleThreadExecutor()

        // Unreadable data throws; large pictures are halved until their long side is at most 2048 px.
        fun decode(data: ByteArray): Bitmap {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
            return requireNotNull(BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample }))
        }
    }
}
