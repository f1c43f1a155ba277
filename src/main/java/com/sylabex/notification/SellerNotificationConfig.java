package com.sylabex.notification;

import com.sylabex.R;

/**
 * 通知栏可视化的配置
 *
 */

public class SellerNotificationConfig {
    // 小图标
    public int smallIconRes = R.drawable.icon_seller_notifiy_small;
    // 大图标
    public int largeIconRes = R.mipmap.ic_launcher;
    // 标题
    public String contentTitle = "客易家";
    // 是否震动
    public boolean vibrate = true;
    // 是否响铃
    public boolean ring = true;
}
