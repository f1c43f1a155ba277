/*
 * Gives React Native two native modules, MomentsShareModule and MomentsVideoPreviewModule, both
 * built on the given application context, and no view managers.
 */
package com.sylabex.moments;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MomentsSharePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new instance of each module is created on every call, and each gets the same context.
    return Arrays.<NativeModule>asList(
        new MomentsShareModule(reactContext),
        new MomentsVideoPreviewModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
