/*
 * Runs the whole keyboard inside ImeHarness and uses its extensions as a user would: finding and
 * tapping labels, typing on keys and reading the editor text. Most tests turn on demo mode before
 * building the harness; the account-based ones set a workphone account through AccountAccess or
 * leave it unset instead. The harness width decides how many extension titles fit on the toolbar,
 * which is why open falls back to the overflow entry. Revocation, disabling and saving on the
 * phrase screen happen outside the keyboard, so settle follows them before anything is checked.
 */
package dev.octopus.ime.extension

import android.content.DialogInterface
import android.widget.EditText
import com.sylabex.start.ImeHarness
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.config.ExtensionSettingsPatch
import dev.octopus.ime.localphrases.store.LocalPhraseManagementActivity
import dev.octopus.ime.settle
import dev.octopus.ime.shows
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Keyboard extensions opened from the toolbar and used through the keyboard on an editor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensionKeyboardTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens an extension from the toolbar, or from its "更多" overflow when the toolbar has no room. */
    private fun ImeHarness.open(title: String) {
        // Waits for the 中 label so the keyboard and its toolbar are drawn before looking for the
        // title.
        await("中")
        if (find(title) == null) tap("更多")
        await(title)
        tap(title)
    }

    private fun ImeHarness.shows(label: String) = find(label) != null

    @Test
    fun customerLookupFindsACustomerAndShowsTheOrdersThenGivesTheKeyboardBack() {
        ImeHarness.demoMode()
        val ime = ImeHarness(width = 1280)
        ime.open("客户查询")
        ime.type("wj")
        ime.tap("搜索")
        assertNotNull(ime.find("共 3 位"))
        ime.tap("客户档案")
        ime.tap("购买记录")
        assertEquals(listOf(true, true), listOf(ime.shows("当前登录可见的 3 笔记录，最近的在前"), ime.shows("黑条 / 均码")))
        // Typing nihao and picking 你好 after leaving the extension shows that the normal keyboard
        // works again and commits to the editor.
        ime.tap("返回普通键盘")
        ime.type("nihao")
        ime.tap("你好")
        assertEquals("你好", ime.text)
    }

    @Test
    fun entriesTheToolbarCannotHoldOpenFromMore() {
        ImeHarness.demoMode()
        // At width 560 only the product lookup fits on the toolbar, while the customer lookup and
        // quick phrases sit behind 更多.
        val ime = ImeHarness(width = 560)
        ime.await("商品查询")
        assertEquals(listOf(false, false), listOf(ime.shows("客户查询"), ime.shows("快捷话术")))
        ime.tap("更多")
        ime.tap("客户查询")
        assertNotNull(ime.find("客户名称首字母或手机尾号"))
    }

    @Test
    fun anExtensionNeedingAnAccountOpensTheLoginScreen() {
        val ime = ImeHarness(width = 1280)
        ime.open("快捷话术")
        assertNotNull(ime.find("请在 App 中登录后使用"))
        // With no account, the quick phrases entry starts the login activity, which is
        // MainActivity by default.
        assertEquals("com.sylabex.MainActivity", shadowOf(app).nextStartedActivity.component?.className)
        // A LOGIN_ACTIVITY value starting with a dot is resolved against the app's package, so the
        // next attempt starts account.LoginActivity.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("dev.octopus.ime.LOGIN_ACTIVITY", ".account.LoginActivity")
        ime.open("快捷话术")
        assertEquals("com.sylabex.account.LoginActivity", shadowOf(app).nextStartedActivity.component?.className)
        assertNull(ime.find("管理话术"))
    }

    @Test
    fun aRevokedOrDisabledExtensionClosesItsLookup() {
        ImeHarness.demoMode()
        val ime = ImeHarness(width = 1280)
        ime.open("客户查询")
        OctopusKeyboard.revokeExtensionSessions(app, "commerce.customer")
        ime.settle()
        assertNull(ime.find("客户名称首字母或手机尾号"))
        ime.open("商品查询")
        OctopusKeyboard.updateExtensions(app, ExtensionSettingsPatch(disabled = listOf("commerce.product")))
        ime.settle()
        // Disabling the product lookup removes its entry and closes its panel, while the customer
        // lookup stays available.
        assertEquals(listOf(false, false, true), listOf(ime.shows("商品查询"), ime.shows("返回普通键盘"), ime.shows("客户查询")))
    }

    private fun ImeHarness.searchProducts() {
        open("商品查询")
        // Query 00 gives the 23-product result that the later checks count on.
        type("00")
        tap("搜索")
    }

    @Test
    fun productLookupLoadsMoreShowsDemoPhotosSharesAndInsertsTheCode() {
        ImeHarness.demoMode()
        val ime = ImeHarness(width = 1280)
        ime.searchProducts()
        assertNotNull(ime.find("共 23 款"))
        // Two page turns and one load more reach the last page, shown as 4 / 4.
        ime.tap("下一页")
        ime.tap("下一页")
        ime.tap("加载更多")
        assertNotNull(ime.find("4 / 4"))
        ime.tap("衬衫裙")
        // The demo pictures are drawn, not left as "暂无图片".
        assertNull(ime.find("暂无图片"))
        ime.tap("选择图片 1")
        // A demo share delivers nothing and keeps the product open.
        listOf("发送", "复制", "粘贴", "分享").forEach { ime.tap(it) }
        assertEquals(listOf("", true), listOf(ime.text, ime.shows("插入商品信息")))
        ime.tap("插入商品信息")
        assertEquals(listOf("00151", false), listOf(ime.text, ime.shows("插入商品信息")))
    }

    @Test
    fun aStaleCardDoesNothingAndATenthPhotoIsRefused() {
        ImeHarness.demoMode()
        val ime = ImeHarness(width = 1280)
        ime.searchProducts()
        // The card view is taken from the first page, and after moving away and back it is stale,
        // so clicking it opens nothing.
        val stale = requireNotNull(ime.find("开衫"))
        ime.tap("下一页")
        ime.tap("上一页")
        stale.performClick()
        ime.settle()
        assertNull(ime.find("插入商品信息"))
        ime.tap("开衫")
        // Selecting all of 开衫's pictures fills the nine slots, so the four taps on 连帽卫衣's pictures
        // leave the count at 9/9.
        ime.tap("全选")
        ime.tap("结果")
        ime.tap("连帽卫衣")
        (1..4).forEach { ime.tap("选择图片 $it") }
        assertEquals(listOf(true, true), listOf(ime.shows("款式图片 · 已选 9/9"), ime.shows("选择图片 4")))
    }

    @Test
    fun aQuickPhraseSavedOnTheManagementScreenIsInserted() {
        AccountAccess.call(app, "set", JSONObject().put("sessionId", "wp-valid-1001").put("phoneSn", "WP0001")
            .put("serverUrl", "https://wk.vendor.example/workphone/").put("staffId", "1001").toString())
        val ime = ImeHarness(width = 1280)
        ime.open("快捷话术")
        ime.await("还没有话术")
        ime.tap("管理话术")
        // Tapping 管理话术 starts the management screen, and its intent is reused below to build that
        // activity.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LocalPhraseManagementActivity::class.java.name, intent.component?.className)
        ime.open("快捷话术")
        // Saving on the management screen revokes the open panel's session.
        val screen = Robolectric.buildActivity(LocalPhraseManagementActivity::class.java, intent).setup().get()
        settle { screen.shows("共 0 条") }
        screen.tap("添加话术")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's first two EditTexts, in view order, are the title and the text.
        val (title, text) = dialog.window!!.decorView.textViews().filterIsInstance<EditText>()
        title.setText("问候")
        text.setText("您好，欢迎光临！")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { screen.shows("已修改，保存后生效") }
        screen.tap("保存")
        settle { screen.shows("已保存") }
        // settle lets the keyboard act on the revocation before the check that the panel is gone.
        ime.settle()
        assertNull(ime.find("管理话术"))
        ime.open("快捷话术")
        ime.await("插入话术：问候")
        ime.tap("插入话术：问候")
        assertEquals("您好，欢迎光临！", ime.text)
    }
}
