/*
 * Fakes what a test device starts with, using Robolectric's shadow package manager, telephony and
 * content resolver: WeChat with its launcher and share screens, another app's video viewer, two
 * SIM cards and a call log. Each function writes into the shadows of the given Application and
 * returns nothing. Later queries through that Application's package manager, system services or
 * content resolver then find these entries, so each install must run before the code under test
 * queries.
 */
package com.sylabex

import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.CallLog.Calls
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Both the installed package and its component names are built from this package name.
 */
const val WECHAT = "com.tencent.mm"

/** WeChat as a device holds it: the package, its launcher screen and its exported timeline share screen. */
fun installWechat(app: Application) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
        packageName = WECHAT; versionName = "8.0.50"
        // The application info carries the same package name, so lookups of the package's
        // application info resolve to it.
        applicationInfo = ApplicationInfo().apply { packageName = WECHAT }
    })
    val launcher = ComponentName(WECHAT, "$WECHAT.ui.LauncherUI")
    packages.addActivityIfNotPresent(launcher)
    // The MAIN/LAUNCHER filter makes this activity the answer to launch-intent queries for the
    // package.
    packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // The share screen is exported but has no intent filter, so only an explicit component intent
    // reaches it.
    packages.addOrUpdateActivity(ActivityInfo().apply { packageName = WECHAT; name = "$WECHAT.ui.tools.ShareToTimeLineUI"; exported = true })
}

/** A video player as a device holds one: an activity of another app that views video files. */
fun installVideoPlayer(app: Application) {
    val player = ComponentName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity")
    val packages = shadowOf(app.packageManager)
    packages.addActivityIfNotPresent(player)
    packages.addIntentFilterForActivity(player, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("video/*")
    })
}

/** A phone with two SIM cards, the first one dialling by default, and a few calls in its call log. */
fun installPhone(app: Application) {
    // mapIndexed gives slots 0 and 1, so subscription ids are 1 and 2 and only the first slot gets
    // MNC "00". The slot also ends each ICC id, so the two ids differ.
    val sims = listOf("中国移动" to "13800138000", "中国联通" to "13100131000").mapIndexed { slot, (carrier, number) ->
        SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setCarrierName(carrier).setNumber(number)
            .setCountryIso("cn").setMcc("460").setMnc(if (slot == 0) "00" else "01").setIccId("898600000000000000$slot")
            .buildSubscriptionInfo()
    }
    shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(sims)
    val telephony = app.getSystemService(TelephonyManager::class.java)
    sims.forEach {
        // Each subscription id maps back to this same TelephonyManager, so a per-subscription
        // manager has the same shadowed state.
        shadowOf(telephony).setSimState(it.simSlotIndex, TelephonyManager.SIM_STATE_READY)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(it.subscriptionId, telephony)
    }
    // Id 1 belongs to slot 0, which makes the first SIM the default for calls.
    ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1)
    // Taken once, so every query returns rows at fixed offsets before this instant: 1 hour, 2
    // hours and 1 day.
    val now = System.currentTimeMillis()
    ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        // Projection, selection, arguments and order are ignored, so each query gets the same
        // three rows, newest first. A null CACHED_NAME is a number with no contact name.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.CACHED_NAME)).apply {
                addRow(arrayOf("13900139000", Calls.INCOMING_TYPE, now - 3_600_000, 65, "王姐"))
                addRow(arrayOf("02088886666", Calls.OUTGOING_TYPE, now - 7_200_000, 120, null))
                addRow(arrayOf("13700137000", Calls.MISSED_TYPE, now - 86_400_000, 0, null))
            }
        // The log is read-only: writes do nothing and report no rows changed.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    })
}
