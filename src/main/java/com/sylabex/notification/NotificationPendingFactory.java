/*
 * Builds the PendingIntent a notification fires on tap, opening MainActivity with the raw payload
 * string attached as an extra. create wraps the payload in an Intent, and createMsgPendingIntent
 * adds the new-task flag and a random request code. The nested enum maps integer message-type
 * codes to constants, falling back to UNDEF for any unknown code.
 */
package com.sylabex.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sylabex.MainActivity;

import java.util.Random;

/**
 * 通知点击跳转 创建者
 */
public class NotificationPendingFactory {

    private Context mContext;

    public NotificationPendingFactory(Context context) {
        this.mContext = context;
    }

    public PendingIntent create(String sellerPayloadMsg) {

        Intent clickIntent = new Intent();
        clickIntent.setClass(mContext, MainActivity.class);
        // MainActivity receives the payload unchanged under the key "sellerPayloadMsg".
        clickIntent.putExtra("sellerPayloadMsg", sellerPayloadMsg);
        return createMsgPendingIntent(clickIntent);
    }

    private PendingIntent createMsgPendingIntent(Intent intent) {
        // Needed because the activity may be started from outside an existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Random mRandom = new Random();
        // nextInt(10000) yields 0..9999, and % 9991 folds 9991..9999 onto 0..8, so after +10 the
        // code lies in 10..10000; for example 9995 gives 4 + 10 = 14. Two calls that draw the same
        // code share one PendingIntent, and the later extras replace the earlier ones.
        int reqCode = mRandom.nextInt(10000) % 9991 + 10;
        // 随机请求码，使每条通知的PendingIntent各自携带自己的数据
        // FLAG_IMMUTABLE is required from Android 12 on; FLAG_UPDATE_CURRENT still replaces the extras.
        return PendingIntent.getActivity(mContext, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static enum NotifyMsgTypeEnum {
        UNDEF(-1),//未定义
        GOODS_DETAIL(1),//货源详情
        GOODS_LIST(2),//货源列表
        SHOP_DETAIL(3),//商家详情
        SHOP_LIST(4);//商家列表


        private final int value;

        private NotifyMsgTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants, so for example 3 gives SHOP_DETAIL while 5 or 0 gives
         * UNDEF rather than null.
         */
        public static NotifyMsgTypeEnum typeOfEnum(int value) {
            for (NotifyMsgTypeEnum e : NotifyMsgTypeEnum.values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return UNDEF;
        }
    }
}
