/* Stand-in for React Native's Java bridge (react-android is not served): only the members this app calls. */
package com.facebook.react;

/** An application that hands the React Native host its packages. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
