/*
 * Wraps the WeChat OpenSDK so that text, a single image or a video can be posted to the timeline
 * scene from one process-wide gateway. sendTimelineRequest first checks runtime availability.
 * createMessage then builds the media message: it produces a JPEG thumbnail of at most 65536 bytes
 * and, for video, first copies the source into the app cache. The request is registered with
 * ShareCallbackRegistry before it is sent through a lazily created IWXAPI, and handleIntent later
 * routes incoming intents through that same API instance. Failures surface as GatewayException
 * carrying a short string code.
 */
package com.sylabex.moments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/** Application-level OpenSDK facade. */
public final class WechatOpenSdkGateway {
    private static final boolean DEVICE_MATRIX_VERIFIED = false;
    /**
     * Used both to create the IWXAPI and to register the app in getApi.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int COPY_BUFFER_SIZE = 64 * 1024;
    /**
     * 24 hours in milliseconds (86,400,000); staged files older than this are deleted the next
     * time a video is staged.
     */
    private static final long STAGED_FILE_TTL_MS = 24L * 60L * 60L * 1000L;

    /**
     * Checked failure whose code is also the exception message, so callers can branch on code
     * without parsing text.
     */
    public static final class GatewayException extends Exception {
        public final String code;

        private GatewayException(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Volatile so the unsynchronized first read in getInstance sees a fully constructed gateway.
     */
    private static volatile WechatOpenSdkGateway instance;

    private final Context context;
    private volatile IWXAPI api;
    private volatile boolean registered;

    /**
     * Holds only the application context, so the singleton does not keep the caller's Activity
     * alive.
     */
    private WechatOpenSdkGateway(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked locking: once the instance is set, the fast path returns without locking.
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static WechatOpenSdkGateway getInstance(Context context) {
        WechatOpenSdkGateway value = instance;
        if (value != null) return value;
        synchronized (WechatOpenSdkGateway.class) {
            if (instance == null) instance = new WechatOpenSdkGateway(context);
            return instance;
        }
    }

    public boolean isWechatInstalled() { return isWechatPackageInstalled(); }

    public String getWechatVersionName() {
        // Returns null rather than throwing when the package is absent or the package manager
        // fails.
        try { return context.getPackageManager().getPackageInfo("com.tencent.mm", 0).versionName; }
        catch (PackageManager.NameNotFoundException | RuntimeException error) { return null; }
    }

    private boolean isWechatPackageInstalled() {
        try {
            // Presence is decided by whether application info can be looked up; any lookup failure
            // counts as not installed.
            context.getPackageManager().getApplicationInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException error) { return false; }
    }

    public boolean isBuildRouteIncluded() { return false; }

    public boolean hasBasicRuntimeCapability() {
        return false;
    }

    public int getSupportApi() {
        return 0;
    }

    /**
     * Image payloads pass only with exactly one path, matching createMessage, which reads only the
     * first entry. Text needs nothing beyond the base capability.
     */
    public boolean isRuntimeAvailable(SharePayloadValidator.Payload payload) {
        if (!hasBasicRuntimeCapability()) return false;
        int supportApi = getSupportApi();
        if (payload.materialType == SharePayloadValidator.MaterialType.IMAGES && payload.mediaPaths.size() != 1) return false;
        // Video sharing needs WeChat support API 620756996 or newer.
        return payload.materialType != SharePayloadValidator.MaterialType.VIDEO || supportApi >= 620756996;
    }

    public boolean sendTimelineRequest(SharePayloadValidator.Payload payload) throws GatewayException {
        if (!isRuntimeAvailable(payload)) throw new GatewayException("OPEN_SDK_RUNTIME_UNAVAILABLE");
        WXMediaMessage message = createMessage(payload);
        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // Combines the client event id with the current time, e.g. event 12345 yields
        // moments_12345_ followed by the millis, so repeated shares of one event get distinct
        // transactions.
        request.transaction = "moments_" + payload.clientEventId + "_" + System.currentTimeMillis();
        request.message = message;
        request.scene = SendMessageToWX.Req.WXSceneTimeline;
        // checkArgs runs before registration, so a rejected payload never leaves a callback entry
        // behind.
        if (!request.checkArgs()) throw new GatewayException("OPEN_SDK_PAYLOAD_REJECTED");
        // Registration happens before sendReq, so the entry already exists when a reply comes. It
        // is removed again if the send throws or is refused, so entries remain only for accepted
        // requests.
        ShareCallbackRegistry.register(context, request.transaction, payload.clientEventId);
        boolean accepted;
        try { accepted = getApi().sendReq(request); }
        catch (RuntimeException error) { ShareCallbackRegistry.unregister(context, request.transaction); throw new GatewayException("OPEN_SDK_SEND_FAILED"); }
        if (!accepted) ShareCallbackRegistry.unregister(context, request.transaction);
        return accepted;
    }

    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null) return false;
        // Uses the same lazily created API as sending; any runtime failure inside the SDK is
        // reported as not handled.
        try { return getApi().handleIntent(intent, handler); }
        catch (RuntimeException error) { return false; }
    }

