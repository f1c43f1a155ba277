/*
 * Checks that the keyboard setup screen writes each choice through, as seen by
 * OctopusKeyboard.getSettings. It also checks that recreating the screen writes nothing the user
 * did not pick.
 */
package dev.octopus.ime.rn

import android.widget.RadioButton
import android.widget.Switch
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.settle
import dev.octopus.ime.shows
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardSetupActivityTest {
    @Test
    fun savesTheChosenLayoutAndSound() {
        val screen = Robolectric.buildActivity(KeyboardSetupActivity::class.java).setup().get()
        val sound = screen.window.decorView.textViews().filterIsInstance<Switch>().first { it.text == "按键声音" }
        screen.tap("九宫格")
        sound.performClick()
        // Two choices are saved as two updates, so the stored revision ends at 2.
        settle { OctopusKeyboard.getSettings(screen).let { it.layout == "nine" && it.sound && it.revision == 2L } }
    }

    @Test
    fun aRecreatedScreenSavesNoChoiceTheUserDidNotMake() {
        val controller = Robolectric.buildActivity(KeyboardSetupActivity::class.java).setup()
        controller.get().tap("浅色")
        // Waits until the light radio button is checked, so the choice is in place before
        // recreating.
        settle { controller.get().window.decorView.textViews().any { it.text == "浅色" && (it as RadioButton).isChecked } }
        controller.recreate()
        // The recreated screen shows a loading notice while it reads the stored state. Waiting for
        // the notice to go lets any write it would make happen before the check.
        settle { !controller.get().shows("正在读取本机状态…") }
        // Only the theme was chosen, so the layout keeps qwerty.
        OctopusKeyboard.getSettings(controller.get()).let { assertEquals(listOf("qwerty", "light"), listOf(it.layout, it.theme)) }
    }
}
