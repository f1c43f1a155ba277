/*
 * Covers the keyboard's panels and settings through ImeHarness: layout switching and the
 * input-method picker, emoji and clipboard, the editing panel, phrases, each settings menu entry,
 * and a composition kept across hide and rotation. The helpers at the end drive the settings
 * popup. menuItem opens the popup and finds an item by title, submenus included. choose clicks
 * that item through the popup's own click listener and then settles, so the service handles it as
 * it would a real pick. offers checks the expanded candidate window for a word and then commits
 * the letters raw.
 */
package dev.octopus.ime.service

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Menu
import android.view.MenuItem
import com.sylabex.start.ImeHarness
import dev.octopus.ime.config.ContinuationPreference
import dev.octopus.ime.config.NearKeyPreference
import dev.octopus.ime.config.SettingsStore
import dev.octopus.ime.learning.LearningSettingsActivity
import dev.octopus.ime.phrases.PhraseSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelsTest {
    @Test
    fun layoutSwitchIsSavedAndInputMethodSwitchIsRequested() {
        val ime = ImeHarness()
        ime.type("ta")
        ime.tap("它")
        ime.tap("键盘布局")
        ime.tap("九宫格全拼")
        // The layout choice is written to the settings store at once.
        assertEquals("nine", SettingsStore(ime.service).read().layout)
        assertNotNull(ime.find("WXYZ"))
        // The restarted editor knows where the cursor is, so a composition after the text is kept across a hide.
        ime.tap("MNO"); ime.tap("GHI")
        ime.hide()
        ime.show()
        // The nine-key composition 6 4 still offers 你 after hiding and showing again.
        assertNotNull(ime.find("你"))
        ime.tap("清空")
        ime.tap("键盘布局")
        ime.tap("26 键全拼")
        assertEquals("qwerty", SettingsStore(ime.service).read().layout)
        ime.tap("键盘布局")
        ime.tap("切换输入法")
        // The platform's picker shows nothing here; the request raised no failure notice.
        assertNull(ShadowToast.getTextOfLatestToast())
        // The layout menu has closed after the request.
        assertNull(ime.find("切换输入法"))
    }

    @Test
    fun emojiAndClipboardInsertText() {
        val ime = ImeHarness()
        ime.tap("表情")
        ime.tap("👍")
        ime.tap("剪贴板")
        // With nothing on the clipboard, the panel shows its empty notice.
        assertNotNull(ime.find("剪贴板暂无可粘贴文本"))
        (ime.service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", "在吗"))
        ime.tap("表情")
        ime.tap("剪贴板")
        assertNotNull(ime.find("在吗"))
        ime.tap("粘贴")
        assertEquals("👍在吗", ime.text)
    }

    @Test
    fun editingMovesSelectsCopiesCutsAndPastes() {
        val ime = ImeHarness()
        ime.type("nihao ")
        ime.tap("编辑")
        ime.tap("←")
        // Committing 你好 puts the cursor at 2, and the left arrow moves it to 1.
        assertEquals(1, ime.editor.selectionStart)
        ime.tap("选择")
        ime.tap("←")
        // In select mode the arrow extends the selection to 0. The pair is ordered because the
        // anchor may be either end.
        assertEquals(0 to 1, ime.editor.run { minOf(selectionStart, selectionEnd) to maxOf(selectionStart, selectionEnd) })
        ime.tap("全选")
        ime.tap("复制")
        ime.tap("剪切")
        assertEquals("", ime.text)
        ime.tap("粘贴")
        ime.tap("粘贴")
        // Copy then cut leaves 你好 on the clipboard and the editor empty, so two pastes insert it
        // twice.
        assertEquals("你好你好", ime.text)
    }

    @Test
    fun phrasesLoadThenInsertAndManageOpensTheirScreen() {
        val ime = ImeHarness()
        // Clicking without settling catches the loading notice that shows before the phrases are
        // read.
        ime.find("常用")!!.performClick()
        assertNotNull(ime.find("正在读取常用语…"))
        ime.settle()
        ime.tap("谢谢！")
        assertEquals("谢谢！", ime.text)
        ime.tap("常用")
        ime.tap("管理")
        // Robolectric records activities started from the application, so the next one is the
        // intent that 管理 sent.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PhraseSettingsActivity::class.java.name, started.component?.className)
    }

    @Test
    fun settingsMenuSavesAndAppliesEachChoice() {
        val ime = ImeHarness()
        val store = SettingsStore(ime.service)
        ime.choose("深色外观")
        // The dark colour is read first to compare the light one against.
        val dark = (ime.keyboard.background as ColorDrawable).color
        ime.choose("浅色外观")
        assertEquals("light", store.read().theme)
        assertNotEquals(dark, (ime.keyboard.background as ColorDrawable).color)
        val height = ime.keyboard.height
        ime.choose("最大（56 dp）")
        assertEquals(56, store.read().keyHeightDp)
        // The 56 dp key height makes the keyboard taller than the height measured before.
        assertTrue(ime.keyboard.height > height)
        ime.choose("按键声音（遵循系统）")
        ime.choose("按键震动（遵循系统）")
        assertTrue(store.read().sound)
        // Both items toggle, so sound ends on and haptics ends off.
        assertFalse(store.read().haptics)
        assertTrue(ime.menuItem("按键声音（遵循系统）").isChecked)
        // xiexei is a misspelling of xiexie; with spelling aid on, the window still offers 谢谢.
        assertTrue(ime.offers("xiexei", "谢谢"))
        ime.choose("拼写辅助（仅26键）")
        assertFalse(NearKeyPreference(ime.service).read())
        assertFalse(ime.offers("xiexei", "谢谢"))
        ime.choose("拼写辅助说明")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("提供部分近键"))
        ime.choose("上屏后联想（离线）")
        assertTrue(ContinuationPreference(ime.service).read())
        ime.choose("上屏后联想（离线）")
        // The continuation item toggles, so a second choice turns it off again.
        assertFalse(ContinuationPreference(ime.service).read())
        ime.choose("学习与词条")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LearningSettingsActivity::class.java.name, started.component?.className)
    }

    @Test
    fun compositionIsKeptAcrossHideAndRotation() {
        val ime = ImeHarness()
        ime.type("ta")
        ime.tap("它")
        ime.tap("收起")
        assertFalse(ime.service.active)
        // 收起 hides the keyboard: the service is inactive and no input view is shown.
        assertFalse(ime.service.isInputViewShown)
        ime.show()
        ime.type("nihao")
        ime.hide()
        ime.show()
        assertNotNull(ime.find("你好"))
        ime.rotate()
        // Rotation keeps the uncommitted nihao after the committed 它.
        assertEquals("它nihao", ime.text)
        ime.tap("你好")
        assertEquals("它你好", ime.text)
    }
}

