/*
 * Exposes keyboard control to React Native JavaScript under the module name OctopusKeyboard. Most
 * methods pass their work to execute, which runs it on a single-thread executor and resolves the
 * promise with the work's return value or rejects it with a code from
 * KeyboardControlApi.errorCode. openSettings instead starts the setup activity on the UI thread,
 * and replaceAccount runs synchronously on the calling thread. Settings travel as five-key maps in
 * both directions, and updateSettings rejects any other key before writing.
 */
package dev.octopus.ime.rn;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;

import dev.octopus.ime.KeyboardStatus;
import dev.octopus.ime.OctopusKeyboard;
import dev.octopus.ime.config.KeyboardSettings;
import dev.octopus.ime.config.KeyboardSettingsPatch;
import dev.octopus.ime.interop.KeyboardControlApi;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OctopusKeyboardModule extends ReactContextBaseJavaModule {
    /**
     * Serialises the module's asynchronous work; it is shut down in invalidate.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    OctopusKeyboardModule(ReactApplicationContext context) { super(context); }

    @Override
    public String getName() { return "OctopusKeyboard"; }

    private interface Work { Object run() throws Exception; }

    private void execute(Promise promise, Work work) {
        io.execute(() -> {
            try { promise.resolve(work.run()); }
            catch (Exception error) { promise.reject(KeyboardControlApi.errorCode(error), "输入法操作失败，请重试"); }
        });
    }

    @ReactMethod public void openSettings(Promise promise) {
        Activity activity = getCurrentActivity();
        // Rejects early when there is no foreground activity to start the setup screen from.
        if (activity == null || activity.isFinishing()) {
            promise.reject("ACTIVITY_UNAVAILABLE", "请返回跟客易后重试");
            return;
        }
        activity.runOnUiThread(() -> {
            // Checked again because the activity may finish before the posted step runs.
            if (activity.isFinishing() || activity.isDestroyed()) {
                promise.reject("ACTIVITY_UNAVAILABLE", "页面已关闭");
                return;
            }
            activity.startActivity(new Intent(activity, KeyboardSetupActivity.class));
            promise.resolve(null);
        });
    }

    @ReactMethod public void getStatus(Promise promise) {
        execute(promise, () -> {
            KeyboardStatus status = OctopusKeyboard.getStatus(getReactApplicationContext());
            WritableMap result = Arguments.createMap();
            result.putBoolean("enabled", status.getEnabled());
            result.putBoolean("selected", status.getSelected());
            result.putString("resourceState", status.getResourceState());
            result.putString("sdkVersion", status.getSdkVersion());
            return result;
        });
    }

    @ReactMethod public void prepareResources(Promise promise) {
        // Resolves with null once preparation completes.
        execute(promise, () -> { OctopusKeyboard.prepareResources(getReactApplicationContext()); return null; });
    }

    /**
     * Uses the same five keys that updateSettings accepts, so JavaScript can send back what it
     * read.
     */
    private WritableMap settings(KeyboardSettings value) {
        WritableMap result = Arguments.createMap();
        result.putString("theme", value.getTheme());
        result.putString("layout", value.getLayout());
        result.putInt("keyHeightDp", value.getKeyHeightDp());
        result.putBoolean("sound", value.getSound());
        result.putBoolean("haptics", value.getHaptics());
        return result;
    }

    @ReactMethod public void getSettings(Promise promise) {
        execute(promise, () -> settings(OctopusKeyboard.getSettings(getReactApplicationContext())));
    }

    private WritableMap extensions(String method, ReadableMap request) {
        KeyboardControlApi api = new KeyboardControlApi(getReactApplicationContext());
        // A null request is passed on as a null map; the result is cast to Map unchecked, so a
        // non-map result fails inside execute and rejects the promise.
        return Arguments.makeNativeMap((Map) api.invoke(method, request == null ? null : request.toHashMap(), null));
    }

    @ReactMethod public void getExtensions(Promise promise) {
        execute(promise, () -> extensions("getExtensions", null));
    }

    @ReactMethod public void updateExtensions(ReadableMap request, Promise promise) {
        execute(promise, () -> extensions("updateExtensions", request));
    }

    @ReactMethod public void updateSettings(ReadableMap patch, Promise promise) {
        execute(promise, () -> {
            ReadableMapKeySetIterator keys = patch.keySetIterator();
            while (keys.hasNextKey()) {
                // matches needs the whole key to equal one of the names, so a key like themeX is
                // rejected and no partial patch is written.
                if (!keys.nextKey().matches("theme|layout|keyHeightDp|sound|haptics")) {
                    throw new IllegalArgumentException("INVALID_CONFIG");
                }
            }
            if (patch.hasKey("keyHeightDp")) {
                // JavaScript numbers arrive as doubles: 48.0 passes and is then read with getInt,
                // while 48.5 is rejected.
                double height = patch.getDouble("keyHeightDp");
                if (height != Math.rint(height)) throw new IllegalArgumentException("INVALID_CONFIG");
            }
            // Absent keys become null fields; a value of the wrong type makes its getter throw,
            // which rejects the promise.
            KeyboardSettingsPatch nativePatch = new KeyboardSettingsPatch(
                    patch.hasKey("theme") ? patch.getString("theme") : null,
                    patch.hasKey("layout") ? patch.getString("layout") : null,
                    patch.hasKey("keyHeightDp") ? patch.getInt("keyHeightDp") : null,
                    patch.hasKey("sound") ? patch.getBoolean("sound") : null,
                    patch.hasKey("haptics") ? patch.getBoolean("haptics") : null
            );
            return settings(OctopusKeyboard.updateSettings(getReactApplicationContext(), nativePatch));
        });
    }

    @ReactMethod public void setAccount(ReadableMap request, Promise promise) {
        execute(promise, () -> {
            new KeyboardControlApi(getReactApplicationContext())
                    .invoke("setAccount", request == null ? null : request.toHashMap(), null);
            return null;
        });
    }

    @ReactMethod public void clearAccount(Promise promise) {
        execute(promise, () -> {
            new KeyboardControlApi(getReactApplicationContext()).invoke("clearAccount", null, null);
            return null;
        });
    }

    /**
     * Runs synchronously on the calling thread rather than on io, so it is not ordered with queued
     * setAccount or clearAccount work; a null request clears the account, and any failure returns
     * false.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean replaceAccount(ReadableMap request) {
        try {
            new KeyboardControlApi(getReactApplicationContext())
                    .invoke(request == null ? "clearAccount" : "setAccount",
                            request == null ? null : request.toHashMap(), null);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Stops accepting work when the bridge tears down the module; tasks already queued still run.
     */
    @Override public void invalidate() { io.shutdown(); super.invalidate(); }
}
