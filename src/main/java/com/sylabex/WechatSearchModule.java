/*
 * Opens a search for a nickname inside the app whose package is held in WECHAT, and reports the
 * outcome to JavaScript as not_installed, search_started, wechat_opened or unavailable. All work
 * runs on the UI thread against the current Activity. It first checks that the package is
 * installed, then tries to start the app's ACTION_SEARCH activity with the nickname as the query.
 * Otherwise it copies the nickname to the clipboard and launches the app normally with a toast.
 * The promise is resolved on every path and never rejected.
 */
package com.sylabex;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public final class WechatSearchModule extends ReactContextBaseJavaModule {
  private static final String WECHAT = "com.tencent.mm";

  /**
   * The constructor is package-private, so only code in com.sylabex can create the module.
   */
  WechatSearchModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "WechatSearch";
  }

  @ReactMethod
  public void open(String nickname, Promise promise) {
    UiThreadUtil.runOnUiThread(
        () -> {
          Activity activity = getCurrentActivity();
          // A missing or finishing activity, or a null or blank nickname, resolves unavailable
          // without touching the package manager. A nickname that passes is sent on untrimmed.
          if (activity != null && !activity.isFinishing() && nickname != null && !nickname.trim().isEmpty()) {
            PackageManager packageManager = activity.getPackageManager();
            try {
              // This call serves only as an installed check. NameNotFoundException resolves
              // not_installed, and any other runtime error resolves unavailable.
              packageManager.getApplicationInfo(WECHAT, 0);
            } catch (PackageManager.NameNotFoundException exception) {
              promise.resolve("not_installed");
              return;
            } catch (RuntimeException ignored) {
              promise.resolve("unavailable");
              return;
            }

            try {
              Intent searchIntent = new Intent(Intent.ACTION_SEARCH).setPackage(WECHAT);
              ResolveInfo resolveInfo = packageManager.resolveActivity(searchIntent, PackageManager.MATCH_DEFAULT_ONLY);
              ActivityInfo activityInfo = resolveInfo == null ? null : resolveInfo.activityInfo;
              // The resolved activity must be exported, enabled, in the same package and have
              // searchable metadata before it is started; otherwise control drops to the clipboard
              // fallback.
              if (
                activityInfo != null &&
                activityInfo.exported &&
                activityInfo.enabled &&
                WECHAT.equals(activityInfo.packageName)
              ) {
                ComponentName component =
                    new ComponentName(activityInfo.packageName, activityInfo.name);
                SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
                if (searchManager != null && searchManager.getSearchableInfo(component) != null) {
                  activity.startActivity(searchIntent.setComponent(component).putExtra(SearchManager.QUERY, nickname));
                  promise.resolve("search_started");
                  return;
                }
              }
            } catch (RuntimeException ignored) {
            }

            // Reached whenever search could not start, including after a swallowed
            // RuntimeException. This path puts the nickname on the clipboard and launches the app.
            try {
              Intent launchIntent = packageManager.getLaunchIntentForPackage(WECHAT);
              if (launchIntent == null) {
                promise.resolve("unavailable");
                return;
              }
              // The clipboard is filled before startActivity, so the nickname is ready when the
              // app opens. A failure while filling it, such as a null clipboard service, resolves
              // unavailable without launching.
              launchIntent.setPackage(WECHAT);
              ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                  .setPrimaryClip(ClipData.newPlainText("昵称", nickname));
              activity.startActivity(launchIntent);
              Toast.makeText(activity.getApplicationContext(), "昵称已复制，请在微信中点搜索", Toast.LENGTH_LONG)
                  .show();
              promise.resolve("wechat_opened");
            } catch (RuntimeException ignored) {
              promise.resolve("unavailable");
            }
          } else {
            promise.resolve("unavailable");
          }
        });
  }
}
