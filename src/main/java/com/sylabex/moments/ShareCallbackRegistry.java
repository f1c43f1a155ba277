/*
 * Routes WeChat share responses back to JavaScript by matching each response's transaction to a
 * client event id kept in private SharedPreferences. register stores that mapping and unregister
 * drops it. handleResponse consumes the mapping and maps the error code to a result string. It
 * then emits an event to a React context that has at least one listener, or else saves the result
 * in a single pending slot. The context and listener count are static state guarded by one lock.
 * addListener flushes the pending result and clears it only after a successful emit.
 */
package com.sylabex.moments;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class ShareCallbackRegistry {
  public static final String EVENT_NAME = "MomentsShareCallback";

  /**
   * Transaction mappings and the pending result share this one preferences file.
   */
  private static final String PREFERENCES = "moments_share_callback_v1";
  private static final String TRANSACTION_PREFIX = "transaction.";
  private static final String PENDING_CLIENT_EVENT_ID = "pending.clientEventId";
  private static final String PENDING_RESULT = "pending.result";

  /**
   * Guards activeReactContext and listenerCount. Preferences access is not done under this lock.
   */
  private static final Object LOCK = new Object();
  private static ReactApplicationContext activeReactContext;
  private static int listenerCount;

  private ShareCallbackRegistry() {}

  public static void register(Context context, String transaction, String clientEventId) {
    preferences(context).edit().putString(TRANSACTION_PREFIX + transaction, clientEventId).apply();
  }

  public static void unregister(Context context, String transaction) {
    preferences(context).edit().remove(TRANSACTION_PREFIX + transaction).apply();
  }

  public static void handleResponse(Context context, BaseResp response) {
    if (response == null || response.transaction == null) {
      return;
    }
    SharedPreferences preferences = preferences(context);
    String key = TRANSACTION_PREFIX + response.transaction;
    String clientEventId = preferences.getString(key, null);
    // The mapping is removed before delivery, so a repeated response for the same transaction
    // finds nothing and is dropped.
    preferences.edit().remove(key).apply();
    if (clientEventId == null || clientEventId.isEmpty()) {
      return;
    }
    // Only ERR_OK and ERR_USER_CANCEL get their own results; any other error code becomes
    // FAILED_RECOVERABLE.
    String result = response.errCode == BaseResp.ErrCode.ERR_OK
        ? "HANDOFF_CALLBACK_OK"
        : response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
            ? "CANCELLED"
            : "FAILED_RECOVERABLE";
    deliverOrPersist(context, clientEventId, result);
  }

  public static void attach(ReactApplicationContext reactContext) {
    synchronized (LOCK) {
      activeReactContext = reactContext;
    }
  }

  public static void detach(ReactApplicationContext reactContext) {
    synchronized (LOCK) {
      // Only the context currently held is cleared, so detaching a stale context leaves a newer
      // one in place. The count resets because its listeners belonged to the detached context.
      if (activeReactContext == reactContext) {
        activeReactContext = null;
        listenerCount = 0;
      }
    }
  }

  public static void addListener(ReactApplicationContext reactContext, String eventName) {
    if (!EVENT_NAME.equals(eventName)) {
      return;
    }
    synchronized (LOCK) {
      // Adding a listener also makes its context the active one, so delivery works even if attach
      // was never called.
      activeReactContext = reactContext;
      listenerCount = listenerCount + 1;
    }
    flushPending(reactContext);
  }

  public static void removeListeners(double count) {
    // The count arrives as a JavaScript number and fractions round up, so 1.2 removes 2. Zero,
    // negatives and NaN remove nothing, because (int) of NaN is 0.
    int removedCount = count <= 0 ? 0 : (int) Math.ceil(count);
    synchronized (LOCK) {
      listenerCount = Math.max(0, listenerCount - removedCount);
    }
  }

  private static void deliverOrPersist(Context context, String clientEventId, String result) {
    ReactApplicationContext reactContext;
    synchronized (LOCK) {
      // With no listeners, even an attached context is passed over, and the result goes to the
      // pending slot instead.
      reactContext = listenerCount > 0 ? activeReactContext : null;
    }
    if (reactContext != null && emit(reactContext, clientEventId, result)) {
      return;
    }
    // Only one pending result is kept, so a second undelivered response overwrites the first.
    preferences(context).edit()
        .putString(PENDING_CLIENT_EVENT_ID, clientEventId)
        .putString(PENDING_RESULT, result)
        .apply();
  }

  private static void flushPending(ReactApplicationContext reactContext) {
    SharedPreferences preferences = preferences(reactContext);
    String clientEventId = preferences.getString(PENDING_CLIENT_EVENT_ID, null);
    String result = preferences.getString(PENDING_RESULT, null);
    if (clientEventId == null || result == null) {
      return;
    }
    if (emit(reactContext, clientEventId, result)) {
      // The slot is cleared only after a successful emit, so a failed attempt leaves the result
      // for the next listener.
      preferences.edit().remove(PENDING_CLIENT_EVENT_ID).remove(PENDING_RESULT).apply();
    }
  }

  private static boolean emit(
      ReactApplicationContext reactContext,
      String clientEventId,
      String result) {
    // Without an active catalyst instance the JS module cannot be reached, so returning false
    // sends the caller to its fallback.
    if (!reactContext.hasActiveCatalystInstance()) {
      return false;
    }
    WritableMap payload = Arguments.createMap();
    payload.putString("clientEventId", clientEventId);
    payload.putString("result", result);
    try {
      reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit(EVENT_NAME, payload);
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private static SharedPreferences preferences(Context context) {
    return context
        .getApplicationContext()
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
