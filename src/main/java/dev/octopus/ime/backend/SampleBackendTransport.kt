/*
 * Runs a backend class named in the app's meta-data in-process as a LookupTransport, with no
 * network. Construction asks className for the class name, which is given only when the mock flag
 * is true, and builds the class by reflection. Each request passes the backend a copy of the
 * params and an API whose call always throws, then hands the backend's reply to the callback on
 * the calling thread.
 */
package dev.octopus.ime.backend

import android.content.Context
import android.content.pm.PackageManager
import dev.octopus.ime.extension.api.ExtensionBackend
import dev.octopus.ime.extension.api.ExtensionBackendApi
import dev.octopus.ime.extension.api.ExtensionBackendFailure
import dev.octopus.ime.service.LookupTransport
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the sample ExtensionBackend named in the app's meta-data, only when
 * the lookup mock flag is set. Its API proxy denies every network call.
 */
internal class SampleBackendTransport(context: Context) : LookupTransport {
    private val backend: ExtensionBackend

    init {
        // Throws IllegalArgumentException when the flag is off, the name is absent or the
        // meta-data can't be read, so the transport is never built in those cases.
        val name = requireNotNull(className(context))
        // The named class must extend ExtensionBackend and have a public no-argument constructor,
        // or reflection throws here.
        backend = Class.forName(name).asSubclass(ExtensionBackend::class.java)
            .getConstructor().newInstance()
    }

    @Throws(ExtensionBackendFailure::class, IOException::class, JSONException::class)
    override fun request(action: String, params: JSONObject, callback: (JSONObject?) -> Unit) {
        // Round-tripping params through text gives the backend its own object to work on. An
        // exception from the backend reaches the caller and the callback is not run.
        callback(
            backend.request(
                action,
                JSONObject(params.toString()),
                object : ExtensionBackendApi {
                    override fun call(action: String, params: JSONObject): JSONObject {
                        // Any call the backend makes through this API fails. Unless the backend
                        // catches it, the exception leaves request.
                        throw IllegalStateException("SAMPLE_HAS_NO_NETWORK")
                    }
                },
            ),
        )
    }

    override fun cancel() = Unit
    override fun close() = Unit

    companion object {
        /**
         * runCatching turns any lookup failure into null.
         */
        fun className(context: Context): String? = runCatching {
            val metadata = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            ).metaData
            if (metadata != null && metadata.getBoolean("dev.octopus.ime.LOOKUP_MOCK", false)) {
                metadata.getString("dev.octopus.ime.SAMPLE_BACKEND")
            } else {
                null
            }
        }.getOrNull()
    }
}
