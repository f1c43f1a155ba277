/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react.bridge;

/** A JS-side module whose calls the host carries to JavaScript. */
public interface JavaScriptModule {
}
