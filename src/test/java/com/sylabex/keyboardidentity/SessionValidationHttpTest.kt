package com.sylabex.keyboardidentity

import com.sylabex.stubserver.BusinessServer
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SessionValidationHttpTest {
    // The realms name port 443; the calls go to the stand-in's own port instead.
    private val validation = RnSessionValidation(RnSessionValidationHttp(OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(port).build()).build())
    }.build()))

    private fun validate(session: String, staff: String, phone: String) = validation.validate(
        RnBusinessIdentity.parse(JSONObject(mapOf("contractMode" to "V1", "businessContractVersion" to 1, "providerType" to "SLH",
            "providerName" to "SLH", "capabilities" to listOf<String>(), "businessSessionStatus" to "VALID", "sessionId" to session,
            "staffIdText" to staff, "customerIdText" to "3001", "regIdText" to "4001", "deviceIdText" to "5001")).toString(),
            RnBusinessIdentity.Realm.WK.server(), phone),
        Any(), RnSessionValidation.Cancellation(), { true })

    /**
     * Returns the code of the thrown Failure, and fails the test if nothing is thrown.
     */
    private fun failure(block: () -> Unit) = assertThrows(RnSessionValidation.Failure::class.java, block).code()

    @Test
    fun validatesTheSessionAndReadsItsContext() {
        assertEquals("""{"providerType":"SLH","subject":"workphone:1001","enterpriseSn":"E100086","accountSetId":"20001"}""",
            validate("wp-valid-1001", "1001", "WP0001").contextJson())
        assertEquals(RnSessionValidation.Code.BINDING_CHANGED, failure { validate("wp-valid-1001", "1009", "WP0001") })
        assertEquals(RnSessionValidation.Code.SESSION_INVALID, failure { validate("wp-expired-1002", "1002", "WP0002") })
    }

    companion object {
        /**
         * Port 0 lets the operating system pick a free port, and the companion starts the server
         * once per class.
         */
        private val port = BusinessServer.start(0).address.port
    }
}
