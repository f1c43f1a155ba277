/*
 * Lazily created singleton that posts chat notifications and asks the user to enable notifications
 * when they are off. init must run before anything else, because it sets the context, the default
 * config and, on Android 8.0+, the "chat" channel that every notification is posted to.
 * showNotification checks two switches, builds the notification from the config and posts it under
 * a random id. checkNotifyPermission shows a dialog whose confirm button opens the system
 * notification settings for this app.
 */
package com.sylabex.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylabex.MainActivity;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * FileName: SellerNotificationHelper
 * Description: 客易家通知栏；
 * 配置参考SellerNotificationConfig；
 */
public class SellerNotificationHelper {

    private Context mContext;
    private SellerNotificationConfig notificationConfig;// 通知栏可视化配置
    /**
     * showNotification posts only while both this and isShowInBackground are true.
     */
    private boolean isShowNotifiyGlobal = true;//全局通知开关，默认开
    private boolean isShowInBackground = true;//前后台通知开关

    private Class msgPendingClass = null;

    private SellerNotificationHelper() {
    }

    /**
     * The holder class is loaded on the first call, and JVM class initialisation guarantees a
     * single instance even across threads.
     */
    public static SellerNotificationHelper getInstance() {
        return NotificationHelperHolder.INSTANCE;
    }

    /**
     * 初始化helper
     *
     * @param context
     */
    public void init(Context context) {
        // Every later method reads this context, so calling them before init fails with a
        // NullPointerException.
        mContext = context;
        // Replaces any config passed earlier through setConfig, so setConfig has to be called
        // after init to take effect.
        notificationConfig = new SellerNotificationConfig();
        // Each init turns the global switch back on.
        toggleNotify(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "chat" must match the channel id used by the builder in showNotification,
            // otherwise notifications on 8.0+ have no channel.
            createNotificationChannel("chat", "聊天消息",
                    NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * 配置传入
     *
     * @param config
     */
    public void setConfig(SellerNotificationConfig config) {
        notificationConfig = config;
    }

    /**
     * 通知栏开关，关闭后不弹出通知
     *
     * @param isShow
     */
    public void toggleNotify(boolean isShow) {
        isShowNotifiyGlobal = isShow;
    }

    public void toggleBackgroundNotify(boolean isShow) {
        isShowInBackground = isShow;
    }

    /**
     * Android 8.0 通知栏允许接收的消息类型
     *
     * @param importance 重要程度
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.enableVibration(true);
        channel.setBypassDnd(true);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting is skipped rather than crashing if the service is unavailable.
        if (notificationManager != null) notificationManager.createNotificationChannel(channel);
    }

    /**
     * 创建通知栏
     *
     * @param title   标题
     * @param content 内容
     * @param intent  跳转
     */
    public void showNotification(String title, String content, PendingIntent intent) {
        // Either switch being off drops the notification silently.
        if (!isShowNotifiyGlobal || !isShowInBackground) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // A null or empty title falls back to the config title, so ("", "hi") shows "客易家" with
        // text "hi".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "chat")
                .setContentTitle(TextUtils.isEmpty(title) ? notificationConfig.contentTitle : title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), notificationConfig.largeIconRes))
                .setAutoCancel(true);
        builder.setSmallIcon(notificationConfig.smallIconRes);

        // A null intent falls back to the shared default that just opens MainActivity.
        builder.setContentIntent(intent == null ? createMsgPendingIntent() : intent);
        Notification notification = builder.build();
        // This assignment replaces any defaults set through the builder with the config's sound and
        // vibration. On O and later the channel's settings govern sound and vibration.
        notification.defaults = (notificationConfig.ring ? Notification.DEFAULT_SOUND : 0)
                | (notificationConfig.vibrate ? Notification.DEFAULT_VIBRATE : 0);
        // A fresh random id per call keeps each notification from replacing the previous one,
        // since notify replaces only a notification posted under the same id.
        UUID uuid = UUID.randomUUID();//随机id防止消息覆盖
        if (notificationManager != null) notificationManager.notify(uuid.hashCode(), notification);
    }

    /**
     * 创建通知栏
     *
     * @param title   标题
     * @param content 内容
     */
    public void showNotification(String title, String content) {
        showNotification(title, content, null);
    }

    /**
     * 通用的跳转到MainActivity的intent
     *
     * @return PendingIntent
     */
    private PendingIntent createMsgPendingIntent() {
        Intent clickIntent = new Intent(mContext, MainActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fixed request code 1 with FLAG_UPDATE_CURRENT, so every default notification shares one
        // PendingIntent. The factory's codes start at 10 and do not collide with it. FLAG_IMMUTABLE
        // is required from Android 12 on.
        return PendingIntent.getActivity(mContext, 1,
                clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 检查通知权限
     */
    public void checkNotifyPermission(Activity activity) {
        // Checked against the stored context; the activity is used only as the owner of the
        // dialog.
        boolean isOpened = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
        if (!isOpened) {
            showPermissionTipDialog(new WeakReference<>(activity));
        }
    }

    private void showPermissionTipDialog(WeakReference<Activity> activity) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity.get())
                .positiveText("确定").cancelable(false)
                .title("允许通知")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        try {
                            // startActivity throws when no activity handles the settings action,
                            // and this catch turns that into a toast telling the user where to go.
                            open(mContext);
                        } catch (Exception e) {
                            Toast.makeText(mContext, "请前往 手机设备-设置 打开应用的通知栏权限", Toast.LENGTH_LONG).show();
                        }
                    }
                }).negativeText("取消")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).build();
        dialog.setContent("接收通知栏消息需要您的授权，否则可能无法收到通知。");
        dialog.show();
    }

    private void open(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both branches use the same action and differ only in extras: 8.0+ names the package
        // under the standard extra, while older releases receive app_package and app_uid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else {
            // android 8.0以下
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(intent);
    }

    /**
     * Starts a fixed component of another package by explicit name, passing this app's package,
     * display name and main activity class as extras; startActivity throws if that component is
     * not installed.
     */
    private void startOppoNotification() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.coloros.notificationmanager",
                "com.coloros.notificationmanager.AppDetailPreferenceActivity"));
        intent.putExtra("pkg_name", "com.sylabex");
        intent.putExtra("app_name", "客易家");
        intent.putExtra("class_name", "com.sylabex.MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

    }

    /**
     * Holder idiom: INSTANCE is built only when getInstance first touches this class.
     */
    private static class NotificationHelperHolder {
        private static final SellerNotificationHelper INSTANCE = new SellerNotificationHelper();
    }
}
