package com.sylabex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.sylabex.badge.BadgeModule;
import com.sylabex.keyboardidentity.KeyboardIdentityModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the host app's own modules (the Moments share modules come with MomentsSharePackage).
 * It sits in com.sylabex because WechatSearchModule's constructor is package-private.
 */
public final class HostModulesPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(
        new BadgeModule(reactContext),
        new SNModule(reactContext),
        new SimModule(reactContext),
        new PhoneCallModule(reactContext),
        new WechatSearchModule(reactContext),
        new KeyboardIdentityModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
