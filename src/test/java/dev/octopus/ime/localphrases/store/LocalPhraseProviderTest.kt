/*
 * Drives the local phrase content provider through ContentResolver.call, building and reading the
 * bundles with LocalPhraseWire, and also drives the management screen that writes to it. Each
 * replace carries the revision the caller last saw. A matching revision is saved and raises the
 * revision; a stale one is answered with CONFLICT plus the current snapshot. A malformed list is
 * refused, either with INVALID status or by an exception, and a caller with another uid gets a
 * SecurityException.
 */
package dev.octopus.ime.localphrases.store

import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.widget.EditText
import dev.octopus.ime.settle
import dev.octopus.ime.shows
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class LocalPhraseProviderTest {
    private val authority = "com.sylabex.octopus.local.phrases"
    private val resolver = RuntimeEnvironment.getApplication().contentResolver
    private val greeting = Phrase("greeting", "问候", "您好，欢迎光临！")

    /**
     * JUnit builds a new instance for each test method, so each test registers the provider anew.
     */
    init { Robolectric.setupContentProvider(LocalPhraseProvider::class.java, authority) }

    /**
     * Every call goes to the authority's root URI. The !! throws if no bundle comes back, and
     * LocalPhraseWire.reply turns the bundle into a status and a snapshot.
     */
    private fun call(method: String, extras: Bundle?) =
        LocalPhraseWire.reply(resolver.call(Uri.parse("content://$authority"), method, null, extras)!!)

    /**
     * Wraps the revision and items into one snapshot and sends it as a replace.
     */
    private fun replace(revision: Long, vararg items: Phrase) =
        call("replace", LocalPhraseWire.encode(PhraseSnapshot(revision, items.toList())))

    @Test
    fun aStaleRevisionGetsTheCurrentList() {
        assertEquals(LocalPhraseAuthority.Status.SAVED, replace(0, greeting).status)
        // The first save moved the revision from 0 to 1, so this replace, still naming 0, is
        // stale.
        val stale = replace(0, Phrase("thanks", "感谢", "谢谢惠顾"))
        assertEquals(LocalPhraseAuthority.Status.CONFLICT, stale.status)
        assertEquals(PhraseSnapshot(1, listOf(greeting)), stale.snapshot)
        // The conflict wrote nothing: a fresh read returns the same snapshot the conflict reply
        // carried.
        assertEquals(stale.snapshot, call("read", null).snapshot)
    }

    @Test
    fun anInvalidListIsRefused() {
        val twice = LocalPhraseWire.encode(PhraseSnapshot(0, listOf(greeting)))
        // Overwriting the encoded arrays yields two items with the same id. This shape makes the
        // call throw rather than answer INVALID.
        twice.putStringArrayList("ids", arrayListOf("greeting", "greeting"))
        twice.putStringArrayList("titles", arrayListOf("问候", "再问候"))
        twice.putStringArrayList("texts", arrayListOf("您好", "您好呀"))
        assertThrows(IllegalArgumentException::class.java) { call("replace", twice) }
        // A well-formed list naming revision Long.MAX_VALUE gets an INVALID status instead of an
        // exception.
        assertEquals(LocalPhraseAuthority.Status.INVALID, replace(Long.MAX_VALUE, greeting).status)
        // Neither refusal changed the stored list.
        assertEquals(PhraseSnapshot(0, emptyList()), call("read", null).snapshot)
    }

    @Test
    fun anotherAppIsRefused() {
        // Setting the calling uid one above this process's uid makes the provider see a different
        // app.
        ShadowBinder.setCallingUid(Process.myUid() + 1)
        val denied = assertThrows(SecurityException::class.java) { call("read", null) }
        assertEquals("LOCAL_PHRASE_ACCESS_DENIED", denied.message)
    }

    @Test
    fun theManagementScreenAddsAndSavesAPhrase() {
        val screen = Robolectric.buildActivity(LocalPhraseManagementActivity::class.java).setup().get()
        // The count label confirms the empty list has loaded before anything is added.
        settle { screen.shows("共 0 条") }
        screen.tap("添加话术")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Destructuring takes the dialog's first two EditText views as the title and the text
        // fields.
        val (title, text) = dialog.window!!.decorView.textViews().filterIsInstance<EditText>()
        title.setText("问候")
        text.setText("您好，欢迎光临！")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Adding only marks the list as changed; nothing reaches the provider until the save
        // below.
        settle { screen.shows("已修改，保存后生效") }
        screen.tap("保存")
        settle { screen.shows("已保存") }
        val saved = call("read", null).snapshot
        assertEquals(listOf("问候" to "您好，欢迎光临！"), saved.items.map { it.title to it.text })
        // One save from revision 0 gives revision 1.
        assertEquals(1, saved.revision)
    }
}
