/*
 * Exposes media-and-text sharing to JavaScript as a React Native module. Each share method
 * validates the payload synchronously and rejects at once if it is invalid, then queues the work
 * on one background thread. Each route first copies the caption to the clipboard and then tries
 * its handoff. If the clipboard or the handoff fails, the request falls through to
 * prepareMaterialPackInternal, which exports the media through MediaStoreExporter and resolves,
 * rather than rejects, with a map built by result(). The callback registry is attached in
 * initialize and detached on destroy, which also shuts the executor so later requests are
 * rejected.
 */
package com.sylabex.moments;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class MomentsShareModule extends ReactContextBaseJavaModule {
    /**
     * Package whose launch intent openWechatApp looks up.
     */
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    /**
     * These route and result strings reach JavaScript as the route and result fields built by
     * result().
     */
    private static final String ROUTE_DIRECT_TIMELINE = "DIRECT_TIMELINE";
    private static final String ROUTE_OPEN_SDK = "OPEN_SDK";
    private static final String ROUTE_SYSTEM_CHOOSER = "SYSTEM_CHOOSER";
    private static final String ROUTE_MATERIAL_PACK = "MATERIAL_PACK";
    private static final String RESULT_HANDOFF_REQUESTED = "HANDOFF_REQUESTED";
    private static final String RESULT_FALLBACK_PREPARED = "FALLBACK_PREPARED";
    private static final String RESULT_FAILED_RECOVERABLE = "FAILED_RECOVERABLE";

    private final ReactApplicationContext reactContext;
    private final WechatOpenSdkGateway wechatGateway;
    private final MediaStoreExporter mediaStoreExporter;
    /**
     * One worker runs queued tasks one at a time in submission order, so two share or export
     * requests never copy files concurrently.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    public MomentsShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.wechatGateway = WechatOpenSdkGateway.getInstance(reactContext);
        this.mediaStoreExporter = new MediaStoreExporter(reactContext);
    }

    @Override
    public String getName() {
        return "MomentsShareModule";
    }

    @Override
    public void initialize() {
        super.initialize();
        // Pairs with the detach in onCatalystInstanceDestroy, so registry attachment follows the
        // module's lifetime.
        ShareCallbackRegistry.attach(reactContext);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        ShareCallbackRegistry.detach(reactContext);
        // After shutdown, execute's submissions throw RejectedExecutionException and their
        // promises reject with MOMENTS_SHARE_MODULE_UNAVAILABLE; tasks already queued still run.
        ioExecutor.shutdown();
        super.onCatalystInstanceDestroy();
    }

    @ReactMethod
    public void getCapabilities(Promise promise) {
        // Runs on the calling thread. directTimeline needs both an installed package and a
        // matching target, and materialPack is always true because it needs only local export.
        try {
            boolean installed = wechatGateway.isWechatInstalled();
            WritableMap result = Arguments.createMap();
            result.putBoolean("wechatInstalled", installed);
            result.putBoolean(
                    "directTimeline",
                    installed && ShareIntentFactory.hasDirectTimelineTarget(reactContext));
            result.putBoolean("openSdk", wechatGateway.hasBasicRuntimeCapability());
            result.putBoolean("systemChooser", ShareIntentFactory.hasRuntimeShareTarget(reactContext));
            result.putBoolean("materialPack", true);
            // The version is looked up only when installed, and the key is left out if the version
            // is null or empty.
            if (installed) {
                String version = wechatGateway.getWechatVersionName();
                if (version != null && !version.isEmpty()) {
                    result.putString("wechatVersion", version);
                }
            }
            promise.resolve(result);
        } catch (RuntimeException error) {
            promise.reject("MOMENTS_CAPABILITY_CHECK_FAILED", "朋友圈能力检查失败");
        }
    }

    @ReactMethod
    public void shareDirectTimeline(ReadableMap payload, Promise promise) {
        // Validating before queuing makes malformed payloads reject immediately; when validate
        // returns null it has already rejected the promise, so the caller only returns.
        SharePayloadValidator.Payload validated = validate(payload, promise);
        if (validated == null) {
            return;
        }
        execute(promise, () -> shareDirectTimelineInternal(validated, promise));
    }

    @ReactMethod
    public void shareOpenSdk(ReadableMap payload, Promise promise) {
        SharePayloadValidator.Payload validated = validate(payload, promise);
        if (validated == null) {
            return;
        }
        execute(promise, () -> shareOpenSdkInternal(validated, promise));
    }

    @ReactMethod
    public void shareSystemChooser(ReadableMap payload, Promise promise) {
        SharePayloadValidator.Payload validated = validate(payload, promise);
        if (validated == null) {
            return;
        }
        execute(promise, () -> shareSystemChooserInternal(validated, promise));
    }

    @ReactMethod
    public void prepareMaterialPack(ReadableMap payload, Promise promise) {
        SharePayloadValidator.Payload validated = validate(payload, promise);
        if (validated == null) {
            return;
        }
        execute(promise, () -> prepareMaterialPackInternal(validated, false, null, promise));
    }

    @ReactMethod
    public void savePurchasedImages(ReadableMap payload, Promise promise) {
        SharePayloadValidator.Payload validated = validate(payload, promise);
        if (validated == null) {
            return;
        }
        // Only image batches with an empty caption are accepted here.
        if (validated.materialType != SharePayloadValidator.MaterialType.IMAGES
                || !validated.content.isEmpty()) {
            promise.reject("PURCHASED_IMAGES_INVALID", "仅支持保存图片");
            return;
        }
        // Before Q the exporter writes straight into the public directory, which needs this
        // permission; from Q on it inserts through MediaStore, so no check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(
                        reactContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            promise.reject("PHOTO_PERMISSION_REQUIRED", "请允许保存图片到相册");
            return;
        }
        execute(promise, () -> {
            MediaStoreExporter.ExportResult exportResult;
            // The exporter already catches per-item errors, so this catch covers failures outside
            // its item loop.
            try {
                exportResult = mediaStoreExporter.exportPurchasedImages(validated);
            } catch (RuntimeException error) {
                promise.reject("PURCHASED_IMAGES_SAVE_FAILED", "保存图片失败", error);
                return;
            }
            WritableArray items = Arguments.createArray();
            // A status is reported for every input index, and any index not in failedIndexes
            // counts as SAVED. For example, 3 paths with failedIndexes [1] give SAVED, FAILED,
            // SAVED and savedCount 2. The promise resolves even when every item fails.
            for (int index = 0; index < validated.mediaPaths.size(); index += 1) {
                WritableMap item = Arguments.createMap();
                item.putInt("index", index);
                item.putString(
                        "status",
                        exportResult.failedIndexes.contains(index) ? "FAILED" : "SAVED");
                items.pushMap(item);
            }
            WritableMap response = Arguments.createMap();
            response.putArray("items", items);
            response.putInt("savedCount", exportResult.preparedCount());
            promise.resolve(response);
        });
    }

    @ReactMethod
    public void openWechatApp(Promise promise) {
        // Runs on the calling thread, without the executor.
        try {
            Intent launchIntent = reactContext
                    .getPackageManager()
                    .getLaunchIntentForPackage(WECHAT_PACKAGE);
            if (launchIntent == null) {
                promise.reject("WECHAT_NOT_INSTALLED", "微信未安装或无法打开");
                return;
            }
            // NEW_TASK is needed because the activity is started from a non-Activity context;
            // CLEAR_TOP clears any activities above an existing instance of the launched one.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            reactContext.startActivity(launchIntent);
            promise.resolve(true);
        } catch (RuntimeException error) {
            promise.reject("WECHAT_LAUNCH_FAILED", "无法打开微信", error);
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        ShareCallbackRegistry.addListener(reactContext, eventName);
    }

    @ReactMethod
    public void removeListeners(double count) {
        // React Native passes JavaScript numbers across the bridge as double.
        ShareCallbackRegistry.removeListeners(count);
    }

    private void shareDirectTimelineInternal(SharePayloadValidator.Payload payload, Promise promise) {
        // Non-image payloads go straight to the material pack. textCopied is false there,
        // so the text is still copied.
        if (payload.materialType != SharePayloadValidator.MaterialType.IMAGES) {
            prepareMaterialPackInternal(payload, false, "DIRECT_TIMELINE_UNSUPPORTED_MATERIAL", promise);
            return;
        }
        // On clipboard failure the fallback gets textCopied false, so the material pack tries the
        // copy once more.
        if (!copyText(payload.content)) {
            prepareMaterialPackInternal(payload, false, "CLIPBOARD_WRITE_FAILED", promise);
            return;
        }
        try {
            Intent intent = ShareIntentFactory.createDirectTimeline(reactContext, payload);
            reactContext.startActivity(intent);
            // A resolved handoff means only that the activity was started; fallbackUsed is false
            // and the count key is left out.
            promise.resolve(result(ROUTE_DIRECT_TIMELINE, RESULT_HANDOFF_REQUESTED, false, null, null));
        } catch (ShareIntentFactory.ShareIntentException | RuntimeException error) {
            // A factory exception carries its own code, while other runtime errors get a
            // route-specific default. textCopied is true because the clipboard write above
            // succeeded.
            String code = error instanceof ShareIntentFactory.ShareIntentException
                    ? ((ShareIntentFactory.ShareIntentException) error).code
                    : "DIRECT_TIMELINE_LAUNCH_FAILED";
            prepareMaterialPackInternal(payload, true, code, promise);
        }
    }

    private void shareOpenSdkInternal(SharePayloadValidator.Payload payload, Promise promise) {
        if (!copyText(payload.content)) {
            prepareMaterialPackInternal(payload, false, "CLIPBOARD_WRITE_FAILED", promise);
            return;
        }
        try {
            // A false return and a thrown exception lead to distinct error codes, but both fall
            // back with the text already copied.
            if (wechatGateway.sendTimelineRequest(payload)) {
                promise.resolve(result(ROUTE_OPEN_SDK, RESULT_HANDOFF_REQUESTED, false, null, null));
            } else {
                prepareMaterialPackInternal(payload, true, "OPEN_SDK_SEND_REJECTED", promise);
            }
        } catch (WechatOpenSdkGateway.GatewayException | RuntimeException error) {
            String code = error instanceof WechatOpenSdkGateway.GatewayException
                    ? ((WechatOpenSdkGateway.GatewayException) error).code
                    : "OPEN_SDK_SEND_FAILED";
            prepareMaterialPackInternal(payload, true, code, promise);
        }
    }

    private void shareSystemChooserInternal(SharePayloadValidator.Payload payload, Promise promise) {
        if (!copyText(payload.content)) {
            prepareMaterialPackInternal(payload, false, "CLIPBOARD_WRITE_FAILED", promise);
            return;
        }
        try {
            // Same sequence as the direct route: a clipboard failure falls back first, then the
            // chooser launch, with launch errors mapped to a code.
            Intent chooser = ShareIntentFactory.createChooser(reactContext, payload);
            reactContext.startActivity(chooser);
            promise.resolve(result(ROUTE_SYSTEM_CHOOSER, RESULT_HANDOFF_REQUESTED, false, null, null));
        } catch (ShareIntentFactory.ShareIntentException | RuntimeException error) {
            String code = error instanceof ShareIntentFactory.ShareIntentException
                    ? ((ShareIntentFactory.ShareIntentException) error).code
                    : "SYSTEM_CHOOSER_LAUNCH_FAILED";
            prepareMaterialPackInternal(payload, true, code, promise);
        }
    }

    private void prepareMaterialPackInternal(
            SharePayloadValidator.Payload payload,
            boolean textCopied,
            String reason,
            Promise promise) {
        // textCopied is only true when the caller has already copied the text successfully.
        boolean textReady = textCopied || copyText(payload.content);
        MediaStoreExporter.ExportResult exportResult;
        try {
            // If export throws as a whole, the count is reported as 0, and a clipboard failure
            // takes precedence as the error code.
            exportResult = mediaStoreExporter.export(payload);
        } catch (RuntimeException error) {
            promise.resolve(result(ROUTE_MATERIAL_PACK, RESULT_FAILED_RECOVERABLE, true, 0, textReady
                    ? "MATERIAL_PACK_EXPORT_FAILED"
                    : "CLIPBOARD_WRITE_FAILED"));
            return;
        }
        int expected = payload.mediaPaths.size();
        // A clipboard failure outranks the export outcome. A complete batch resolves
        // FALLBACK_PREPARED with the caller's reason, which is null from prepareMaterialPack, so
        // no errorCode is sent. With zero media paths, isComplete(0) is true and the count is 0.
        // With 3 paths, 2 exported and the text ready, the result is FAILED_RECOVERABLE with
        // MATERIAL_PACK_PARTIAL and preparedMediaCount 2.
        if (!textReady) {
            promise.resolve(result(
                    ROUTE_MATERIAL_PACK,
                    RESULT_FAILED_RECOVERABLE,
                    true,
                    exportResult.preparedCount(),
                    "CLIPBOARD_WRITE_FAILED"));
        } else if (exportResult.isComplete(expected)) {
            promise.resolve(result(
                    ROUTE_MATERIAL_PACK,
                    RESULT_FALLBACK_PREPARED,
                    true,
                    exportResult.preparedCount(),
                    reason));
        } else {
            String code = exportResult.preparedCount() > 0
                    ? "MATERIAL_PACK_PARTIAL"
                    : "MATERIAL_PACK_EXPORT_FAILED";
            promise.resolve(result(
                    ROUTE_MATERIAL_PACK,
                    RESULT_FAILED_RECOVERABLE,
                    true,
                    exportResult.preparedCount(),
                    code));
        }
    }

    /**
     * Reports failure as false for a missing service or a runtime exception instead of throwing,
     * so callers can switch to the fallback. The clip label is fixed.
     */
    private boolean copyText(String content) {
        try {
            ClipboardManager clipboard = (ClipboardManager) reactContext.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return false;
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("朋友圈文案", content));
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }

    private void execute(Promise promise, Runnable task) {
        try {
            // Every task passed here resolves or rejects the promise itself; this method only
            // handles a rejected submission.
            ioExecutor.execute(task);
        } catch (RejectedExecutionException error) {
            promise.reject("MOMENTS_SHARE_MODULE_UNAVAILABLE", "朋友圈分享模块不可用");
        }
    }

    private static SharePayloadValidator.Payload validate(ReadableMap payload, Promise promise) {
        try {
            return SharePayloadValidator.validate(payload);
        } catch (SharePayloadValidator.ValidationException | RuntimeException error) {
            // A ValidationException supplies its own code as the rejection code, and any other
            // runtime error gets the generic payload code; the message is the same for both.
            String code = error instanceof SharePayloadValidator.ValidationException
                    ? ((SharePayloadValidator.ValidationException) error).code
                    : "MOMENTS_SHARE_PAYLOAD_INVALID";
            promise.reject(code, "朋友圈素材参数不合法");
            return null;
        }
    }

    private static WritableMap result(
            String route,
            String result,
            boolean fallbackUsed,
            Integer preparedMediaCount,
            String errorCode) {
        WritableMap output = Arguments.createMap();
        output.putString("route", route);
        output.putString("result", result);
        output.putBoolean("fallbackUsed", fallbackUsed);
        // Handoff results pass null, so preparedMediaCount appears only for material-pack results,
        // where 0 is still sent.
        if (preparedMediaCount != null) {
            output.putInt("preparedMediaCount", preparedMediaCount);
        }
        // A null or empty errorCode leaves the key out entirely rather than sending an empty
        // string.
        if (errorCode != null && !errorCode.isEmpty()) {
            output.putString("errorCode", errorCode);
        }
        return output;
    }
}
