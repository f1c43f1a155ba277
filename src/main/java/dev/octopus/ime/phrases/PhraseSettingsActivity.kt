package dev.octopus.ime.phrases

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import dev.octopus.ime.OctopusKeyboard
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Edits the 常用语 the keyboard's phrase panel inserts, built in code like KeyboardSetupActivity.
 * Edits stay on this screen until 保存 replaces the whole list at the revision it was read at; the
 * store checks its rules then, and a list changed elsewhere meanwhile is read again.
 */
class PhraseSettingsActivity : Activity() {
    private lateinit var state: TextView
    private lateinit var list: LinearLayout
    private lateinit var save: Button
    /** One thread: reads and saves run in order, off the main thread. */
    private val io = Executors.newSingleThreadExecutor()
    private var revision = 0L
    private val items = mutableListOf<UserPhrase>()
    /** True once a list was read, so a save never replaces phrases this screen hasn't seen. */
    private var loaded = false

    private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    private fun label(value: String, sizeSp: Int) = TextView(this).apply {
        text = value
        textSize = sizeSp.toFloat()
        setTextColor(Color.rgb(36, 45, 40))
        setPadding(0, dp(10), 0, dp(10))
    }

    private fun button(parent: LinearLayout, value: String, action: () -> Unit) = Button(this).apply {
        text = value
        minHeight = dp(48)
        setOnClickListener { action() }
        parent.addView(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(16), dp(16), dp(16), dp(32))
        root.setBackgroundColor(Color.rgb(246, 247, 246))
        scroll.addView(root)
        setContentView(scroll)
        root.addView(label("常用语", 24))
        state = label("正在读取常用语…", 16)
        root.addView(state)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(list)
        button(root, "添加常用语") { edit(-1) }
        save = button(root, "保存") { save() }
        button(root, "重新读取") { reload(null) }
        save.isEnabled = false
        reload(null)
    }

    /** Runs work off the main thread and hands its result or failure to done on the main thread. */
    private fun <T> background(work: () -> T, done: (T?, Exception?) -> Unit) = io.execute {
        val result = try { Result.success(work()) } catch (error: Exception) { Result.failure(error) }
        runOnUiThread { if (!isDestroyed) done(result.getOrNull(), result.exceptionOrNull() as Exception?) }
    }

    /** Replaces the edits with the stored list; note, if given, is shown instead of the count. */
    private fun reload(note: String?) {
        save.isEnabled = false
        background({ OctopusKeyboard.getUserPhrases(this) }) { phrases, error ->
            if (phrases != null) show(phrases, note ?: "共 ${phrases.items.size} 条") else {
                state.text = message(error)
                save.isEnabled = loaded
            }
        }
    }

    private fun show(phrases: UserPhrases, note: String) {
        revision = phrases.revision
        items.clear()
        items.addAll(phrases.items)
        loaded = true
        state.text = note
        render()
    }

    private fun render() {
        list.removeAllViews()
        items.forEachIndexed { position, item ->
            list.addView(label(item.text, 16))
            val row = LinearLayout(this)
            button(row, "编辑") { edit(position) }
            button(row, "删除") {
                items.removeAt(position)
                render()
                state.text = "已删除，保存后生效"
            }
            list.addView(row)
        }
        save.isEnabled = loaded
    }

    /** position -1 adds a phrase under a new id. */
    private fun edit(position: Int) {
        val old = items.getOrNull(position)
        val text = EditText(this).apply {
            hint = "常用语（最多 ${UserPhraseStore.MAX_CODE_POINTS} 字）"
            setText(old?.text)
        }
        AlertDialog.Builder(this).setTitle(if (old == null) "添加常用语" else "编辑常用语").setView(text)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val phrase = UserPhrase(old?.id ?: UUID.randomUUID().toString(), text.text.toString())
                if (old == null) items.add(phrase) else items[position] = phrase
                render()
                state.text = "已修改，保存后生效"
            }.show()
    }

    private fun save() {
        save.isEnabled = false
        state.text = "正在保存…"
        val edited = items.toList()
        background({ OctopusKeyboard.replaceUserPhrases(this, revision, edited) }) { phrases, error ->
            when {
                phrases != null -> show(phrases, "已保存")
                error?.message == "PHRASE_CONFLICT" -> reload(message(error))
                else -> {
                    state.text = message(error)
                    save.isEnabled = true
                }
            }
        }
    }

    private fun message(error: Exception?): String = when (error?.message) {
        "PHRASE_CONFLICT" -> "常用语已在别处更改，已重新读取，请重新编辑"
        "PHRASE_LIMIT" -> "最多保存 ${UserPhraseStore.MAX_ITEMS} 条常用语"
        "PHRASE_DUPLICATE" -> "有重复的常用语，请修改后再保存"
        "PHRASE_EMPTY_OR_INVALID" -> "常用语不能为空，也不能含有无效字符"
        "PHRASE_TOO_LONG" -> "每条常用语最多 ${UserPhraseStore.MAX_CODE_POINTS} 字"
        "PHRASE_INVALID_ID" -> "常用语编号无效，请重新读取后再编辑"
        "PHRASE_DATA_INVALID" -> "已保存的常用语已损坏，暂时无法读取"
        "PHRASE_VERSION_UNSUPPORTED" -> "已保存的常用语来自更新的版本，请更新应用"
        else -> "常用语暂时无法读写，请重试"
    }

    override fun onDestroy() {
        // Queued work still runs; its results are dropped once the screen is gone.
        io.shutdown()
        super.onDestroy()
    }
}
