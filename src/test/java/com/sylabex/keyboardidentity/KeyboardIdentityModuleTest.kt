package com.sylabex.keyboardidentity

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.sylabex.HostModulesPackage
import com.sylabex.RnPromise
import com.sylabex.start.AndroidKeyStoreStandIn
import com.sylabex.stubserver.BusinessServer
import dev.octopus.ime.OctopusKeyboard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's sign-in intents through the React Native module, validated by the stand-in on the realm's port. */
@RunWith(RobolectricTestRunner::class)
class KeyboardIdentityModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * single fails the test unless exactly one module named KeyboardIdentity is created.
     */
    private val module = HostModulesPackage().createNativeModules(ReactApplicationContext(app)).single { it.name == "KeyboardIdentity" }
        as KeyboardIdentityModule

    @Before
    fun device() = AndroidKeyStoreStandIn.install()

    /**
     * A valid session is paired with staff 1001 by default. Changing only the staff gives
     * BINDING_CHANGED, and wp-expired-1002 gives SESSION_INVALID.
     */
    private fun user(session: String = "wp-valid-1001", staff: String = "1001") = JSONObject(mapOf("contractMode" to "V1", "businessContractVersion" to 1,
        "providerType" to "SLH", "providerName" to "SLH", "capabilities" to listOf("PRODUCT_LOOKUP"), "businessSessionStatus" to "VALID",
        "sessionId" to session, "staffIdText" to staff, "customerIdText" to "3001", "regIdText" to "4001", "deviceIdText" to "5001")).toString()

    private fun rn(call: (RnPromise) -> Unit) = RnPromise().also(call).await()

    private fun login(user: String = user(), phone: String = "WP0001", demo: Boolean = false) =
        rn { module.login(user, RnBusinessIdentity.Realm.WK.server(), phone, demo, it) }

    /**
     * Returns null when no lease is published.
     */
    private fun lease() = rn { module.readQueryLease(it) }.resolved as WritableMap?

    @Test
    fun loginBindsValidatesAndPublishesTheQueryLease() {
        val bound = login().resolved as WritableMap
        assertEquals(listOf("ACK", true), listOf(bound.getString("outcome"), bound.getBoolean("queryGranted")))
        // The commit permit revoked every keyboard extension's sessions first.
        assertEquals(4L, OctopusKeyboard.getExtensions(app).revision)
        val lease = requireNotNull(lease())
        // The subject is built as workphone: plus the staff id, and accountSetId comes from the
        // validated session context, not from the user JSON.
        assertEquals(listOf("workphone:1001", "20001", "wp-valid-1001", "WP0001", "https://wk.vendor.example/workphone/"),
            listOf("subject", "accountSetId", "sessionId", "phoneSn", "server").map(lease::getString))
    }

    @Test
    fun revokingQueriesKeepsTheUserAndLogoutClearsIt() {
        login()
        // Revoking drops the lease but keeps the bound user, which is why logout still
        // acknowledges.
        assertEquals("ACK", (rn { module.revokeQueries(it) }.resolved as WritableMap).getString("outcome"))
        assertNull(lease())
        assertEquals("ACK", (rn { module.logout(it) }.resolved as WritableMap).getString("outcome"))
        val authority = RnIdentityAuthority.forApplication(app)
        // After logout, a fresh business claim loads a SIGNED_OUT identity.
        assertEquals(RnIdentityAuthority.Provenance.SIGNED_OUT,
            authority.loadForInstall(authority.claim(module, RnIdentityAuthority.Role.BUSINESS)).join().provenance)
        // With no user bound there is nothing to revoke.
        assertEquals("RN_IDENTITY_STALE", rn { module.revokeQueries(it) }.code)
    }

    @Test
    fun onlyAValidatedBusinessUserGetsQueries() {
        // A demo login binds but never grants queries, so no lease appears.
        assertEquals(false, (login(demo = true).resolved as WritableMap).getBoolean("queryGranted"))
        assertNull(lease())
        assertEquals("BINDING_CHANGED", login(user(staff = "1009")).code)
        assertEquals("SESSION_INVALID", login(user("wp-expired-1002", "1002"), "WP0002").code)
        assertNull(lease())
    }

    @Test
    fun evidenceOlderThanItsDeadlineIsNotPublished() {
        val authority = RnIdentityAuthority.forApplication(app)
        val owner = authority.claim(this, RnIdentityAuthority.Role.BUSINESS)
        // Builds the same identity, transition and saved state that login would, so that only the
        // sleep below differs.
        val identity = RnBusinessIdentity.parse(user(), RnBusinessIdentity.Realm.WK.server(), "WP0001")
        val transition = KeyboardIdentityModule.explicit(authority, owner, RnIdentityAuthority.Intent.LOGIN)
        val saved = KeyboardIdentityModule.write(authority,
            authority.prepareUser(transition, KeyboardIdentityModule.permit(authority, transition), identity, false))
        val installed = authority.confirmInstalled(owner, transition, saved.committed)
        // The currency check asks the authority whether this transition is still current.
        val evidence = RnSessionValidation().validate(identity, transition.validationScope(), RnSessionValidation.Cancellation()) {
            authority.isCurrent(transition)
        }
        // Validation gives its evidence 30 seconds.
        Thread.sleep(30_000)
        // With the deadline passed, publishing yields null, and the query read confirms that
        // nothing was stored.
        assertNull(authority.preparePublish(transition, installed, evidence).join())
        assertNull(authority.loadQuery().join())
    }

    companion object {
        // The realms name the default https port.
        private val server = BusinessServer.start(443)
    }
}
