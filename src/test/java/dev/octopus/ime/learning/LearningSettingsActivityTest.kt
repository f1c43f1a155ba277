/*
 * Exercises the learning settings screen and the learning-data lock under Robolectric, starting
 * each test from a fresh harness process. The first test works the screen's switch and then
 * changes the preference store directly, so the screen's next write names an old revision and is
 * refused. It then clears a learned-words file through the confirmation dialog. The second test
 * takes the data lease twice in one process and reads the kernel lock table to confirm that the
 * refused second attempt left the first lease's file lock in place.
 */
package dev.octopus.ime.learning

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Switch
import com.sylabex.start.ImeHarness
import dev.octopus.ime.settle
import dev.octopus.ime.shows
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LearningSettingsActivityTest {
    @Before
    fun newProcess() = ImeHarness.newProcess()

    @Test
    fun togglesLearningShowsAConflictAndClearsLearnedWords() {
        val activity = Robolectric.buildActivity(LearningSettingsActivity::class.java).setup().get()
        val store = LearningPreferenceStore(File(activity.noBackupFilesDir, "octopus/config"))
        val switch = activity.window.decorView.textViews().filterIsInstance<Switch>().single()
        settle { switch.isEnabled }
        switch.performClick()
        settle { activity.shows("学习已关闭") }
        // One accepted change leaves revision 1. The update below names that revision and lifts it
        // to 2, which is the value the refused tap runs into.
        assertEquals(LearningSettings(false, 1), store.read())

        // Turned back on elsewhere: the screen's change names a stale revision and is refused.
        store.update(1, true)
        switch.performClick()
        settle { activity.shows("学习设置已在别处更改，已显示最新状态") && switch.isEnabled }
        assertEquals(LearningSettings(true, 2), store.read())
        // After the refusal the switch shows the store's current value, not the tapped one.
        assertEquals(true, switch.isChecked)

        val learned = File(activity.noBackupFilesDir, "octopus/userdata/words.txt")
        learned.parentFile!!.mkdirs()
        // The content is irrelevant; only the file's removal is checked afterwards.
        learned.writeText("客易")
        activity.tap("清除学习数据")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { activity.shows("学习数据已清除") }
        assertFalse(learned.exists())
    }

    @Test
    fun aLeaseRefusedInTheSameProcessLeavesTheHeldLeasesLock() {
        val base = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "octopus")
        val held = LearningDataStore(base) { false }.acquire()
        assertEquals("LEARNING_DATA_IN_USE", runCatching { LearningDataStore(base) { false }.acquire() }.exceptionOrNull()?.message)
        // The system's lock table still holds this process's lock on the lock file.
        val inode = Files.getAttribute(File(base, ".learning-runtime.lock").toPath(), "unix:ino")
        // Each /proc/locks line holds the owning pid between spaces and a device:inode field, so a
        // line with both this pid and the lock file's inode means the lock is still held.
        assertTrue(File("/proc/locks").readLines().any { it.contains(" ${ProcessHandle.current().pid()} ") && it.contains(":$inode ") })
        // The held lease is closed only after the check, so its lock exists while the table is
        // read.
        held.close()
    }
}
