/*
 * Tests KeyboardView on its own in a plain activity, with a dynamic proxy as its Listener. The
 * proxy records each call as the method name followed by its arguments in parentheses. Each test
 * feeds state through update or configure, taps views found by text or content description, and
 * compares the recorded calls. The assertions therefore pin down which taps the view forwards, and
 * with which index, generation, revision and epoch.
 */
package dev.octopus.ime.ui

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.Candidate
import dev.octopus.ime.engine.CandidateWindow
import dev.octopus.ime.engine.FixedSyllable
import dev.octopus.ime.engine.SyllableOption
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.lang.reflect.Proxy
import java.time.Duration

// Native graphics: candidate labels check the font for their glyphs.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private val calls = mutableListOf<String>()
    /**
     * One object is returned from onHeldDeleteStart, so later held-delete calls can be checked to
     * carry that same gesture.
     */
    private val gesture = Any()
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(KeyboardView.Listener::class.java)) { _, method, args ->
        calls += method.name + args.orEmpty().joinToString(",", "(", ")")
        if (method.name == "onHeldDeleteStart") gesture else null
    } as KeyboardView.Listener
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The view is attached and the main looper idled, so its first layout exists before any
     * lookup.
     */
    private val keyboard = KeyboardView(activity, listener).also { activity.setContentView(it); idle() }

    /**
     * Runs everything queued on the main looper, so posted view updates land before the next
     * lookup.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The first shown view whose text or content description is [label]. */
    private fun find(label: String, root: View = keyboard): View? {
        // Views that are not shown are skipped, so a label on a hidden panel never matches.
        if (root.isShown && ((root as? TextView)?.text?.toString() == label || root.contentDescription?.toString() == label)) return root
        // The search is depth-first with children in order, so the first match in view order wins.
        return (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(label, group.getChildAt(it)) } }
    }

    private fun tap(label: String) { find(label)!!.performClick(); idle() }

    @Test
    fun lettersGoToOnKeyAndShiftLastsOneLetter() {
        tap("n")
        tap("大写")
        // After shift the key reads A, and the following b is back to lower case.
        tap("A")
        tap("b")
        assertEquals(listOf("onKey(n)", "onKey(A)", "onKey(b)"), calls)
    }

    @Test
    fun candidateTapCarriesItsStateAndAStaleOneIsDropped() {
        keyboard.update("ni", listOf(Candidate("你", ""), Candidate("泥", "")), revision = 3, generation = 7)
        idle()
        val old = find("泥")!!
        // This click is recorded with index 1, generation 7 and revision 3.
        old.performClick()
        keyboard.update("nin", listOf(Candidate("您", "")), revision = 4, generation = 7)
        idle()
        // After the update to revision 4, the same view's click is dropped, so only one call is
        // recorded.
        old.performClick()
        assertEquals(listOf("onCandidate(1,7,3)"), calls)
    }

    @Test
    fun separatorIsAskedOncePerRevision() {
        keyboard.update("xian", listOf(Candidate("先", "")), revision = 2, generation = 5, canInsertSeparator = true)
        tap("'")
        // The second tap in the same revision is not forwarded again.
        tap("'")
        // The view remembers the request it made for generation 5 and revision 2.
        assertEquals(true, keyboard.isCurrentSeparatorRequest(5, 2))
        assertEquals(listOf("onPinyinSeparator(5,2)"), calls)
    }

    @Test
    fun heldDeleteDeletesOnceThenRepeatsUnderAGesture() {
        val delete = find("删除")!!
        fun touch(action: Int) = delete.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1f, 1f, 0))
        touch(MotionEvent.ACTION_DOWN)
        // Idling 470 ms with the key down gives, as the recorded calls show, one plain delete, a
        // held-delete start and two repeats; the release then stops the gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400 + 70))
        touch(MotionEvent.ACTION_UP)
        idle()
        assertEquals(listOf("onDelete()", "onHeldDeleteStart()", "onHeldDelete($gesture)", "onHeldDelete($gesture)", "onHeldDeleteStop($gesture)"), calls)
    }

    @Test
    fun nineKeySideColumnPinsAndCancelsSyllables() {
        keyboard.configure(KeyboardSettings(layout = "nine"))
        // The digits 6 4 come with options ni and mi and a pinned hao whose first value, 9, is
        // what the cancel call carries.
        keyboard.update("64", listOf(Candidate("你", "")), syllableOptions = listOf(SyllableOption("ni"), SyllableOption("mi")),
            fixedSyllables = listOf(FixedSyllable(9, "hao")), revision = 2, generation = 4)
        idle()
        tap("mi")
        tap("取消音节 hao")
        tap("全部")
        tap("ni")
        // Syllable taps carry the option index (mi is 1, ni is 0) together with generation 4 and
        // revision 2.
        assertEquals(listOf("onSyllable(1,4,2)", "onCancelSyllable(9,4,2)", "onSyllable(0,4,2)"), calls)
    }

    @Test
    fun expandedWindowShowsOnlyTheRequestedWindow() {
        // Candidate windows are enabled before the expand key is tapped.
        keyboard.setCandidateWindowsEnabled(true)
        keyboard.update("ni", listOf(Candidate("你", "")), revision = 3, generation = 7)
        tap("展开候选")
        // The request's last argument is an epoch not known in advance, so it is cut off here and
        // read back with epochOf.
        assertEquals("onCandidateWindow(0,7,3,", calls.single().substringBeforeLast(',') + ",")
        val window = CandidateWindow(7, 3, 1, 0, 16, listOf(Candidate("你", ""), Candidate("拟", "")), false, 2)
        // A window shown for an epoch one below the requested one is ignored, so 拟 never appears.
        keyboard.showCandidateWindow(window, epochOf(calls.single()) - 1)
        idle()
        assertEquals(null, find("拟"))
        keyboard.showCandidateWindow(window, epochOf(calls.single()))
        idle()
        tap("拟")
        // Picking from the window passes the whole window, the item's index and false.
        assertEquals("onWindowCandidate($window,1,false)", calls.last())
    }

    /**
     * Takes the number after the last comma of a recorded call and drops the closing parenthesis.
     */
    private fun epochOf(call: String) = call.substringAfterLast(',').removeSuffix(")").toLong()
}
