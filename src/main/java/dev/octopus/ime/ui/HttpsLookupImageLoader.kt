/*
 * Fetches an image over HTTP on a shared two-thread pool, checks and downscales it, and hands a
 * Bitmap or null to the callback on the main thread. One AtomicBoolean, delivered, is shared by
 * the worker, the timeout and the returned cancel function. Whichever of them sets it first
 * decides the outcome, so done runs at most once. Calling the returned function cancels the
 * request and suppresses the callback.
 */
package dev.octopus.ime.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Request

class HttpsLookupImageLoader : LookupImageLoader {
    override fun load(url: String, done: (Bitmap?) -> Unit): () -> Unit {
        val main = Handler(Looper.getMainLooper())
        val delivered = AtomicBoolean(false)
        // A rejected URL is still answered through the main handler, so done is never called
        // before load returns.
        if (!LookupImagePolicy.accepts(url)) {
            main.post { if (delivered.compareAndSet(false, true)) done(null) }
            return { delivered.set(true) }
        }
        val call =
            LookupImageNetwork.client.newCall(
                Request.Builder().url(url).header("Accept", "image/*").build()
            )
        val task =
            workers.submit {
                val bitmap =
                    try {
                        val data = LookupImageNetwork.bytes(call)
                        // This first pass reads only the dimensions, so oversized images fail the
                        // require before any pixels are allocated. The failure is caught below and
                        // becomes null.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                        require(
                            bounds.outWidth in 1..MAX_DIMENSION &&
                                bounds.outHeight in 1..MAX_DIMENSION &&
                                bounds.outWidth.toLong() * bounds.outHeight <= MAX_PIXELS
                        )
                        // Halve the decoded size until both sides fit the target.
                        var sample = 1
                        // For example, a 4000x3000 image tries sample 1, then 2 (2000 wide), then
                        // 4 (1000x750), which fits, so the sample size is 4.
                        while (bounds.outWidth / sample > TARGET_DIMENSION ||
                            bounds.outHeight / sample > TARGET_DIMENSION
                        ) sample *= 2
                        // The full decode is skipped when the timeout or the cancel function has
                        // already claimed delivery.
                        if (delivered.get()) {
                            null
                        } else {
                            BitmapFactory.decodeByteArray(
                                data,
                                0,
                                data.size,
                                BitmapFactory.Options().apply { inSampleSize = sample },
                            )
                        }
                    } catch (_: Exception) {
                        null
                    }
                main.post {
                    if (delivered.compareAndSet(false, true)) {
                        done(bitmap)
                    } else {
                        // A bitmap that lost the race to the timeout or to cancellation has no
                        // receiver, so its memory is freed here.
                        bitmap?.recycle()
                    }
                }
            }
        // The timeout claims delivery only if nothing else has, then stops the network call and
        // the worker and reports null.
        val timeout = Runnable {
            if (delivered.compareAndSet(false, true)) {
                call.cancel()
                task.cancel(true)
                done(null)
            }
        }
        main.postDelayed(timeout, TOTAL_TIMEOUT_MS)
        return {
            delivered.set(true)
            main.removeCallbacks(timeout)
            call.cancel()
            task.cancel(true)
        }
    }

    companion object {
        private val workers: ExecutorService = Executors.newFixedThreadPool(2)
        private const val TARGET_DIMENSION = 1024
        private const val MAX_DIMENSION = 32_768
        private const val MAX_PIXELS = 64_000_000L
        /**
         * A single budget for the download and the decode together, counted from the call to load.
         */
        private const val TOTAL_TIMEOUT_MS = 5_500L
    }
}
