package com.sylabex

import org.robolectric.RuntimeEnvironment
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.sylabex.badge.BadgeModule
import com.sylabex.moments.MomentsShareModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val react = ReactApplicationContext(app)

    @Test
    fun momentsShareRefusesAPayloadWithABadClientEventId() {
        val promise = RnPromise()
        val payload = Arguments.makeNativeMap(mapOf(
            "clientEventId" to "not-a-uuid", "materialType" to "TEXT", "content" to "新款到店",
            "mediaPaths" to emptyList<String>(), "mimeTypes" to emptyList<String>()))
        MomentsShareModule(react).shareDirectTimeline(payload, promise)
        assertEquals("MOMENTS_CLIENT_EVENT_ID_INVALID", promise.code)
    }

    @Test
    fun badgeModuleSendsTheCount() {
        // A device's launcher: a home screen that takes badge broadcasts.
        val packages = shadowOf(app.packageManager)
        val home = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
        packages.addActivityIfNotPresent(home)
        packages.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        val badges = ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver")
        packages.addReceiverIfNotPresent(badges)
        packages.addIntentFilterForReceiver(badges, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
        BadgeModule(react).setBadgeCount(7)
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(7, sent.getIntExtra("badge_count", -1))
    }
}
