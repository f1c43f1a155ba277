package dev.octopus.ime.learning

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import dev.octopus.ime.engine.ProcessEngine

/**
 * Learning on/off and clearing the learned words, built in code like KeyboardSetupActivity. It runs
 * in the input method's process, whose engine holds the learning data; the engine does the work on
 * its own thread and answers on the main thread.
 */
class LearningSettingsActivity : Activity() {
    private lateinit var state: TextView
    private lateinit var learning: Switch
    /** The last stored value read, whose revision a change must name. */
    private var current: LearningSettings? = null
    /** True while the stored value is pushed into the switch, so its listener doesn't save it back. */
    private var binding = false

    private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    private fun label(value: String, sizeSp: Int) = TextView(this).apply {
        text = value
        textSize = sizeSp.toFloat()
        setTextColor(Color.rgb(36, 45, 40))
        setPadding(0, dp(10), 0, dp(10))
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
        root.addView(label("学习与词库", 24))
        root.addView(label("开启后，输入法在本机记住你选过的词，下次排得更靠前。密码输入不学习。", 14))
        state = label("正在读取学习设置…", 16)
        root.addView(state)
        learning = Switch(this).apply {
            text = "学习输入习惯"
            minHeight = dp(48)
            isEnabled = false
            setOnCheckedChangeListener { _, checked -> if (!binding) change(checked) }
        }
        root.addView(learning)
        root.addView(Button(this).apply {
            text = "清除学习数据"
            minHeight = dp(48)
            setOnClickListener { confirmClear() }
        })
        refresh(null)
    }

    /** Re-reads the stored value; note, if given, stays shown instead of the plain status. */
    private fun refresh(note: String?) =
        ProcessEngine.get(this).learningSettings { settings, error -> show(settings, message(error) ?: note) }

    private fun show(settings: LearningSettings?, note: String?) {
        if (isDestroyed) return
        if (settings != null) current = settings
        // Without a new value the switch goes back to the last stored one.
        current?.let {
            binding = true
            learning.isChecked = it.enabled
            binding = false
        }
        learning.isEnabled = current != null
        state.text = note ?: if (current?.enabled == true) "学习已开启" else "学习已关闭"
    }

    private fun change(enabled: Boolean) {
        val settings = current ?: return
        learning.isEnabled = false
        ProcessEngine.get(this).setLearning(settings.revision, enabled) { result, error ->
            // A refused change re-reads, so the switch shows what is stored, e.g. after a conflict.
            if (error == null) show(result, null) else if (!isDestroyed) refresh(message(error))
        }
    }

    private fun confirmClear() {
        AlertDialog.Builder(this).setTitle("清除学习数据")
            .setMessage("输入法在本机记住的词将被删除，无法恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清除") { _, _ ->
                state.text = "正在清除…"
                ProcessEngine.get(this).clearLearning { _, error ->
                    if (!isDestroyed) state.text = message(error) ?: "学习数据已清除"
                }
            }.show()
    }

    private fun message(code: String?): String? = when (code) {
        null -> null
        "LEARNING_EDITOR_ACTIVE" -> "键盘正在输入，请先收起键盘后重试"
        "LEARNING_CONFLICT" -> "学习设置已在别处更改，已显示最新状态"
        "LEARNING_DATA_IN_USE" -> "学习数据正被输入法使用，请稍后重试"
        "LEARNING_STORAGE_UNAVAILABLE" -> "学习数据暂时无法读写，请检查存储空间后重试"
        "LEARNING_CONFIG_INVALID" -> "学习设置文件已损坏，暂时无法读取"
        "LEARNING_CLEAR_FAILED" -> "清除学习数据失败，请重试"
        "ENGINE_CLOSED" -> "输入法已关闭，请重新打开本页"
        else -> "操作失败，请重试"
    }
}