/** Whether the expanded window for [pinyin] holds [word]; the letters are then entered as typed. */
private fun ImeHarness.offers(pinyin: String, word: String): Boolean {
    // The window is closed and the letters are committed raw, so each call leaves no composition
    // behind for the next one.
    type(pinyin)
    tap("展开候选")
    return (find(word) != null).also { tap("收起"); tap("输入字母 $pinyin") }
}

/** Opens the settings menu and returns its item (or submenu item) with the title. */
internal fun ImeHarness.menuItem(title: String): MenuItem {
    tap("设置")
    // Flattens the menu depth-first, each item followed by its submenu's items, so titles inside
    // submenus are found too.
    fun all(menu: Menu): List<MenuItem> = (0 until menu.size()).map(menu::getItem).flatMap { listOf(it) + it.subMenu?.let(::all).orEmpty() }
    // first throws if no item has exactly this title.
    return all(ShadowPopupMenu.getLatestPopupMenu().menu).first { it.title == title }
}

/**
 * Clicks the item through the popup's registered listener, then settles so the service finishes
 * handling it.
 */
internal fun ImeHarness.choose(title: String) {
    val item = menuItem(title)
    shadowOf(ShadowPopupMenu.getLatestPopupMenu()).onMenuItemClickListener.onMenuItemClick(item)
    settle()
}
