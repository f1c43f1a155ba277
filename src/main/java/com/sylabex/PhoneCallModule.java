/*
 * Exposes phone dialing and call-log reading to React Native JavaScript through Callback-based
 * methods. Dialing checks two runtime permissions and builds an ACTION_CALL intent. When a SIM
 * slot is given, it tries to route the call through the matching call-capable PhoneAccount via
 * TelecomManager, and otherwise falls back to SIM extras on the intent. Call history is read from
 * the system CallLog provider, newest first, and converted into an array of maps. Each callback
 * gets a success boolean first and either a message or the result second.
 */
package com.sylabex;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PhoneCallModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PhoneCallModule";
    private final ReactApplicationContext reactContext;
    private static final int REQUEST_CALL_PERMISSION = 123;

    public PhoneCallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this exact string in NativeModules, so changing it
        // breaks those callers.
        return "PhoneCallModule";
    }

    /**
     * 无卡槽指定的拨号（默认不指定卡槽）
     */
    @ReactMethod
    public void makeDirectCall(String phoneNumber, Callback callback) {
        // A negative slot skips the whole SIM-selection branch, so the call goes out through a
        // plain ACTION_CALL intent with the system's default SIM choice.
        makeDirectCallWithSim(phoneNumber, -1, callback); // -1 表示不指定卡槽
    }

    /**
     * 指定卡槽拨打电话
     * @param phoneNumber 电话号码
     * @param simSlotIndex 卡槽索引
     * @param callback 结果回调
     */
    @ReactMethod
    public void makeDirectCallWithSim(String phoneNumber, int simSlotIndex, Callback callback) {
        try {
            // 1. 校验权限
            boolean hasCallPhonePermission = ContextCompat.checkSelfPermission(
                    reactContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;

            boolean hasReadPhoneNumbersPermission = ContextCompat.checkSelfPermission(
                    reactContext, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;

            // Both permissions are required even when no slot is given. A missing CALL_PHONE is
            // reported before a missing READ_PHONE_NUMBERS, and either one returns without
            // dialing.
            if (!hasCallPhonePermission) {
                callback.invoke(false, "缺少拨号权限");
                return;
            }
            if (!hasReadPhoneNumbersPermission) {
                callback.invoke(false, "缺少通话状态权限");
                return;
            }

            // 2. 基础拨号 Intent
            String modifiedPhoneNumber = phoneNumber.replaceAll(" ", "");
            // Only spaces are removed, so "12 34 56" becomes "123456"; dashes, brackets and other
            // characters pass into the tel: URI unchanged.
            Uri callUri = Uri.parse("tel:" + modifiedPhoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL, callUri);
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(callUri);

            // 3. 处理 SIM 卡选择
            if (simSlotIndex >= 0) {
                // 获取订阅管理器
                SubscriptionManager subManager = (SubscriptionManager) reactContext.getSystemService(
                        Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                if (subManager == null) {
                    callback.invoke(false, "获取 SubscriptionManager 失败");
                    return;
                }

                // 获取卡槽对应的订阅 ID
                SubscriptionInfo subInfo = subManager.getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex);
                if (subInfo == null) {
                    callback.invoke(false, "卡槽" + simSlotIndex + "无可用 SIM 卡");
                    return;
                }
                int subId = subInfo.getSubscriptionId();
                Log.d(TAG, "目标 SIM 卡：卡槽" + simSlotIndex + "，订阅 ID=" + subId);

                // 3.1 尝试通过 PhoneAccount 找到目标 SIM 卡（成功时使用）
                TelecomManager telecomManager = (TelecomManager) reactContext.getSystemService(Context.TELECOM_SERVICE);
                // If TelecomManager is unavailable, account matching is skipped and the
                // intent-extras path is used.
                if (telecomManager != null) {
                    Iterable<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();
                    PhoneAccountHandle targetAccount = null;

                    for (PhoneAccountHandle account : accounts) {
                        PhoneAccount phoneAccount = telecomManager.getPhoneAccount(account);
                        // Only accounts backed by a SIM subscription are considered, so non-SIM
                        // accounts can never be chosen.
                        if (phoneAccount == null || (phoneAccount.getCapabilities() & PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) == 0) {
                            continue;
                        }

                        // 尝试 1：通过反射读取 PhoneAccount 的订阅 ID 进行匹配
                        try {
                            // getSubscriptionId is looked up by reflection, and any exception,
                            // including a null result failing to unbox, falls through to the
                            // account-ID match. When reflection works, a mismatch moves straight
                            // to the next account, so the ID match is never tried for that
                            // account.
                            int accountSubId = (Integer) PhoneAccount.class.getMethod("getSubscriptionId").invoke(phoneAccount);
                            if (accountSubId == subId) {
                                targetAccount = account;
                                break;
                            }
                            continue;
                        } catch (Exception e) {
                            // 反射不可用，改用账户 ID 匹配
                        }
                        // 尝试 2：账户 ID 中包含订阅 ID（作为完整数字）
                        String accountId = account.getId();
                        // The digits of subId must stand alone, not inside a longer number, so
                        // subId 7 matches "sim-7" but not "sim-17" or an ICCID.
                        if (accountId != null && Pattern.compile("(?<!\\d)" + subId + "(?!\\d)").matcher(accountId).find()) {
                            targetAccount = account;
                            break;
                        }
                    }

                    // 找到目标 PhoneAccount：使用 TelecomManager 拨号
                    if (targetAccount != null) {
                        Bundle extras = new Bundle();
                        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, targetAccount);
                        telecomManager.placeCall(callUri, extras);
                        callback.invoke(true, "拨打电话成功");
                        return;
                    }
                }

                // 3.2 无 PhoneAccount 时：在拨号 Intent 中附加 SIM 卡参数
                intent.putExtra("android.telecom.extra.CHARGE_ACCOUNT_HANDLE", subInfo);
                intent.putExtra("subscriptionId", subId); // 传递订阅 ID 参数
                intent.putExtra("simId", subId);
                Log.d(TAG, "Android 10+：已传递 SIM 卡信息");
            }

            // 4. 启动拨号
            reactContext.startActivity(intent);
            callback.invoke(true, "拨打电话成功");

        } catch (Exception e) {
            // Any exception from the steps above, such as a SecurityException or a null
            // phoneNumber failing at replaceAll, is logged with the number and slot and reported
            // as a failure.
            SentryLogcatAdapter.e(TAG, "拨号失败（号码：" + phoneNumber + "，卡槽：" + simSlotIndex + "）", e);
            callback.invoke(false, "拨打电话失败: " + "权限不足");
        }
    }

    // 读取通话记录（供前端调用）
    @ReactMethod
    public void getCallHistory(Callback callback) {
        try {
            // 1. 检查权限（READ_CALL_LOG）
            int result = ContextCompat.checkSelfPermission(reactContext, android.Manifest.permission.READ_CALL_LOG);
            // Without READ_CALL_LOG the callback gets false and a message, and no query is made.
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.invoke(false, "没有读取通话记录权限");
                return;
            }
    
            // 2. 查询系统通话记录
            ContentResolver contentResolver = reactContext.getContentResolver();
            // A null projection reads all columns, and no selection returns the full log in
            // DEFAULT_SORT_ORDER.
            Cursor cursor = contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                null,
                null,
                null,
                CallLog.Calls.DEFAULT_SORT_ORDER // 按时间降序
            );
    
            WritableArray callList = new WritableNativeArray();
            // 3. 遍历通话记录，转换为RN可识别的JS数组
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    WritableMap callItem = new WritableNativeMap();
                    // 基础字段提取
                    callItem.putString("number", cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
                    String typeStr = "";
                    // Only incoming, outgoing and missed calls get a label. Any other type value,
                    // such as rejected or voicemail, leaves type as an empty string.
                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE: typeStr = "呼入"; break;
                        case CallLog.Calls.OUTGOING_TYPE: typeStr = "呼出"; break;
                        case CallLog.Calls.MISSED_TYPE: typeStr = "未接"; break;
                    }
                    callItem.putString("type", typeStr);
                    // 时间格式化（GMT+8）
                    long dateLong = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                    // Dates are formatted in a fixed GMT+8 zone whatever the device zone, so a
                    // stored value of 0 ms becomes "1970-01-01 08:00:00". A new formatter is built
                    // for each row.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    callItem.putString("date", sdf.format(new Date(dateLong)));
                    // 通话时长（秒）
                    callItem.putInt("duration", cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
                    // 联系人姓名（可选）
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                    // A null cached name is sent as an empty string, so JS always receives a
                    // string for name.
                    callItem.putString("name", name != null ? name : "");
                    
                    callList.pushMap(callItem);
                }
            }
            // The cursor is closed only after iteration finishes.
            if (cursor != null) {
                cursor.close();
            }
    
            // 4. 返回结果给前端（true=成功，附带通话记录数组）
            callback.invoke(true, callList);
    
        } catch (Exception e) {
            SentryLogcatAdapter.e(TAG, "读取通话记录失败: " + e.getMessage());
            // The failure message carries the exception's own message for the JS side.
            callback.invoke(false, "读取通话记录失败: " + e.getMessage());
        }
    }
}
