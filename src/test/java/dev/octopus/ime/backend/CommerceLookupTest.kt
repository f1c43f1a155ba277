/*
 * Drives ExtensionRuntime sessions for the commerce descriptors end to end. open builds a runtime
 * whose extension is replaced by a probe that captures the ExtensionSession. It uses
 * SampleBackendTransport when no lease is given and DirectBackendTransport against BusinessServer
 * when one is. The commerce models prepare each request, ask sends it and pumps the main looper
 * until a reply arrives, and applySuccess feeds the reply back into the model. The last accepted
 * ResultRef is kept in result, and every text the platform commits lands in committed, so inserts
 * are checked against both.
 */
package dev.octopus.ime.backend

import android.os.Looper
import android.view.View
import com.sylabex.stubserver.BusinessServer
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.account.AccountLease
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.extension.ExtensionImageTransfer
import dev.octopus.ime.extension.ExtensionPlatform
import dev.octopus.ime.extension.ExtensionRegistry
import dev.octopus.ime.extension.ExtensionRuntime
import dev.octopus.ime.extension.api.CommitResult
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.extension.api.ResultRef
import dev.octopus.ime.extension.commerce.CustomerSession
import dev.octopus.ime.extension.commerce.ProductSession
import dev.octopus.ime.service.LookupTransport
import dev.octopus.ime.ui.LookupPanel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The extension runtime's requests answered by the sample backend (demo mode) or by the workphone
 * backend through the stand-in business server, and read by the commerce sessions.
 */