    /**
     * Every branch truncates the description to 1024 characters. A material type outside the three
     * cases reaches the unsupported error, and a null type throws from the switch itself.
     */
    private WXMediaMessage createMessage(SharePayloadValidator.Payload payload) throws GatewayException {
        switch (payload.materialType) {
            case TEXT: {
                WXMediaMessage message = new WXMediaMessage(new WXTextObject(payload.content));
                message.description = truncate(payload.content, 1_024);
                return message;
            }
            case IMAGES: {
                File file = new File(payload.mediaPaths.get(0));
                WXImageObject object = new WXImageObject();
                // The image is referenced by absolute path rather than loaded into memory; only
                // the thumbnail is decoded here.
                object.setImagePath(file.getAbsolutePath());
                WXMediaMessage message = new WXMediaMessage(object);
                message.description = truncate(payload.content, 1_024);
                message.thumbData = requireThumbnail(file, false);
                return message;
            }
            case VIDEO: {
                // The video is copied into the cache first, and both the SDK object and the
                // thumbnail use that copy, not the caller's file.
                File staged = stageVideo(new File(payload.mediaPaths.get(0)));
                WXVideoFileObject object = new WXVideoFileObject(staged.getAbsolutePath());
                WXMediaMessage message = new WXMediaMessage(object);
                message.description = truncate(payload.content, 1_024);
                message.thumbData = requireThumbnail(staged, true);
                return message;
            }
        }
        throw new GatewayException("OPEN_SDK_UNSUPPORTED_MATERIAL");
    }

    /**
     * Takes ownership of the decoded bitmap and recycles it on every exit, including when
     * compression fails or the size check throws.
     */
    private byte[] requireThumbnail(File file, boolean video) throws GatewayException {
        final Bitmap source = video ? videoFrame(file) : imageThumbnail(file);
        if (source == null) throw new GatewayException("OPEN_SDK_THUMBNAIL_FAILED");
        final byte[] data;
        try {
            data = compressThumbnail(source);
            if (data == null || data.length == 0 || data.length > 65536) {
                throw new GatewayException("OPEN_SDK_THUMBNAIL_FAILED");
            }
            return data;
        } finally {
            source.recycle();
        }
    }

    private static Bitmap imageThumbnail(File file) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // A bounds-only decode allocates no pixels; non-positive sizes mean the file could not be
        // parsed as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        // Doubles the sample size until both sides fit within 640. For example, 4000x3000 steps
        // through 2000x1500 and 1000x750, then settles at 500x375 with sample 8.
        while (bounds.outWidth / sample > 640
                || bounds.outHeight / sample > 640) {
            sample *= 2;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static Bitmap videoFrame(File file) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // Takes the sync frame nearest time zero; a null frame and a runtime error both end as
            // null, which requireThumbnail turns into a failure.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException error) {
            return null;
        } finally {
            // Release is wrapped because it can throw, and a failure there must not replace the
            // frame already being returned.
            try { retriever.release(); } catch (IOException | RuntimeException ignored) { }
        }
    }

    private static byte[] compressThumbnail(Bitmap source) {
        final int maxDimension = 320;
        // For example, a 500x375 bitmap becomes 320x240 here, while one already within 320 is
        // returned as is.
        Bitmap scaled = scaleWithin(source, maxDimension);
        // The caller owns source, so only bitmaps created in this method are ever recycled.
        boolean recycleScaled = scaled != source;
        try {
            // Each of up to four sizes tries JPEG qualities 85 down to 25 in steps of 10, seven
            // tries per size; the first encoding within 65536 bytes is returned.
            for (int attempt = 0; attempt < 4; attempt++) {
                for (int quality = 85; quality >= 25; quality -= 10) {
                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                    if (scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                        final byte[] data = output.toByteArray();
                        if (data.length <= 65536) return data;
                    }
                }
                // When no quality fits, both sides halve, never below 1: 320x240 goes to 160x120,
                // 80x60 and 40x30. The fourth halving is made but never encoded, and the loop then
                // ends with null.
                final Bitmap next = Bitmap.createScaledBitmap(
                        scaled,
                        Math.max(1, scaled.getWidth() / 2),
                        Math.max(1, scaled.getHeight() / 2),
                        true
                );
                // The previous intermediate is freed before the swap; from here on, scaled is
                // always a bitmap this method created.
                if (recycleScaled) scaled.recycle();
                recycleScaled = true;
                scaled = next;
            }
            return null;
        } finally {
            // Frees whichever intermediate is current, whether data or null is returned, without
            // touching the caller's bitmap.
            if (recycleScaled) scaled.recycle();
        }
    }

