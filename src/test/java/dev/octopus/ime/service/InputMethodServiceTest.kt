package dev.octopus.ime.service

import com.sylabex.start.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputMethodServiceTest {
    @Test
    fun pinyinIsTypedAndTheChosenWordCommitted() {
        val ime = ImeHarness()
        ime.type("nihao")
        ime.tap("你好")
        assertEquals("你好", ime.text)
    }
}
