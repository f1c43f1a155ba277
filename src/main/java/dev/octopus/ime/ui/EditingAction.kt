/*
 * Maps editing actions to Android key codes and a control flag; actions without a key code default
 * to 0 and no control.
 */
package dev.octopus.ime.ui

import android.view.KeyEvent

/** 编辑键到按键码(含 ctrl)的映射。 */
enum class EditingAction(val keyCode: Int = 0, val control: Boolean = false) {
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    START(KeyEvent.KEYCODE_MOVE_HOME, true),        // ctrl+Home:文档首
    END(KeyEvent.KEYCODE_MOVE_END, true),            // ctrl+End:文档末
    SELECT_ALL,
    COPY,
    CUT,
    PASTE
}
