/*
 * Exposes two React Native bridge methods that set or clear the app icon badge count through
 * ShortcutBadger, using the application context kept at construction.
 */
package com.sylabex.badge;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeModule extends ReactContextBaseJavaModule {

    private Context reactContext;

    public BadgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript finds the native module under this name, so renaming it breaks the JS
        // callers.
        return "BadgeModule";
    }

    @ReactMethod
    public void setBadgeCount(int count) {
        ShortcutBadger.applyCount(reactContext, count);
    }

    @ReactMethod
    public void removeBadge() {
        ShortcutBadger.removeCount(reactContext);
    }
}
