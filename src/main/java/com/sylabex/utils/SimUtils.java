/*
 * Finds the SIM slot of the default voice subscription by matching its id against the active
 * subscriptions, returning INVALID_SIM_SLOT_INDEX when nothing matches.
 */
package com.sylabex.utils;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

public class SimUtils {

    public static int getDefaultDialSimSlotIndex(Context context) {
        // Reading this list requires the READ_PHONE_STATE permission; it is null when there are no
        // active subscriptions.
        List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context)
                .getActiveSubscriptionInfoList();
        if (subscriptionInfoList != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // When no default voice subscription is set, this id matches no entry, so the loop
            // falls through to the invalid index.
            int subscriptionId = SubscriptionManager.getDefaultVoiceSubscriptionId();
            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                if (subscriptionInfo.getSubscriptionId() == subscriptionId) {
                    return subscriptionInfo.getSimSlotIndex();
                }
            }
        }
        return SubscriptionManager.INVALID_SIM_SLOT_INDEX;
    }
}
