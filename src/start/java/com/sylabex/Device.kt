package com.sylabex

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

const val WECHAT = "com.tencent.mm"

/** WeChat as a device holds it: the package, its launcher screen and its exported timeline share screen. */
fun installWechat(app: Application) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
        packageName = WECHAT; versionName = "8.0.50"
        applicationInfo = ApplicationInfo().apply { packageName = WECHAT }
    })
    val launcher = ComponentName(WECHAT, "$WECHAT.ui.LauncherUI")
    packages.addActivityIfNotPresent(launcher)
    packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    packages.addOrUpdateActivity(ActivityInfo().apply { packageName = WECHAT; name = "$WECHAT.ui.tools.ShareToTimeLineUI"; exported = true })
}
