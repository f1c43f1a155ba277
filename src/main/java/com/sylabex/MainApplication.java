package com.sylabex;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.sylabex.moments.MomentsSharePackage;
import com.sylabex.notification.SellerNotificationHelper;

import dev.octopus.ime.OctopusKeyboard;
import dev.octopus.ime.rn.OctopusKeyboardPackage;

import java.util.Arrays;
import java.util.List;

/** Hands React Native the app's packages and starts the host app's own parts. */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new HostModulesPackage(), new MomentsSharePackage(), new OctopusKeyboardPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The input method's process shows no React Native screens and posts no seller notifications.
        if (OctopusKeyboard.isInputMethodProcess(this)) return;
        SellerNotificationHelper.getInstance().init(this);
    }
}
