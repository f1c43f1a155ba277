/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The application context the modules are built with. The host sets the foreground activity with
 * onHostResume and reads what the modules sent to JavaScript from getJSCalls.
 */
public class ReactApplicationContext extends ContextWrapper {
    private final List<Object[]> jsCalls = new ArrayList<>();
    private Activity currentActivity;
    private boolean active = true;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public boolean hasActiveCatalystInstance() {
        return active;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void destroy() {
        active = false;
    }

    /** Each call as [module simple name, method, arguments...], oldest first. */
    public List<Object[]> getJSCalls() {
        synchronized (jsCalls) {
            return new ArrayList<>(jsCalls);
        }
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        if (!active) throw new IllegalStateException("JS instance is gone");
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>(Arrays.asList(type.getSimpleName(), method.getName()));
            if (args != null) call.addAll(Arrays.asList(args));
            synchronized (jsCalls) {
                jsCalls.add(call.toArray());
            }
            return null;
        }));
    }
}
