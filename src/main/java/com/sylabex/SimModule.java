/*
 * Reports active SIM subscriptions to React Native JavaScript as an array of maps with slot,
 * carrier, country, MCC/MNC, number, ICCID and SIM state. getSimInfo checks permissions and lists
 * active subscriptions through SubscriptionManager. For each subscription it asks a
 * subscription-scoped TelephonyManager for its state. The TelephonyManager fetched in the
 * constructor is shared by the state and number helpers. Callbacks here are error-first: a message
 * and null on failure, null and the result on success.
 */
package com.sylabex;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.sylabex.utils.SimUtils;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.List;

public class SimModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private TelephonyManager telephonyManager;

    public SimModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        telephonyManager = (TelephonyManager) reactContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getName() {
        return "SimModule";
    }

    @ReactMethod
    public void getDefaultDialSimSlotIndex(Callback callback) {
        // Passes whatever SimUtils returns as the result with a null error; this method adds no
        // permission check of its own.
        callback.invoke(null, SimUtils.getDefaultDialSimSlotIndex(this.getReactApplicationContext()));
    }

    @ReactMethod
    public void getSimInfo(Callback callback) {
        // READ_PHONE_STATE is always required, and on API 29 (Q) and above READ_PHONE_NUMBERS is
        // too. Either one missing ends with an error message and no data.
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) 
                != PackageManager.PERMISSION_GRANTED) {
            callback.invoke("需要读取手机状态权限", null);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_NUMBERS) 
                    != PackageManager.PERMISSION_GRANTED) {
                callback.invoke("需要读取手机号码权限", null);
                return;
            }
        }

        WritableArray simArray = new WritableNativeArray();

        try {
            SubscriptionManager subManager = SubscriptionManager.from(reactContext);
            
            if (subManager == null) {
                callback.invoke("无法访问SIM卡信息", null);
                return;
            }

            List<SubscriptionInfo> subscriptionInfos = subManager.getActiveSubscriptionInfoList();

            // A null list yields an empty array reported as success, the same as having no SIMs.
            if (subscriptionInfos != null) {
                for (SubscriptionInfo subInfo : subscriptionInfos) {
                    WritableMap simInfo = new WritableNativeMap();
                    simInfo.putInt("slotIndex", subInfo.getSimSlotIndex());
                    simInfo.putString("carrierName", safeString(subInfo.getCarrierName() != null ? 
                        subInfo.getCarrierName().toString() : null));
                    simInfo.putString("countryIso", safeString(subInfo.getCountryIso()));
                    
                    // MCC and MNC arrive as integers. A value of 0 is sent as an empty string, and
                    // other values go through String.valueOf, so an MNC of 01 arrives as "1".
                    int mcc = subInfo.getMcc();
                    int mnc = subInfo.getMnc();
                    
                    simInfo.putString("mcc", mcc != 0 ? String.valueOf(mcc) : "");
                    simInfo.putString("mnc", mnc != 0 ? String.valueOf(mnc) : "");
                    simInfo.putString("phoneNumber", safeString(subInfo.getNumber()));
                    simInfo.putString("iccid", safeString(subInfo.getIccId()));
                    
                    // State is read per slot, which rescans the active subscription list once for
                    // each entry.
                    int simState = getSimState(subInfo.getSimSlotIndex());
                    simInfo.putInt("simState", simState);
                    simInfo.putString("simStateText", getSimStateText(simState));

                    simArray.pushMap(simInfo);
                }
            }

            callback.invoke(null, simArray);
        } catch (Exception e) {
            // Exceptions become an error message here, including a SecurityException from the
            // subscription calls or a null telephonyManager hit in getSimState.
            callback.invoke("获取SIM信息失败: " + e.getMessage(), null);
        }
    }

    /**
     * Builds the same map shape from the default TelephonyManager alone, always labelled slot 0,
     * and returns null when no TelephonyManager was obtained.
     */
    private WritableMap getDefaultSimInfo() {
        if (telephonyManager == null) {
            return null;
        }

        WritableMap simInfo = new WritableNativeMap();
        simInfo.putInt("slotIndex", 0);
        simInfo.putString("carrierName", safeString(telephonyManager.getSimOperatorName()));
        simInfo.putString("countryIso", safeString(telephonyManager.getSimCountryIso()));
        
        String simOperator = safeString(telephonyManager.getSimOperator());
        // The operator string is split by position: "12345" gives MCC "123" and MNC "45". A 3- or
        // 4-character value gives the MCC and an empty MNC, and shorter values leave both empty.
        if (simOperator.length() >= 3) {
            simInfo.putString("mcc", simOperator.substring(0, 3));
            if (simOperator.length() >= 5) {
                simInfo.putString("mnc", simOperator.substring(3));
            } else {
                simInfo.putString("mnc", "");
            }
        } else {
            simInfo.putString("mcc", "");
            simInfo.putString("mnc", "");
        }

        String phoneNumber = safeString(telephonyManager.getLine1Number());
        simInfo.putString("phoneNumber", phoneNumber);
        simInfo.putString("iccid", safeString(telephonyManager.getSimSerialNumber()));
        int simState = telephonyManager.getSimState();
        simInfo.putInt("simState", simState);
        simInfo.putString("simStateText", getSimStateText(simState));

        return simInfo;
    }

    /**
     * Maps the slot to its subscription and reads the state from a manager scoped to it. With no
     * subscription in the slot, INVALID_SUBSCRIPTION_ID is passed on, and a null scoped manager
     * gives SIM_STATE_UNKNOWN.
     */
    private int getSimState(int slotIndex) {
        TelephonyManager tm = telephonyManager.createForSubscriptionId(
            getSubscriptionIdForSlot(slotIndex));
        return tm != null ? tm.getSimState() : TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * Returns the ID of the first active subscription whose slot matches, or
     * INVALID_SUBSCRIPTION_ID when the list is null or no slot matches.
     */
    private int getSubscriptionIdForSlot(int slotIndex) {
        SubscriptionManager subManager = SubscriptionManager.from(reactContext);
        List<SubscriptionInfo> infos = subManager.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                if (info.getSimSlotIndex() == slotIndex) {
                    return info.getSubscriptionId();
                }
            }
        }
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Tries three sources in order and returns the first non-empty one: the subscription's own
     * number, then the line-1 number of a manager scoped to that subscription, then the default
     * manager's line-1 number. A null subInfo, or all sources empty, gives an empty string.
     */
    private String getPhoneNumber(SubscriptionInfo subInfo) {
        if (subInfo == null) {
            return "";
        }

        String number = safeString(subInfo.getNumber());
        if (!number.isEmpty()) {
            return number;
        }

        TelephonyManager tm = telephonyManager.createForSubscriptionId(subInfo.getSubscriptionId());
        if (tm != null) {
            String lineNumber = safeString(tm.getLine1Number());
            if (!lineNumber.isEmpty()) {
                return lineNumber;
            }
        }

        return safeString(telephonyManager.getLine1Number());
    }

    /**
     * Only absent, PIN, PUK, network-locked and ready states get their own labels; every other
     * state, including unknown and not-ready, maps to the generic label.
     */
    private String getSimStateText(int simState) {
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                return "无SIM卡";
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                return "需要PIN码";
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                return "需要PUK码";
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                return "网络锁定";
            case TelephonyManager.SIM_STATE_READY:
                return "正常";
            default:
                return "未知状态";
        }
    }

    /**
     * Turns null into an empty string so the maps sent to JavaScript never hold null for these
     * fields.
     */
    private String safeString(String str) {
        return str == null ? "" : str;
    }
}
