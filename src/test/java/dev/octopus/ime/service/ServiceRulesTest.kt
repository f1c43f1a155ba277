/*
 * Checks the service's rules on which input reaches the engine. Candidate taps carry the
 * keyboard's generation and revision, and ones that no longer match are ignored. Keys the engine
 * does not take act on the editor. Password and number editors skip the engine, and a password
 * field opens no panel even when asked directly.
 */
package dev.octopus.ime.service

import com.sylabex.start.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceRulesTest {
    @Test
    fun tapsFromAnOldRevisionOrGenerationAreDropped() {
        val ime = ImeHarness()
        ime.type("ni")
        val old = ime.find("你")!!
        val generation = ime.keyboard.generation
        val revision = ime.keyboard.revision
        ime.type("h")
        // The old view was built at the revision before h was typed, so its click is dropped, as
        // is the direct call with that revision.
        old.performClick()
        ime.service.onCandidate(0, generation, revision)
        ime.settle()
        assertEquals("nih", ime.text)
        ime.editor.setSelection(0)
        ime.settle()
        // Moving the cursor starts a new generation. The earlier letters nih stay in the text, and
        // ni is now typed at position 0.
        ime.type("ni")
        // The revision is current but the generation is old, so the pick is still dropped.
        ime.service.onCandidate(0, generation, ime.keyboard.revision)
        ime.settle()
        assertEquals("ninih", ime.text)
        ime.service.onCandidate(0, ime.keyboard.generation, ime.keyboard.revision)
        ime.settle()
        // Generation and revision both match, so candidate 0 replaces the new ni with 你.
        assertEquals("你nih", ime.text)
    }

    @Test
    fun keysTheEngineLeavesActOnTheEditor() {
        val ime = ImeHarness()
        // No syllable starts with v; a space or a delete without a composition is the editor's.
        ime.type("v a")
        ime.tap("删除")
        // The first delete removes the composition a; the second, with no composition left,
        // deletes the space from the editor.
        assertEquals("v ", ime.text)
        ime.tap("删除")
        assertEquals("v", ime.text)
    }

    @Test
    fun passwordAndNumericEditorsBypassTheEngineAndPasswordsOpenNoPanel() {
        val password = ImeHarness("password")
        password.type("nihao ")
        assertEquals("nihao ", password.text)
        assertNull(password.find("你好"))
        for (panel in listOf("表情", "常用", "剪贴板", "编辑")) assertNull(password.find(panel))
        // Calling the panel entry points directly still opens nothing in a password field.
        password.service.onClipboard()
        password.service.onPhrases()
        password.settle()
        assertNull(password.keyboard.panel)
        val number = ImeHarness("number")
        number.type("25")
        assertEquals("25", number.text)
        assertNull(number.find("你好"))
    }
}