@RunWith(RobolectricTestRunner::class)
class CommerceLookupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Texts passed to the platform's commitRestored, in order.
     */
    private val committed = mutableListOf<String>()
    /**
     * Result reference from the latest accepted reply; later non-search requests and inserts carry
     * it.
     */
    private var result: ResultRef? = null

    private fun open(id: String, lease: AccountLease? = null): ExtensionSession {
        var opened: ExtensionSession? = null
        // The probe extension only records the session handed to openPanel, which is all these
        // tests need from the UI.
        val probe = object : KeyboardExtension() {
            override fun openPanel(session: ExtensionSession): View = View(app).also { opened = session }
        }
        // This platform always reports the target as current and keeps committed text. It ignores
        // status, show and close, and asking it for an image transfer throws.
        val platform = object : ExtensionPlatform {
            override fun targetCurrent() = true
            override fun confirmIdentity() = Unit
            override fun commitRestored(text: String) = committed.add(text)
            override fun showStatus(message: String) = Unit
            override fun show(view: View, height: Int) = Unit
            override fun close(restoreEditor: Boolean) = Unit
            override fun imageTransfer(current: () -> Boolean): ExtensionImageTransfer = error("demo shares nothing")
        }
        val registry = ExtensionRegistry.discover(app)
        // The app's own descriptor is chosen by id, but its factory is copied with drafts off and
        // with the probe as the extension.
        val factory = registry.factory(registry.descriptors.single { it.id == id }).copy(usesDraft = false, create = { probe })
        // With no lease, the sample backend answers. With a lease, requests go straight to the
        // descriptor's backend class, using the captured lease, the descriptor's actions and
        // insert mapping, and its result contract.
        val transport: (() -> Unit) -> LookupTransport = if (lease == null) { _ -> SampleBackendTransport(app) } else { _ ->
            DirectBackendTransport(app, factory.backend!!, factory.actions, factory.insertAction, factory.insertMapping?.idParam, lease,
                { true }, {}, snapshots = factory.resultContract!!)
        }
        // The runtime is opened at once so that openPanel runs and opened is set before it is
        // read; the last argument is true only when no lease is given.
        ExtensionRuntime(app, EngineController(app), KeyboardSettings(), platform, transport, factory, 600, lease == null).open()
        return requireNotNull(opened)
    }

    /**
     * Sets the LOOKUP_MOCK meta-data flag that every demo-mode test sets before opening a session.
     */
    private fun demo() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        .putBoolean("dev.octopus.ime.LOOKUP_MOCK", true)

    /**
     * Sends one request and waits up to 300 rounds of 20 ms, about six seconds, while the status
     * is still empty. On OK, apply receives the data and a function that accepts the reply's
     * result, stores it in result, and returns whether one was accepted.
     */
    private fun ExtensionSession.ask(action: String, params: JSONObject, apply: (JSONObject, () -> Boolean) -> Boolean): String {
        var status = ""
        // A search starts a new result chain, so it sends no prior ResultRef; every other action
        // carries the last accepted one.
        request(action, params, result.takeIf { action != "search" }) { reply ->
            status = reply.status
            if (status == "OK") apply(reply.data!!) { reply.acceptResult()?.also { result = it } != null }
        }
        // A real backend answers from its worker thread through the main looper.
        repeat(300) { if (status.isEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        return status
    }

    @Test
    fun productSearchAnswersTheTypedQueryPageByPageAndInserts() {
        demo()
        val session = open("commerce.product")
        val model = ProductSession("demo")
        fun step(action: ProductSession.Action, query: String? = null): String {
            val request = requireNotNull(model.prepare(action, query))
            return session.ask(if (action == ProductSession.Action.SEARCH) "search" else "more", request.params) { data, accept ->
                model.applySuccess(request, data, accept)
            }
        }
        // Query 001 first gives 15 of 23 products with more to come; MORE then brings the list to
        // all 23 with none left, the last code being 00151.
        assertEquals("OK", step(ProductSession.Action.SEARCH, "001"))
        assertEquals(listOf(15, 23L, true), model.state.let { listOf(it.products.size, it.total, it.more) })
        assertEquals("OK", step(ProductSession.Action.MORE))
        assertEquals(listOf(23, false, "00151"), model.state.let { listOf(it.products.size, it.more, it.products.last().code) })
        var receipt: CommitResult? = null
        // Inserting product 151 from the current result commits its code 00151; through the demo
        // transport the insert is accepted but unconfirmed.
        session.requestInsert(requireNotNull(result), "prepareInsert", JSONObject().put("productId", "151")) { receipt = it }
        assertEquals(CommitResult.ACCEPTED_UNCONFIRMED to listOf("00151"), receipt to committed)
    }

    @Test
    fun searchesFollowTheQueryAndItsScenarios() {
        demo()
        val session = open("commerce.product")
        val model = ProductSession("demo")
        val request = requireNotNull(model.prepare(ProductSession.Action.SEARCH, "裤"))
        session.ask("search", request.params) { data, accept -> model.applySuccess(request, data, accept) }
        assertEquals(listOf("直筒牛仔裤", "阔腿裤", "休闲裤", "卫裤", "工装裤"), model.state.products.map { it.name })
        // The sample backend answers the keywords login and err with these failure statuses, and
        // ask returns them unchanged.
        assertEquals("LOGIN_REQUIRED", session.ask("search", JSONObject().put("keyword", "login")) { _, _ -> true })
        assertEquals("LOOKUP_UPSTREAM_UNAVAILABLE", session.ask("search", JSONObject().put("keyword", "err")) { _, _ -> true })
    }

    @Test
    fun customerSearchSelectAndOrdersReachTheCustomerSession() {
        demo()
        val session = open("commerce.customer")
        val model = CustomerSession()
        fun step(action: CustomerSession.Action, name: String, query: String? = null, id: String? = null): String {
            val request = requireNotNull(model.prepare(action, query, id))
            return session.ask(name, request.params) { data, accept -> model.applySuccess(request, data, accept) }
        }
        assertEquals("OK", step(CustomerSession.Action.SEARCH, "search", "wj"))
        assertEquals(listOf("王姐服装店", "王记女装", "万佳买手店"), model.state.customers.map { it.name })
        // Selecting customer 187 comes first because the ORDERS steps below pass no id and rely on
        // that selection.
        assertEquals("OK", step(CustomerSession.Action.SELECT, "select", id = "187"))
        // This customer's first order request fails; the retry answers.
        assertEquals("LOOKUP_UPSTREAM_UNAVAILABLE", step(CustomerSession.Action.ORDERS, "orders"))
        assertEquals("OK", step(CustomerSession.Action.ORDERS, "orders"))
        assertEquals(listOf("燕麦白" to "M"), model.state.orders.single().lines.map { it.color to it.size })
    }

    /** Searches dresses through the workphone backend against the stand-in server; then inserts the first. */
    private fun workphoneSearch(): Pair<ExtensionSession, LookupPanel.Product> {
        // Port 0 lets the server choose a free port, which is then written into the account's
        // serverUrl.
        val port = BusinessServer.start(0).address.port
        AccountAccess.call(app, "set", JSONObject().put("sessionId", "wp-valid-1001").put("phoneSn", "WP0001")
            .put("serverUrl", "https://wk.vendor.example:$port/workphone/api/workphone/keyboard/workphone/").put("staffId", "1001").toString())
        // The lease captured right after set drives DirectBackendTransport, so this search goes
        // over the network to BusinessServer.
        val session = open("commerce.product", requireNotNull(AccountAccess.capture(app)))
        val model = ProductSession()
        val request = requireNotNull(model.prepare(ProductSession.Action.SEARCH, "连衣裙"))
        assertEquals("OK", session.ask("search", request.params) { data, accept -> model.applySuccess(request, data, accept) })
        return session to model.state.products.first()
    }

    /**
     * Asks to insert the product from the current result and waits, like ask, up to about six
     * seconds; a null return means no receipt arrived.
     */
    private fun ExtensionSession.insert(product: LookupPanel.Product): CommitResult? {
        var receipt: CommitResult? = null
        requestInsert(requireNotNull(result), "prepareInsert", JSONObject().put("productId", product.id)) { receipt = it }
        repeat(300) { if (receipt == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        return receipt
    }

    @Test
    fun theWorkphoneBackendAnswersThroughTheProductDescriptor() {
        val (session, product) = workphoneSearch()
        assertEquals(CommitResult.ACCEPTED_UNCONFIRMED to listOf(product.code), session.insert(product) to committed)
    }

    @Test
    fun anInsertWhoseRowChangedOnTheServerIsRefused() {
        val (session, product) = workphoneSearch()
        // The style's price changes in the server's catalogue after the search.
        @Suppress("UNCHECKED_CAST")
        val row = (Class.forName("com.sylabex.stubserver.BusinessData").getDeclaredField("PRODUCTS").apply { isAccessible = true }
            .get(null) as List<JSONObject>).single { it.getString("styleId") == product.id }
        val price = row.getString("salePrice")
        // With salePrice changed after the search, the row the insert sees differs from the
        // searched one, so nothing is committed and RESULTS_CHANGED comes back.
        row.put("salePrice", "1.00")
        try {
            assertEquals(CommitResult.RESULTS_CHANGED to emptyList<String>(), session.insert(product) to committed)
        } finally {
            // The old price goes back in finally because PRODUCTS is a static list that later
            // tests in the same process read.
            row.put("salePrice", price)
        }
    }
}
