/*
 * Builds the quick-phrase panel as a vertical layout, rebuilding every child from a
 * LocalPhraseSession.State on each render call. Each render creates a fresh ticket object and
 * stores it in epoch. Every button checks that ticket, whether the panel and the button are shown,
 * and current() before it runs its action. So taps on buttons from an older render, or after
 * invalidateSession, do nothing. User actions leave the panel only through the constructor
 * callbacks: close, reload, manage, and insert.
 */
package dev.octopus.ime.localphrases

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import dev.octopus.ime.ui.CommerceUi
import dev.octopus.ime.ui.KeyboardIcon

class LocalPhrasePanel(
    context: Context,
    private val current: () -> Boolean,
    private val onClose: () -> Unit,
    private val onReload: () -> Unit,
    private val onManage: () -> Unit,
    private val onInsert: (LocalPhraseSelection, String) -> Unit,
) : LinearLayout(context) {
    private val ui = CommerceUi(context)
    /**
     * Once set, render returns at once, and nothing in this class sets it back to false.
     */
    private var invalid = false
    /**
     * Matched with ===, so only the exact object from the latest render passes valid. The initial
     * object matches no button's ticket.
     */
    private var epoch: Any = Any()

    init {
        orientation = VERTICAL
        setBackgroundColor(ui.bg)
    }

    /**
     * Replacing epoch makes any button still referenced elsewhere fail valid, even though the
     * views are removed.
     */
    fun invalidateSession() {
        invalid = true
        epoch = Any()
        removeAllViews()
    }

    // Actions only run for the latest render while both the panel and the view are visible.
    private fun valid(ticket: Any, view: View): Boolean =
        !invalid && epoch === ticket && isAttachedToWindow && isShown && view.isAttachedToWindow && view.isShown && current()

    private fun button(label: String, ticket: Any, enabled: Boolean = true, action: () -> Unit): Button {
        // This is lateinit because the allowed lambda must refer to the button it is built into.
        // It is assigned in also, right after construction.
        lateinit var result: Button
        return ui.button(label, CommerceUi.Kind.OUTLINE, enabled, allowed = { valid(ticket, result) }) { action() }
            .also {
                result = it
                // Both the TextView and the View minimum heights are set, so neither lower bound
                // stays below 48dp.
                it.minHeight = ui.dp(48)
                it.minimumHeight = ui.dp(48)
                it.maxLines = Int.MAX_VALUE
                it.ellipsize = null
                it.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
            }
    }

    private fun text(value: String, size: Float, bold: Boolean = false): TextView =
        ui.text(value, size, bold = bold).apply {
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
        }

    fun render(state: LocalPhraseSession.State) {
        if (invalid) return
        // A new ticket per render. Buttons from an earlier render keep their old ticket and fail
        // valid's identity check.
        val ticket = Any()
        epoch = ticket
        removeAllViews()
        val bar = ui.row().apply {
            addView(text("快捷话术", 17f, true), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(
                button("", ticket, action = onClose).apply {
                    contentDescription = "返回普通键盘"
                    gravity = Gravity.CENTER
                    setPadding(0, 0, 0, 0)
                    setCompoundDrawables(null, ui.icon(KeyboardIcon.Kind.KEYBOARD, ui.ink2, 20), null, null)
                },
                LayoutParams(ui.dp(48), ui.dp(48)),
            )
        }
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val scroll = ScrollView(context).apply {
            isFillViewport = true
            isScrollbarFadingEnabled = false
        }
        val list = ui.column()
        scroll.addView(list, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        list.addView(button("管理话术", ticket, action = onManage), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Precedence: loading wins over status, and status wins over the empty message. For
        // example, loading=true with status "FAILED" shows only the loading text.
        when {
            state.loading -> list.addView(text("正在读取话术…", 16f))
            state.status != null -> {
                list.addView(text(message(state.status), 16f))
                // An accepted insert is a success notice, so no reload button is offered.
                if (state.status != "INSERT_ACCEPTED") {
                    list.addView(button("重新读取", ticket, action = onReload), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                }
            }
            // This needs loaded. A state that is neither loading nor loaded and has no status
            // falls to else and renders its items, if any.
            state.loaded && state.items.isEmpty() -> {
                list.addView(text("还没有话术", 17f, true))
                list.addView(text("在管理页添加并保存后，即可在这里选择插入。", 14f))
            }
            else -> state.items.forEach { item ->
                val card = ui.column().apply { background = ui.rounded(ui.card) }
                card.addView(text(item.title, 16f, true))
                card.addView(text(item.text, 14f))
                // If there is no selection, each insert button is disabled, and the ?.let also
                // skips onInsert.
                val selected = state.selection
                card.addView(
                    button("插入", ticket, enabled = selected != null) {
                        selected?.let { onInsert(it, item.id) }
                    }.apply { contentDescription = "插入话术：${item.title}" },
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                )
                list.addView(
                    card,
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                        setMargins(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4))
                    },
                )
            }
        }
        // Zero height with weight 1 lets the scroll area take all the space below the bar.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * Status codes not listed here fall through to the generic retry message.
     */
    private fun message(status: String): String = when (status) {
        "LOGIN_REQUIRED" -> "请在 App 中登录后使用。"
        "CHANGED" -> "话术已更新，请重新读取。"
        "INVALID" -> "话术数据暂不可用。"
        "INSERT_ACCEPTED" -> "已请求插入，请在输入框确认。"
        "UNKNOWN", "UNAVAILABLE", "FAILED" -> "话术服务暂不可用，请稍后重试。"
        else -> "话术暂不可用，请返回键盘后重试。"
    }
}
