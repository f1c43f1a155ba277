package com.sylabex

import android.os.Looper
import com.facebook.react.bridge.Promise
import org.robolectric.Shadows.shadowOf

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

    /** Waits for a module that settles on a background executor or the main thread, idling the main looper. */
    fun await(): RnPromise {
        val end = System.currentTimeMillis() + 5000
        while (!settled && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        check(settled) { "promise not settled" }
        return this
    }
}
