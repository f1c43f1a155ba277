/*
 * Runs product and customer lookups inside the keyboard against a local business server, started
 * once for the class on a port the system picks. Each test first sets an account through
 * KeyboardControlApi and only then builds an ImeHarness. It opens a lookup from the layout menu,
 * types a query on the number pad and waits for results. The expired-session case checks that the
 * service drops its open lookup and that AccountAccess captures no account afterwards. The
 * account-change case checks that clearing the account drops the open lookup.
 */
package dev.octopus.ime.service

import com.sylabex.start.ImeHarness
import com.sylabex.stubserver.BusinessServer
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.interop.KeyboardControlApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lookups in the keyboard through the real backends against the stand-in business server, with the
 * account the host app sets. A phone-wide screen, so the extensions sit in the layout menu.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class BusinessLookupKeyboardTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The account is set before the harness is built, so the keyboard starts with it.
     */
    private fun account(vararg fields: Pair<String, String>): ImeHarness {
        KeyboardControlApi(app).invoke("setAccount", mapOf(*fields))
        return ImeHarness()
    }

    /**
     * The defaults describe a valid workphone session. The URL takes the port the class-level
     * server was given.
     */
    private fun workphone(session: String = "wp-valid-1001", phone: String = "WP0001") = account("sessionId" to session,
        "phoneSn" to phone, "serverUrl" to "https://wk.vendor.example:$port/workphone/api/workphone/keyboard/workphone/", "staffId" to "1001")

    private fun ImeHarness.open(title: String) {
        tap("26键")
        tap(title)
    }

    private fun ImeHarness.ask(query: String) {
        // The query is typed on the number pad and sent with the query key.
        tap("123")
        type(query)
        tap("查询")
    }

    /** Searches styles whose code holds "24", pages to the second server page, inserts a style of it. */
    private fun ImeHarness.productSearchMoreInsert(title: String) {
        open(title)
        ask("24")
        await("共 36 款")
        tap("下一页")
        tap("下一页")
        tap("加载更多")
        // The page counter is awaited before picking, so the loaded results are on screen.
        await("4 / 6")
        tap("春季风衣")
        tap("插入商品信息")
        // Insertion completes asynchronously, so this polls up to 100 times, settling 50 ms each,
        // until the editor has text.
        repeat(100) { if (text.isEmpty()) settle(50) }
        assertEquals("A2419", text)
    }

    @Test
    fun aWorkphoneAccountLooksUpProductsAndCustomers() {
        val ime = workphone()
        ime.productSearchMoreInsert("商品查询")
        ime.open("客户查询")
        ime.ask("5678")
        ime.await("王丽")
        ime.tap("客户档案")
        ime.tap("购买记录")
        ime.await("当前登录可见的 7 笔记录，最近的在前")
        assertNotNull(ime.find("XS500001 · 杭州湖滨店 · 净销售 ¥495"))
    }

    @Test
    fun anSlhAccountLooksUpProductsThroughItsIssuersServer() {
        // The manifest names the issuer's server on the default port; here the stand-in's port.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("dev.octopus.ime.SLH_ISSUER.slh.vendor.example", "https://slh.vendor.example:$port/slh/")
        account("scheme" to "slh", "sessionId" to "slh-valid-7001", "issuer" to "slh.vendor.example", "guid" to "7001",
            "enterpriseSn" to "E100086", "accountSetId" to "20001").productSearchMoreInsert("商陆花商品")
    }

    @Test
    fun anExpiredSessionClosesTheLookupAndInvalidatesTheAccount() {
        val ime = workphone("wp-expired-1002", "WP0002")
        ime.open("商品查询")
        ime.ask("24")
        // Polls up to 200 times at 50 ms while the lookup is still open; the expired session is
        // expected to close it.
        repeat(200) { if (ime.service.lookup != null) ime.settle(50) }
        assertNull(ime.service.lookup)
        // The expired session also leaves no account to capture.
        assertNull(AccountAccess.capture(app))
    }

    @Test
    fun anAccountChangeClosesTheOpenLookup() {
        val ime = workphone()
        ime.open("客户查询")
        assertNotNull(ime.service.lookup)
        KeyboardControlApi(app).invoke("clearAccount")
        // The account change reaches the service asynchronously, so the harness settles before the
        // check.
        ime.settle()
        assertNull(ime.service.lookup)
    }

    companion object {
        /**
         * Port 0 lets the system choose a free port. It is read once and shared by every test in
         * the class.
         */
        private val port = BusinessServer.start(0).address.port
    }
}
