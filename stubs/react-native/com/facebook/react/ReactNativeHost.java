/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds what the host asks the application for: the packages whose modules JavaScript may call. */
public abstract class ReactNativeHost {
    private final Application application;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public final Application getApplication() {
        return application;
    }

    public abstract List<ReactPackage> getPackages();
}
