/*
 * Checks the app's native modules and its notification helper against Robolectric's shadowed
 * Android services, one behavior per test. Each test first shapes the device through shadows, such
 * as granted permissions, SIM subscriptions, phone accounts, content providers or a launcher. It
 * then calls a module directly and asserts on what reached those shadows: broadcasts, started
 * activities, placed calls, the clipboard or notifications. Modules answer either through the
 * shared callback, whose argument lists pile up in calls, or through an RnPromise that is read
 * after the call.
 */
package com.sylabex

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_PHONE_NUMBERS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog.Calls
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.eccustomermanage.SnProvider
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.sylabex.badge.BadgeModule
import com.sylabex.notification.NotificationPendingFactory
import com.sylabex.notification.SellerNotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class HostModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val react = ReactApplicationContext(app)
    /**
     * Each callback invocation appends its arguments here as one list, so the assertions read
     * results by call order. JUnit builds a new instance for each test, so the list starts empty
     * every time.
     */
    private val calls = mutableListOf<List<Any?>>()
    private val callback = Callback { args -> calls += args.toList() }

    @Test
    fun hostPackageRegistersTheModulesUnderTheirJsNames() {
        // The expected order is the order in which HostModulesPackage creates its modules, and the
        // names are the ones JavaScript looks them up by, so renaming or reordering a module fails
        // this test.
        assertEquals(listOf("BadgeModule", "SNModule", "SimModule", "PhoneCallModule", "WechatSearch", "KeyboardIdentity"),
            HostModulesPackage().createNativeModules(react).map { it.name })
    }

    @Test
    fun badgeModuleSendsTheCountAndRemovesIt() {
        // A device's launcher: a home screen that takes badge broadcasts.
        val packages = shadowOf(app.packageManager)
        val home = ComponentName("com.android.launcher3", "com.android.launcher3.Launcher")
        packages.addActivityIfNotPresent(home)
        packages.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        // The receiver sits in the launcher's own package, next to the home activity registered
        // above.
        val badges = ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver")
        packages.addReceiverIfNotPresent(badges)
        packages.addIntentFilterForReceiver(badges, IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"))
        BadgeModule(react).setBadgeCount(7)
        // The extra defaults to -1 when it is absent, so 7 here and 0 below show the count was
        // really sent. Removing the badge is expected to broadcast a count of 0, not to skip the
        // broadcast.
        assertEquals(7, shadowOf(app).broadcastIntents.last().getIntExtra("badge_count", -1))
        BadgeModule(react).removeBadge()
        assertEquals(0, shadowOf(app).broadcastIntents.last().getIntExtra("badge_count", -1))
    }

    @Test
    fun snModuleReadsTheSerialFromTheOtherAppsProvider() {
        // This query runs before any provider is registered for the authority, so the promise sees
        // no provider at all.
        val absent = RnPromise().also { SNModule(react).getSN(it) }
        val uri = Uri.parse("content://com.eccustomermanage.snprovider/sn")
        Robolectric.setupContentProvider(SnProvider::class.java, uri.authority)
        // The provider now exists but holds no row yet; the assertion below expects this case to
        // reject with the same message as the absent one.
        val empty = RnPromise().also { SNModule(react).getSN(it) }
        app.contentResolver.insert(uri, ContentValues().apply { put("sn", "WP2024000123") })
        assertEquals("WP2024000123", RnPromise().also { SNModule(react).getSN(it) }.resolved)
        assertEquals(listOf("未获取到 SN 数据", "未获取到 SN 数据"), listOf(absent.message, empty.message))
    }

    @Test
    fun simModuleListsTheSimsAndTheDefaultDialSlot() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_PHONE_NUMBERS)
        // Two SIMs: subscription 1 sits in slot 0 with every field set, and subscription 2 sits in
        // slot 1 with only MCC and MNC.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("中国移动").setCountryIso("cn")
                .setMcc("460").setMnc("00").setNumber("13800138000").setIccId("898600").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("460").setMnc("01").buildSubscriptionInfo())
        // Subscription 2 sits in slot 1, so the default dial slot expected below is 1.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(2)
        val telephony = app.getSystemService(TelephonyManager::class.java)
        // Only subscription 1 gets a TelephonyManager that reports SIM_STATE_READY. That is why
        // slot 0 expects state 5 with its ready text, and slot 1 expects 0 with its unknown-state
        // text.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony)
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY)
        SimModule(react).getDefaultDialSimSlotIndex(callback)
        SimModule(react).getSimInfo(callback)
        // SimModule answers error first: null for no error, then the data.
        assertEquals(listOf(null, 1), calls[0])
        // Fields a SIM lacks come back as empty strings. The MNC is expected as a number turned
        // into text: "00" gives an empty string and "01" gives "1".
        assertEquals(listOf(
            mapOf("slotIndex" to 0, "carrierName" to "中国移动", "countryIso" to "cn", "mcc" to "460", "mnc" to "",
                "phoneNumber" to "13800138000", "iccid" to "898600", "simState" to 5, "simStateText" to "正常"),
            mapOf("slotIndex" to 1, "carrierName" to "", "countryIso" to "", "mcc" to "460", "mnc" to "1",
                "phoneNumber" to "", "iccid" to "", "simState" to 0, "simStateText" to "未知状态")),
            (calls[1][1] as ReadableArray).toArrayList())
    }

    @Test
    fun phoneCallDialsDirectly() {
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_NUMBERS)
        // The spaces in the number are expected to be stripped. PhoneCallModule answers success
        // first, with a boolean and then a message.
        PhoneCallModule(react).makeDirectCall("138 0013 8000", callback)
        assertEquals(listOf(true, "拨打电话成功"), calls.single())
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:13800138000", dial.dataString)
    }

    @Test
    fun phoneCallWithASimGoesThroughThatSimsAccount() {
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_NUMBERS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo())
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val service = ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService")
        val sim = PhoneAccountHandle(service, "sim-7")
        // Another SIM's account whose ID holds the digit 7 inside a longer number comes first.
        for (handle in listOf(PhoneAccountHandle(service, "sim-17"), sim)) {
            // Both accounts carry the same capabilities and both are enabled, so only their ids
            // tell them apart.
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "卡2")
                .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION or PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(handle, true)
        }
        // Slot 1 holds subscription 7, so this call must go through the "sim-7" account. Slot 0
        // has no active subscription, so the second call is expected to fail, and only one
        // outgoing call is read back.
        PhoneCallModule(react).makeDirectCallWithSim("138 0013 8000", 1, callback)
        PhoneCallModule(react).makeDirectCallWithSim("10086", 0, callback)
        assertEquals(listOf(listOf(true, "拨打电话成功"), listOf(false, "卡槽0无可用 SIM 卡")), calls)
        val call = shadowOf(telecom).onlyOutgoingCall
        assertEquals("tel:13800138000", call.address.toString())
        assertEquals(sim, call.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
    }

    @Test
    fun phoneCallReadsTheCallHistory() {
        shadowOf(app).grantPermissions(READ_CALL_LOG)
        // The provider answers every query with the same two rows and ignores projection,
        // selection and order.
        ShadowContentResolver.registerProviderInternal(Calls.CONTENT_URI.authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                MatrixCursor(arrayOf(Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION, Calls.CACHED_NAME)).apply {
                    // Date 0 is expected to format as 08:00:00 on the epoch day, so the expected
                    // texts assume a clock eight hours ahead of UTC. The second row's
                    // 1_700_000_000_000 ms lands at 06:13:20 under that same offset.
                    addRow(arrayOf("13800138000", Calls.INCOMING_TYPE, 0L, 65, "王老板"))
                    // A rejected call and a null cached name are expected back as empty strings,
                    // while the duration stays a number.
                    addRow(arrayOf("10086", Calls.REJECTED_TYPE, 1_700_000_000_000L, 0, null))
                }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        PhoneCallModule(react).getCallHistory(callback)
        assertEquals(true, calls.single()[0])
        assertEquals(listOf(
            mapOf("number" to "13800138000", "type" to "呼入", "date" to "1970-01-01 08:00:00", "duration" to 65, "name" to "王老板"),
            mapOf("number" to "10086", "type" to "", "date" to "2023-11-15 06:13:20", "duration" to 0, "name" to "")),
            (calls.single()[1] as ReadableArray).toArrayList())
    }

    @Test
    fun missingPermissionsAreReported() {
        // No permission is granted yet, so each of these three calls is expected to fail with its
        // own message.
        PhoneCallModule(react).makeDirectCall("10086", callback)
        PhoneCallModule(react).getCallHistory(callback)
        SimModule(react).getSimInfo(callback)
        // READ_PHONE_NUMBERS and READ_CALL_LOG are still missing, so the next two calls are
        // expected to fail too. getSimInfo now reports a different missing permission than before.
        shadowOf(app).grantPermissions(CALL_PHONE, READ_PHONE_STATE)
        PhoneCallModule(react).makeDirectCallWithSim("10086", 0, callback)
        SimModule(react).getSimInfo(callback)
        assertEquals(listOf(listOf(false, "缺少拨号权限"), listOf(false, "没有读取通话记录权限"), listOf("需要读取手机状态权限", null),
            listOf(false, "缺少通话状态权限"), listOf("需要读取手机号码权限", null)), calls)
        // None of the refused calls may start a dialing activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun wechatSearchOpensWechatWithTheNicknameCopied() {
        installWechat(app)
        // Resuming the activity on the React context gives the module a current activity to start
        // the other app from.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        react.onHostResume(activity)
        assertEquals("wechat_opened", RnPromise().also { WechatSearchModule(react).open("王小姐", it) }.await().resolved)
        // The nickname is expected on the system clipboard, and the activity started from the
        // resumed one is expected to target the WECHAT package.
        assertEquals("王小姐", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals(WECHAT, shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun sellerNotificationShowsOnTheChatChannelAndOpensMainActivity() {
        val helper = SellerNotificationHelper.getInstance().apply { init(app) }
        // The first notification carries a pending intent built from a JSON payload. The second
        // gives no title and no intent; the assertions expect it to take the fallback title and
        // still open MainActivity.
        helper.showNotification("新订单", "客户下单了", NotificationPendingFactory(app).create("{\"id\":1}"))
        helper.showNotification(null, "客户来消息了")
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        assertEquals("聊天消息", notifications.getNotificationChannel("chat").name)
        val manager = shadowOf(notifications)
        // Sorting by text gives a stable order for the title list and for shown[0] below.
        val shown = manager.allNotifications.sortedBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(listOf("新订单", "客易家"), shown.map { it.extras.getString(Notification.EXTRA_TITLE) })
        for (notification in shown) {
            // Android 12+ refuses a PendingIntent that is neither immutable nor mutable.
            assertTrue(shadowOf(notification.contentIntent).isImmutable)
            notification.contentIntent.send()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, opened.component!!.className)
            // Only the notification built with the payload is expected to carry it in
            // sellerPayloadMsg.
            assertEquals(if (notification == shown[0]) "{\"id\":1}" else null, opened.getStringExtra("sellerPayloadMsg"))
        }
    }

    @Test
    fun notificationPermissionPromptLeadsToTheAppsSettings() {
        // With notifications switched off, checkNotifyPermission is expected to raise a dialog.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        SellerNotificationHelper.getInstance().apply { init(app) }.checkNotifyPermission(activity)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("允许通知", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button click may post work to the main looper. Idling runs that work, so the
        // settings activity has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        // The settings screen is expected to open on this app's own package, com.sylabex.
        assertEquals("com.sylabex", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
    }
}
