package com.sylabex

import com.facebook.react.bridge.Promise

/** Records how a module settled a promise, as the React Native host would hand it to JS. */
class RnPromise : Promise {
    var resolved: Any? = null
    var code: String? = null
    var message: String? = null
    @Volatile var settled = false

    override fun resolve(value: Any?) { resolved = value; settled = true }
    override fun reject(code: String?, message: String?) { this.code = code; this.message = message; settled = true }
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable) = reject(null, throwable.message)
}
