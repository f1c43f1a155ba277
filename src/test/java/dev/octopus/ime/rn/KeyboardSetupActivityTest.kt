package dev.octopus.ime.rn

import android.widget.Switch
import dev.octopus.ime.OctopusKeyboard
import dev.octopus.ime.settle
import dev.octopus.ime.tap
import dev.octopus.ime.textViews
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
        settle { OctopusKeyboard.getSettings(screen).let { it.layout == "nine" && it.sound && it.revision == 2L } }
    }
}
