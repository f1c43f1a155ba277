/*
 * Robolectric tests drive the moments share module, the video preview module and the share
 * callback registry through React Native promises. Each test then checks the resolved map or
 * rejection code, the intents the app started, the rows written through the shadow content
 * resolver, or the clipboard. The context, module and client event id are fields, so each test
 * gets fresh ones. FileProvider's static root cache is cleared before every test. Small helpers
 * build payloads, register gallery rows to capture saved bytes, and build the expected fallback
 * result.
 */
package com.sylabex

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.sylabex.moments.MomentsShareModule
import com.sylabex.moments.MomentsVideoPreviewModule
import com.sylabex.moments.ShareCallbackRegistry
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MomentsShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * React context whose recorded JS calls (jsCalls) are read in the callback test and whose host
     * is resumed in the WeChat-absent test.
     */
    private val react = ReactApplicationContext(app)
    /**
     * The module under test, built on the per-test context, so listener counts and held callbacks
     * start empty in each test.
     */
    private val module = MomentsShareModule(react)
    /**
     * A well-formed UUID used as the clientEventId of every payload unless a case overrides it;
     * the callback test checks that it comes back on the emitted event.
     */
    private val id = "6f1c2b1e-3d4a-4b5c-8d9e-0f1a2b3c4d5e"

    @Before
    fun freshFileProviderRoots() {
        // FileProvider caches each authority's roots statically, while every test gets new app directories.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Writes a distinct text body into the app cache and returns the plain path, which is the form
     * payloads accept; reading the body back through a URI proves which file was shared.
     */
    private fun media(name: String) = File(app.cacheDir, name).apply { writeText("pixels of $name") }.path

    /**
     * mimes defaults to one "image/jpeg" per path, so the two lists stay the same length: two
     * paths give two image/jpeg entries. Passing an empty mime list on purpose gives the
     * metadata-mismatch case.
     */
    private fun payload(type: String, content: String, paths: List<String> = emptyList(),
                        mimes: List<String> = paths.map { "image/jpeg" }, clientEventId: String = id) =
        Arguments.makeNativeMap(mapOf("clientEventId" to clientEventId, "materialType" to type, "content" to content,
            "mediaPaths" to paths, "mimeTypes" to mimes))

    /** The gallery's image rows 1..count, holding the bytes written to them. */
    private fun gallery(count: Int) = (1..count).map { row ->
        ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external_primary/images/media/$row"), it) }
    }

    /**
     * Resolved ReadableMaps become HashMaps so assertEquals can compare them with mapOf literals.
     * Other resolved values, such as Boolean or String, pass through unchanged, and a rejection
     * resolves to null here.
     */
    private fun run(call: (RnPromise) -> Unit) = RnPromise().also(call).await().let { (it.resolved as? ReadableMap)?.toHashMap() ?: it.resolved }

    /**
     * listOfNotNull drops the errorCode pair when code is null. fallback(2, null) therefore has
     * four keys, while fallback(1, "X") has five.
     */
    private fun fallback(count: Int, code: String?) = listOfNotNull("route" to "MATERIAL_PACK", "result" to "FALLBACK_PREPARED",
        "fallbackUsed" to true, "preparedMediaCount" to count, code?.let { "errorCode" to it }).toMap()

    /**
     * The !! calls make the test fail at once if nothing was copied to the clipboard.
     */
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun capabilitiesReportWhatTheDeviceHolds() {
        installWechat(app)
        // With WeChat installed, only the direct timeline and material pack routes are reported as
        // available, and the installed version is included.
        assertEquals(mapOf("wechatInstalled" to true, "directTimeline" to true, "openSdk" to false, "systemChooser" to false,
            "materialPack" to true, "wechatVersion" to "8.0.50"), run(module::getCapabilities))
    }

    @Test
    fun directTimelineHandsTheImagesAndCaptionToWechat() {
        installWechat(app)
        // The .png file still gets image/jpeg from the payload defaults, so the MIME list is what
        // the module goes by.
        val result = run { module.shareDirectTimeline(payload("IMAGES", "新款到店", listOf(media("a.jpg"), media("b.png"))), it) }
        assertEquals(mapOf("route" to "DIRECT_TIMELINE", "result" to "HANDOFF_REQUESTED", "fallbackUsed" to false), result)
        // nextStartedActivity removes and returns the oldest recorded launch, which is the share
        // intent.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI"), sent.component)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        // Opening each EXTRA_STREAM URI through the content resolver checks that WeChat receives
        // readable URIs whose bodies match the source files, in payload order.
        assertEquals(listOf("pixels of a.jpg", "pixels of b.png"), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            .map { uri -> app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() } })
        // The caption travels both as the Kdescription extra and on the clipboard.
        assertEquals("新款到店", sent.getStringExtra("Kdescription"))
        assertEquals("新款到店", clipboardText())
    }

    @Test
    fun openSdkAndChooserFallBackToTheMaterialPack() {
        installWechat(app)
        // Two gallery rows are needed because each of the two calls below saves its one image into
        // the next row.
        gallery(2)
        val image = listOf(media("a.jpg"))
        // Neither route hands off; each prepares the material pack and reports its own errorCode.
        assertEquals(fallback(1, "OPEN_SDK_RUNTIME_UNAVAILABLE"), run { module.shareOpenSdk(payload("IMAGES", "新款", image), it) })
        assertEquals(fallback(1, "SYSTEM_CHOOSER_ROUTE_NOT_VERIFIED"), run { module.shareSystemChooser(payload("IMAGES", "新款", image), it) })
    }

    @Test
    fun materialPackGoesToTheGalleryAlbumWithTheCaptionCopied() {
        // Keeps the two output streams so the saved bytes can be read back per row.
        val saved = gallery(2)
        // Called directly, the material pack result carries no errorCode.
        assertEquals(fallback(2, null), run { module.prepareMaterialPack(payload("IMAGES", "到店新款", listOf(media("a.jpg"), media("b.jpg"))), it) })
        // Row 1 holds a.jpg and row 2 holds b.jpg, so images are saved in payload order.
        assertEquals(listOf("pixels of a.jpg", "pixels of b.jpg"), saved.map { it.toString() })
        val resolver = shadowOf(app.contentResolver)
        assertEquals(listOf("Pictures/跟客易朋友圈素材", "Pictures/跟客易朋友圈素材"),
            resolver.insertStatements.map { it.contentValues.getAsString(MediaColumns.RELATIVE_PATH) })
        // After its bytes are written, each inserted row is updated with IS_PENDING 0, which
        // publishes it in the gallery.
        assertEquals(listOf(0, 0), resolver.updateStatements.map { it.contentValues.getAsInteger(MediaColumns.IS_PENDING) })
        assertEquals("到店新款", clipboardText())
    }

    @Test
    fun savePurchasedImagesReportsEachImage() {
        // Row 1 is an ordinary capturing stream; row 2 is replaced below by a stream that always
        // throws.
        gallery(1)
        // The gallery's storage fills up on the second image.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external_primary/images/media/2"),
            object : OutputStream() { override fun write(b: Int) = throw IOException("storage full") })
        val images = listOf(media("a.jpg"), media("b.jpg"))
        // A failed write is reported per index instead of rejecting the call, and savedCount
        // counts only the SAVED items: 1 of 2 here.
        assertEquals(mapOf("items" to listOf(mapOf("index" to 0, "status" to "SAVED"), mapOf("index" to 1, "status" to "FAILED")),
            "savedCount" to 1), run { module.savePurchasedImages(payload("IMAGES", "", images), it) })
        // Purchased images go to a different album than the material pack.
        assertEquals("Pictures/跟客易回访素材",
            shadowOf(app.contentResolver).insertStatements[0].contentValues.getAsString(MediaColumns.RELATIVE_PATH))
        // The same two images are refused once content is non-empty, so this route requires an
        // empty caption.
        assertEquals("PURCHASED_IMAGES_INVALID", RnPromise().also { module.savePurchasedImages(payload("IMAGES", "文案", images), it) }.code)
    }

    @Test
    fun openWechatAppLaunchesWechat() {
        installWechat(app)
        assertEquals(true, run(module::openWechatApp))
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(WECHAT, launch.component!!.packageName)
        // The flags must be exactly NEW_TASK together with CLEAR_TOP, with no other flag bits set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.flags)
    }

    @Test
    fun shareCallbackReachesJsWhileListeningAndWaitsOtherwise() {
        module.initialize()
        // WeChat answering a request the open SDK sent.
        fun wechatAnswers(transaction: String, code: Int) {
            // The transaction is registered against the client event id before the response
            // arrives, which lets the registry route the response to that event.
            ShareCallbackRegistry.register(app, transaction, id)
            ShareCallbackRegistry.handleResponse(app, SendMessageToWX.Resp().apply { this.transaction = transaction; errCode = code })
        }
        // Reduces each JS call to its module, method, event name and result, so whole sequences
        // can be compared.
        fun events() = react.jsCalls.map { listOf(it[0], it[1], it[2], (it[3] as ReadableMap).getString("result")) }
        wechatAnswers("t1", ErrCode.ERR_OK)
        // With no listener attached, the OK response is held rather than emitted.
        assertEquals(emptyList<Any>(), events())
        module.addListener("MomentsShareCallback")
        // Adding the listener flushes the held OK result first; the cancel response then follows
        // as CANCELLED.
        wechatAnswers("t2", ErrCode.ERR_USER_CANCEL)
        // Dropping the only listener means the ERR_COMM response for t3 is held again.
        module.removeListeners(1.0)
        wechatAnswers("t3", ErrCode.ERR_COMM)
        // Only the flushed t1 and the live t2 are emitted, in arrival order; t3 is absent.
        assertEquals(listOf(listOf("RCTDeviceEventEmitter", "emit", "MomentsShareCallback", "HANDOFF_CALLBACK_OK"),
            listOf("RCTDeviceEventEmitter", "emit", "MomentsShareCallback", "CANCELLED")), events())
        module.addListener("MomentsShareCallback")
        // Re-attaching a listener delivers the held t3 response as FAILED_RECOVERABLE.
        assertEquals("FAILED_RECOVERABLE", events().last()[3])
        assertEquals(id, (react.jsCalls.last()[3] as ReadableMap).getString("clientEventId"))
        module.onCatalystInstanceDestroy()
    }

    @Test
    fun payloadsBreakingTheRulesAreRefusedWithTheirCodes() {
        val image = media("a.jpg")
        val empty = File(app.cacheDir, "empty.jpg").apply { writeText("") }.path
        // Each payload is built to break one rule, and the codes are compared in list order
        // through prepareMaterialPack.
        val cases = listOf(
            "MOMENTS_SHARE_PAYLOAD_INVALID" to Arguments.makeNativeMap(mapOf("clientEventId" to id, "materialType" to "TEXT")),
            "MOMENTS_CLIENT_EVENT_ID_INVALID" to payload("TEXT", "新款", clientEventId = "not-a-uuid"),
            "MOMENTS_CONTENT_TOO_LONG" to payload("TEXT", "😀".repeat(2001)),
            "MOMENTS_MEDIA_METADATA_INVALID" to payload("IMAGES", "", listOf(image), emptyList()),
            "MOMENTS_MATERIAL_TYPE_INVALID" to payload("images", "", listOf(image)),
            "MOMENTS_TEXT_PAYLOAD_INVALID" to payload("TEXT", " "),
            "MOMENTS_IMAGE_COUNT_INVALID" to payload("IMAGES", "", List(10) { image }),
            "MOMENTS_VIDEO_COUNT_INVALID" to payload("VIDEO", "", emptyList()),
            "MOMENTS_MEDIA_PATH_INVALID" to payload("IMAGES", "", listOf("file://$image")),
            "MOMENTS_MEDIA_MIME_INVALID" to payload("IMAGES", "", listOf(image), listOf("video/mp4")),
            "MOMENTS_MEDIA_UNREADABLE" to payload("IMAGES", "", listOf(empty)))
        assertEquals(cases.map { it.first }, cases.map { (_, p) -> RnPromise().also { module.prepareMaterialPack(p, it) }.code })
    }

    @Test
    fun wechatAbsentGivesTheDocumentedResults() {
        gallery(1)
        // Gives the context a resumed host activity while WeChat is not installed.
        react.onHostResume(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // wechatVersion is absent from the map when WeChat is not installed.
        assertEquals(mapOf("wechatInstalled" to false, "directTimeline" to false, "openSdk" to false, "systemChooser" to false,
            "materialPack" to true), run(module::getCapabilities))
        // Direct timeline falls back to the material pack, using the one gallery row registered
        // above.
        assertEquals(fallback(1, "DIRECT_TIMELINE_NO_TARGET"),
            run { module.shareDirectTimeline(payload("IMAGES", "新款", listOf(media("a.jpg"))), it) })
        assertEquals("WECHAT_NOT_INSTALLED", RnPromise().also(module::openWechatApp).code)
        // The search module resolves with the string not_installed rather than rejecting.
        assertEquals("not_installed", run { WechatSearchModule(react).open("王小姐", it) })
    }

    @Test
    fun videoPreviewOpensAPlayerByPathAndByContentUri() {
        val player = ComponentName("com.video.player", "com.video.player.PlayerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(player)
        shadowOf(app.packageManager).addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("video/*")
        })
        val preview = MomentsVideoPreviewModule(react)
        val clip = File(app.cacheDir, "clip.mp4").apply { writeText("mp4 bytes") }.path
        // The padded, mixed-case MIME type is trimmed and lowercased to video/mp4, as the next
        // assertions show.
        assertEquals(true, run { preview.open(clip, " Video/MP4 ", it) })
        // The started intent wraps the view intent in EXTRA_INTENT, so the view intent is read
        // from there.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", view.type)
        // A path under cacheDir is served through the app's FileProvider authority under its cache
        // root.
        assertEquals("content://com.sylabex.fileprovider/cache/clip.mp4", view.dataString)
        // A content URI is opened as given, and video/quicktime is also accepted.
        assertEquals(true, run { preview.open(view.dataString, "video/quicktime", it) })
        assertEquals("video/quicktime", shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
    }

    @Test
    fun videoPreviewRefusesWhatItCannotPlay() {
        val preview = MomentsVideoPreviewModule(react)
        val clip = File(app.cacheDir, "clip.mp4").apply { writeText("mp4 bytes") }.path
        // The temp file lives outside the app cache, where FileProvider has no root for it.
        val outside = File.createTempFile("clip", ".mp4").apply { writeText("mp4 bytes"); deleteOnExit() }.path
        // The cases cover, in order: an unsupported MIME type, a foreign content URI, a path
        // outside the provider roots, and a valid clip with no player registered.
        val codes = listOf(clip to "video/avi", "content://com.video.gallery/1" to "video/mp4", outside to "video/mp4", clip to "video/mp4")
            .map { (uri, mime) -> RnPromise().also { preview.open(uri, mime, it) }.code }
        assertEquals(listOf("MOMENTS_VIDEO_PREVIEW_MIME_UNSUPPORTED", "MOMENTS_VIDEO_PREVIEW_FILE_UNREADABLE",
            "MOMENTS_VIDEO_PREVIEW_URI_UNAVAILABLE", "MOMENTS_VIDEO_PLAYER_MISSING"), codes)
    }
}
