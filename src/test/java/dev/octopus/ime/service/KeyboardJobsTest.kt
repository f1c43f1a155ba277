/*
 * Exercises the keyboard's main jobs through ImeHarness, which taps views by label and reads the
 * editor's text: 26-key pinyin commits, nine-key syllable pinning, the expanded candidate window,
 * delete handling, continuation suggestions, and the symbol, number and action keys. Each test
 * builds its own harness and mostly checks the editor text after a run of taps.
 */
package dev.octopus.ime.service

import android.view.inputmethod.EditorInfo
import com.sylabex.start.ImeHarness
import dev.octopus.ime.config.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KeyboardJobsTest {
    @Test
    fun qwertyPinyinCommitsBySpacePageSeparatorRawLettersAndEnglish() {
        val ime = ImeHarness()
        // The trailing space commits the top candidate for nihao.
        ime.type("nihao ")
        assertEquals("你好", ime.text)
        ime.type("s")
        ime.tap("下一页")
        assertNotNull(ime.find("第 2 页"))
        ime.tap("上一页")
        ime.tap("是")
        assertEquals("你好是", ime.text)
        ime.type("xi")
        // The separator splits the letters as xi'an, so the candidates follow two syllables and 西安
        // can be picked.
        ime.tap("'")
        ime.type("an")
        assertNotNull(ime.find("xi'an"))
        ime.tap("西安")
        ime.type("ok")
        // Committing the raw letters inserts ok unchanged.
        ime.tap("输入字母 ok")
        assertEquals("你好是西安ok", ime.text)
        ime.type("ni")
        // The 中 key commits the pending ni as 你 and switches to English, so hi and the space go in
        // as typed; the 英 label then shows the mode.
        ime.tap("中")
        ime.type("hi ")
        assertEquals("你好是西安ok你hi ", ime.text)
        assertNotNull(ime.find("英"))
    }

    @Test
    fun nineKeyPinsAndUnpinsSyllablesCommitsAndClears() {
        val ime = ImeHarness()
        ime.tap("键盘布局")
        ime.tap("九宫格全拼")
        assertEquals("nine", SettingsStore(ime.service).read().layout)
        // MNO then GHI enters 6 then 4. Pinning mi limits the candidates to that syllable, so 米 is
        // offered along with a cancel control for mi.
        ime.tap("MNO"); ime.tap("GHI")
        ime.tap("mi")
        assertNotNull(ime.find("取消音节 mi"))
        assertNotNull(ime.find("米"))
        ime.tap("取消音节 mi")
        // After the unpin, 全部 is tapped before ni is chosen.
        ime.tap("全部")
        ime.tap("ni")
        // With ni pinned, the keys 4, 2, 6 go on to the next syllable, and 你好 is offered.
        ime.tap("GHI"); ime.tap("ABC"); ime.tap("MNO")
        ime.tap("你好")
        assertEquals("你好", ime.text)
        ime.tap("MNO")
        // Clearing drops only the composition; committed text stays and its candidates disappear.
        ime.tap("清空")
        assertEquals("你好", ime.text)
        assertNull(ime.find("你"))
    }

    @Test
    fun expandedWindowPagesPicksForgetsAndCloses() {
        val ime = ImeHarness()
        ime.type("nihao")
        ime.tap("你好")
        ime.type("s")
        ime.tap("展开候选")
        assertNotNull(ime.find("全部候选"))
        ime.tap("下一组")
        // 是 is not in the next group, which shows the window moved on.
        assertNull(ime.find("是"))
        ime.tap("上一组")
        ime.tap("收起")
        assertNull(ime.find("全部候选"))
        ime.tap("展开候选")
        ime.tap("是")
        assertEquals("你好是", ime.text)
        ime.type("nihao")
        ime.tap("展开候选")
        // A long press opens the candidate's actions, and 返回候选 leaves them without acting.
        ime.longPress("你好")
        ime.tap("返回候选")
        ime.longPress("你好")
        ime.tap("取消学习")
        // The notice says the learned priority is gone but the base dictionary may still offer the
        // word.
        assertEquals("已取消学习优先级，基础词库中仍可能出现此词", ShadowToast.getTextOfLatestToast())
        ime.tap("你好")
        ime.type("nihao")
        ime.longPress("你好")
        ime.tap("取消学习")
        // After 你好 is picked again, a second removal shows a second notice, giving two in all.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun deleteRemovesCompositionThenEditorTextSelectionsAndWholeGraphemes() {
        val ime = ImeHarness()
        // The flag emoji is one grapheme made of two regional-indicator code points, four UTF-16
        // units.
        ime.editor.setText("ab🇨🇳")
        ime.editor.setSelection(ime.editor.length())
        ime.settle()
        ime.type("ni")
        ime.tap("删除")
        // The first delete shortens the composition ni to n, which the harness reads after the
        // editor text.
        assertEquals("ab🇨🇳n", ime.text)
        ime.tap("删除")
        ime.tap("删除")
        // The second delete clears the composition, and the third removes the whole flag rather
        // than half of it.
        assertEquals("ab", ime.text)
        ime.editor.setSelection(0, 1)
        ime.settle()
        ime.tap("删除")
        // With a selection, delete removes only the selected a.
        assertEquals("b", ime.text)
        ime.editor.setText("一二三四五六七八九十")
        ime.editor.setSelection(ime.editor.length())
        ime.settle()
        ime.type("nihao")
        // Holding delete for 2000 ms clears the composition and the ten characters before the
        // cursor.
        ime.hold("删除", 2000)
        assertEquals("", ime.text)
    }

    @Test
    fun continuationsAreShownPickedDismissedAndSwitchedOff() {
        val ime = ImeHarness()
        // The menu choice switches continuations on.
        ime.choose("上屏后联想（离线）")
        ime.type("nihao")
        ime.tap("你好")
        ime.tap("吗")
        assertEquals("你好吗", ime.text)
        ime.type("nihao")
        ime.tap("你好")
        ime.tap("收起联想")
        // Dismissing hides the suggestions for this commit only. The next commit shows them again
        // until they are switched off for good.
        assertNull(ime.find("啊"))
        ime.type("nihao")
        ime.tap("你好")
        ime.tap("关闭联想")
        ime.type("nihao")
        ime.tap("你好")
        assertNull(ime.find("啊"))
    }

    @Test
    fun symbolsNumberPadAndActionKey() {
        val ime = ImeHarness(imeOptions = EditorInfo.IME_ACTION_SEND)
        var sent = false
        // The listener records whether the editor action received was IME_ACTION_SEND.
        ime.editor.setOnEditorActionListener { _, action, _ -> sent = action == EditorInfo.IME_ACTION_SEND; true }
        ime.tap("123")
        ime.tap("，")
        ime.tap("1/2")
        ime.tap("@")
        ime.tap("返回")
        ime.type("ni")
        // 确认 commits the composition ni as 你 before the send key is tapped.
        ime.tap("确认")
        ime.tap("发送")
        assertEquals("，@你", ime.text)
        assertTrue(sent)
        // A search action puts a 搜索 label on the action key.
        assertNotNull(ImeHarness(imeOptions = EditorInfo.IME_ACTION_SEARCH).find("搜索"))
        val phone = ImeHarness("phone")
        phone.type("138")
        phone.tap("+"); phone.tap("#")
        assertEquals("138+#", phone.text)
        val number = ImeHarness("number")
        // A number editor shows no letter keys.
        assertNull(number.find("q"))
        number.type("12")
        number.tap("删除")
        assertEquals("1", number.text)
    }
}
