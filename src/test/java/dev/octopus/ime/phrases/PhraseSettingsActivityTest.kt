/*
 * Checks the user phrase settings screen end to end, plus the version check on the phrase file.
 * editFirst opens an edit dialog, replaces its single text field and confirms, then waits for the
 * unsaved-changes notice. Saving then writes through, so OctopusKeyboard.getUserPhrases returns
 * the new list. The second test writes a file in a newer format and expects UserPhraseStore to
 * refuse it by message.
 */
package dev.octopus.ime.phrases

import android.content.DialogInterface
import android.widget.EditText
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.settle
import dev.octopus.ime.shows
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PhraseSettingsActivityTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own screen.
     */
    private val screen = Robolectric.buildActivity(PhraseSettingsActivity::class.java).setup().get()

    private fun editFirst(text: String) {
        screen.tap("编辑")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.window!!.decorView.textViews().filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { screen.shows("已修改，保存后生效") }
    }

    @Test
    fun savesAnEditedListAndRefusesADuplicate() {
        // The list starts with eight phrases.
        settle { screen.shows("共 8 条") }
        editFirst("马上发货，请稍等。")
        screen.tap("保存")
        settle { screen.shows("已保存") }
        val saved = OctopusKeyboard.getUserPhrases(screen)
        assertEquals(1, saved.revision)
        // The edited built-in item keeps its id and takes the new text.
        assertEquals(UserPhrase("builtin-0", "马上发货，请稍等。"), saved.items[0])

        // This text is already in the list, so the save is refused as a duplicate and the stored
        // list stays as it was.
        editFirst("谢谢！")
        screen.tap("保存")
        settle { screen.shows("有重复的常用语，请修改后再保存") }
        assertEquals(saved, OctopusKeyboard.getUserPhrases(screen))
    }

    @Test
    fun aListFromANewerFormatIsNotCalledDamaged() {
        val directory = File(screen.noBackupFilesDir, "octopus/phrases").apply { mkdirs() }
        // A valid revision and an empty item list leave formatVersion 2 as the only thing the
        // store can refuse.
        File(directory, "phrases.json").writeText("""{"formatVersion":2,"revision":3,"items":[]}""")
        val refused = assertThrows(IllegalStateException::class.java) { UserPhraseStore(directory).read() }
        assertEquals("PHRASE_VERSION_UNSUPPORTED", refused.message)
    }
}
