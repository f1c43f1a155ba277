/*
 * Checks EngineController over the pinyin engine. Every call passes the generation taken once per
 * test, and call waits on the main looper for the callback's value and error. type sends keys one
 * at a time and keeps the last snapshot, whose revision select and pinSyllable must quote; a
 * revision older than the latest is refused. The last test gives ResourceInstaller a pack whose
 * dictionary has one extra line, to check that the checksum is enforced.
 */
package dev.octopus.ime.engine

import android.os.Looper
import dev.octopus.ime.resources.ResourceInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = EngineController(app)
    /**
     * JUnit builds a new instance for each test, so each test gets its own generation.
     */
    private val generation = ProcessEngine.nextGeneration()

    /** Runs one controller call and waits for the reply it posts to the main thread. */
    private fun <T> call(action: ((T?, String?) -> Unit) -> Unit): Pair<T?, String?> {
        var reply: Pair<T?, String?>? = null
        action { value, error -> reply = value to error }
        val deadline = System.currentTimeMillis() + 10_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return requireNotNull(reply) { "no reply" }
    }

    private fun type(letters: String): EngineSnapshot {
        var last: EngineSnapshot? = null
        // Each character's code is sent as one key press, and only the snapshot after the last key
        // is kept.
        letters.forEach { letter -> last = call<EngineSnapshot> { engine.key(generation, letter.code, it) }.first }
        return requireNotNull(last)
    }

    private fun start(layout: String) =
        assertEquals(null, call<EngineSnapshot> { engine.start(generation, true, layout, it) }.second)

    @Test
    fun pinyinGivesWordsAndCommitsTheChosenOneOnce() {
        start("qwerty")
        val typed = type("nihao")
        // The preedit may split syllables with apostrophes or spaces, so both are removed before
        // comparing.
        assertEquals("nihao", typed.preedit.replace("'", "").replace(" ", ""))
        val index = typed.candidates.indexOfFirst { it.text == "你好" }
        assertTrue(typed.candidates.toString(), index >= 0)
        val chosen = call<EngineSnapshot> { engine.select(generation, typed.revision, index, it) }.first!!
        assertEquals("你好", chosen.commit)
        assertEquals("", chosen.preedit)
        // inspect after the select shows an empty commit, so the chosen word is committed once and
        // not again.
        assertEquals("", call<EngineSnapshot> { engine.inspect(generation, it) }.first!!.commit)
    }

    @Test
    fun nineKeyDigitsGiveSyllablesAndAPinNarrowsTheCandidates() {
        start("nine")
        // On the nine layout the digits are keys as on a phone keypad, where 6 then 4 can start
        // either ni or mi.
        val typed = type("64426")
        assertTrue(typed.syllableOptions.map { it.text }.containsAll(listOf("ni", "mi")))
        val mi = typed.syllableOptions.indexOfFirst { it.text == "mi" }
        val pinned = call<EngineSnapshot> { engine.pinSyllable(generation, typed.revision, mi, it) }.first!!
        assertEquals(listOf("mi"), pinned.fixedSyllables.map { it.text })
        assertTrue(pinned.candidates.isNotEmpty() && pinned.candidates.all { it.text.startsWith("米") })
        assertNotEquals(typed.candidates, pinned.candidates)
    }

    @Test
    fun aStaleRevisionIsRefused() {
        start("qwerty")
        val first = type("ni")
        // Typing h raises the revision, so a select that quotes the revision from after ni is
        // refused.
        type("h")
        assertEquals("STALE_REVISION", call<EngineSnapshot> { engine.select(generation, first.revision, 0, it) }.second)
    }

    @Test
    fun aPackFileWithAWrongHashIsRefused() {
        val tampered = ResourceInstaller(app) { name ->
            app.assets.open("octopus/rime/$name").use { it.readBytes() }
                .let { if (name == "octopus_pinyin.dict.txt") it + "错 cuo 1\n".toByteArray() else it }
        }
        val error = runCatching { tampered.prepare() }.exceptionOrNull()
        assertEquals("RESOURCE_CHECKSUM_MISMATCH", error?.message)
    }
}