    private static Bitmap scaleWithin(Bitmap source, int maximumDimension) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final int dominant = Math.max(width, height);
        if (dominant <= maximumDimension) return source;
        // Scales by the longer side so the aspect ratio holds, with each side clamped to at least
        // 1 pixel; 2000x10 becomes 320x2 (10 times 0.16 rounds to 2).
        final float scale = (float) maximumDimension / dominant;
        return Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)),
                true
        );
    }

    private File stageVideo(File source) throws GatewayException {
        // Rejects missing, unreadable, empty or over-104857600-byte sources before any copying
        // starts.
        if (!source.isFile() || !source.canRead() || source.length() <= 0L || source.length() > 104857600L) {
            throw new GatewayException("OPEN_SDK_VIDEO_INVALID");
        }
        final File directory = new File(context.getCacheDir(), "moments_share/videos");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new GatewayException("OPEN_SDK_STAGING_UNAVAILABLE");
        }
        // Staged copies from earlier shares are pruned here, just before a new one is written.
        cleanupStaleFiles(directory);
        final String extension = safeExtension(source);
        // A random UUID with hyphens stripped keeps names unique across repeated or concurrent
        // shares.
        final File target = new File(directory, "video_" + UUID.randomUUID().toString().replace("-", "") + "." + extension);
        boolean committed = false;
        try (InputStream input = new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(source), source));
             OutputStream output = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(target), target))) {
            final byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            output.flush();
            // The copy counts only when the staged size equals the source size; a short copy is
            // deleted in finally and reported as a staging failure.
            committed = target.length() == source.length();
        } catch (IOException error) {
            throw new GatewayException("OPEN_SDK_STAGING_FAILED");
        } finally {
            // Also removes the partial file when an I/O error aborts the copy.
            if (!committed && target.exists()) target.delete();
        }
        if (!committed) throw new GatewayException("OPEN_SDK_STAGING_FAILED");
        return target;
    }

    private static void cleanupStaleFiles(File directory) {
        // listFiles returns null when the directory cannot be listed, in which case nothing is
        // deleted.
        final File[] entries = directory.listFiles();
        if (entries == null) return;
        final long freshnessBoundary = System.currentTimeMillis() - STAGED_FILE_TTL_MS;
        for (final File entry : entries) {
            // Only plain files older than the boundary are removed; subdirectories are left alone,
            // and a failed delete is ignored.
            if (entry.isFile() && entry.lastModified() < freshnessBoundary) entry.delete();
        }
    }

    private static String safeExtension(File source) {
        final String name = source.getName();
        final int separator = name.lastIndexOf('.');
        // No dot, or a trailing dot, falls back to mp4 (clip, clip.); a leading dot as in .hidden
        // yields hidden.
        if (separator < 0 || separator == name.length() - 1) return "mp4";
        final String extension = name.substring(separator + 1).toLowerCase(Locale.US);
        // The lowercased suffix is kept only if it is 1 to 8 ASCII letters or digits, so clip.MOV
        // gives mov while clip.my-ext falls back to mp4.
        return extension.matches("[a-z0-9]{1,8}") ? extension : "mp4";
    }

    private static String truncate(String value, int maxLength) {
        // Counts UTF-16 chars, e.g. a 1500-char text keeps its first 1024; shorter text is
        // returned unchanged, and a null value throws.
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /**
     * Created under the instance lock with the same double-checked pattern as getInstance;
     * registerApp runs once, when the API is first built.
     */
    private IWXAPI getApi() {
        IWXAPI localApi = api;
        if (localApi != null) return localApi;
        synchronized (this) {
            if (api == null) {
                api = WXAPIFactory.createWXAPI(context, WECHAT_APP_ID, true);
                registered = api.registerApp(WECHAT_APP_ID);
            }
            return api;
        }
    }
}
