/*
 * Robolectric tests cover the OctopusKeyboard facade, its React Native module and
 * KeyboardControlApi. Settings are range-checked, and each successful update bumps the revision.
 * Phrase saves use optimistic revisions. Accounts are set, cleared or replaced from React Native.
 * Account authorization completes only on the epoch it began with. Module calls wait through
 * settle until the promise reports settled.
 */
package dev.octopus.ime

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.sylabex.RnPromise
import dev.octopus.ime.account.AccountAccess
import dev.octopus.ime.config.KeyboardSettingsPatch
import dev.octopus.ime.interop.KeyboardControlApi
import dev.octopus.ime.phrases.UserPhrase
import dev.octopus.ime.rn.OctopusKeyboardModule
import dev.octopus.ime.rn.OctopusKeyboardPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OctopusKeyboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = OctopusKeyboardPackage().createNativeModules(ReactApplicationContext(app)).single() as OctopusKeyboardModule

    private fun rn(call: (RnPromise) -> Unit) = RnPromise().also { call(it); settle { it.settled } }

    @Test
    fun anOutOfRangeValueIsInvalidConfig() {
        val refused = assertThrows(IllegalArgumentException::class.java) {
            OctopusKeyboard.updateSettings(app, KeyboardSettingsPatch(keyHeightDp = 60))
        }
        assertEquals("INVALID_CONFIG", KeyboardControlApi.errorCode(refused))
        // The refused update leaves the default key height of 47.
        assertEquals(47, OctopusKeyboard.getSettings(app).keyHeightDp)
    }

    @Test
    fun aPhraseListSavedOverAStaleRevisionIsRefused() {
        val read = OctopusKeyboard.getUserPhrases(app).revision
        // The first save succeeds and moves the revision on from read.
        OctopusKeyboard.replaceUserPhrases(app, read, listOf(UserPhrase("ok", "好的")))
        val refused = assertThrows(IllegalStateException::class.java) {
            // Reusing the old revision is refused and leaves the first list in place.
            OctopusKeyboard.replaceUserPhrases(app, read, listOf(UserPhrase("wait", "稍等")))
        }
        assertEquals("PHRASE_CONFLICT", refused.message)
        assertEquals(listOf(UserPhrase("ok", "好的")), OctopusKeyboard.getUserPhrases(app).items)
    }

    @Test
    fun reactNativeReadsAndPatchesTheSettings() {
        val initial = rn { module.getSettings(it) }.resolved as WritableMap
        assertEquals("qwerty", initial.getString("layout"))
        // JS numbers arrive as doubles, and 50.0 is accepted as the integer 50.
        val saved = rn { module.updateSettings(Arguments.makeNativeMap(mapOf("layout" to "nine", "keyHeightDp" to 50.0)), it) }
        assertEquals(50, (saved.resolved as WritableMap).getInt("keyHeightDp"))
        assertEquals("nine", OctopusKeyboard.getSettings(app).layout)
        // Each patch is refused: an unknown key, a fractional height, and an unknown theme value.
        for (patch in listOf(mapOf("color" to "red"), mapOf("keyHeightDp" to 48.5), mapOf("theme" to "blue"))) {
            assertEquals("INVALID_CONFIG", rn { module.updateSettings(Arguments.makeNativeMap(patch), it) }.code)
        }
        // Only the one accepted update above moved the revision, from 0 to 1.
        assertEquals(1L, OctopusKeyboard.getSettings(app).revision)
    }

    @Test
    fun reactNativeSetsAndClearsTheAccount() {
        val account = mapOf("sessionId" to "s-1", "phoneSn" to "SN9", "serverUrl" to "https://wk.example/workphone/", "staffId" to "42")
        // A null code means the call resolved.
        assertNull(rn { module.setAccount(Arguments.makeNativeMap(account), it) }.code)
        assertEquals("workphone", AccountAccess.scheme(app))
        // Passing null clears the account, after which no scheme is reported.
        assertEquals(true, module.replaceAccount(null))
        assertNull(AccountAccess.scheme(app))
    }

    @Test
    fun anSlhAccountReplacedFromReactNativeReadsBackWithItsIssuersServer() {
        val slh = mapOf("scheme" to "slh", "sessionId" to "slh-valid-7001", "issuer" to "slh.vendor.example", "guid" to "7001",
            "enterpriseSn" to "E100086", "accountSetId" to "20001")
        assertEquals(true, module.replaceAccount(Arguments.makeNativeMap(slh)))
        val account = requireNotNull(AccountAccess.capture(app)).credential
        assertEquals(listOf("slh", "slh-valid-7001", "https://slh.vendor.example/slh/", "customer:7001"),
            listOf(account.scheme, account.session, account.server, account.scope["subject"]))
    }

    @Test
    fun anAuthorizationCompletesOnlyOnTheEpochItBegan() {
        val api = KeyboardControlApi(app)
        // The epoch is returned as a String and must be passed back to complete.
        val epoch = api.invoke("beginAccountAuthorization") as String
        val account = mapOf("sessionId" to "s-1", "phoneSn" to "SN9", "serverUrl" to "https://wk.example/workphone/", "staffId" to "42")
        assertEquals(true, api.invoke("completeAccountAuthorization", mapOf("epoch" to epoch, "account" to account)))
        // Completing wrote a new epoch, so the one it began on is stale now.
        assertEquals(false, api.invoke("completeAccountAuthorization", mapOf("epoch" to epoch, "account" to account + ("staffId" to "43"))))
        // The refused second attempt left the first account, with staff 42, in place.
        assertEquals("42", AccountAccess.capture(app)?.credential?.staff)
    }
}
