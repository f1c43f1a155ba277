package com.sylabex.start

import android.app.Activity
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.service.OctopusInputMethodService
import dev.octopus.ime.ui.KeyboardView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A screen holding the one editor the keyboard types into. */
class EditorActivity : Activity() {
    lateinit var editor: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editor = EditText(this)
        setContentView(editor)
    }
}

/**
 * Does the Android host's part for the input method: creates the service, binds it to an editor of
 * the given kind and shows its input view, then taps the keyboard's views by their labels.
 */
class ImeHarness(kind: String = "text") {
    init {
        newProcess()
    }

    val activity: EditorActivity = Robolectric.buildActivity(EditorActivity::class.java).setup().get()
    val editor: EditText = activity.editor.apply {
        inputType = KINDS[kind] ?: error("unknown editor kind $kind")
        requestFocus()
    }
    val service: OctopusInputMethodService = Robolectric.buildService(OctopusInputMethodService::class.java).create().get()
    private var reported = listOf(-1, -1, -1, -1)
    private val method = service.onCreateInputMethodInterface() as InputMethod
    val input: View = service.onCreateInputView()

    init {
        val info = EditorInfo()
        val connection = editor.onCreateInputConnection(info)
        method.bindInput(InputBinding(connection, null, android.os.Process.myUid(), android.os.Process.myPid()))
        method.startInput(connection, info)
        service.setInputView(input)
        // The system gives the input method's window its token when it binds the service.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(service.window, Binder())
        service.showWindow(true)
        layout()
        settle()
    }

    val keyboard: KeyboardView get() = requireNotNull(service.keyboard)

    /**
     * Lets the engine thread answer and the main thread run what it posted, telling the service of
     * each change of the editor's selection and composing span, as the platform does.
     */
    fun settle(millis: Long = 300) {
        val until = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val text = editor.text
            val now = listOf(editor.selectionStart, editor.selectionEnd,
                BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text))
            if (now != reported) {
                val old = reported
                reported = now
                service.onUpdateSelection(old[0], old[1], now[0], now[1], now[2], now[3])
                continue
            }
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
        layout()
    }

    fun layout() {
        input.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        input.layout(0, 0, input.measuredWidth, input.measuredHeight)
    }

    /** The first shown view whose text or content description is the label. */
    fun find(label: String, root: View = input): View? {
        if (root.visibility != View.VISIBLE) return null
        val text = (root as? TextView)?.text?.toString()
        if (text == label || root.contentDescription?.toString() == label) return root
        if (root is ViewGroup) for (index in 0 until root.childCount) find(label, root.getChildAt(index))?.let { return it }
        return null
    }

    fun tap(label: String) {
        val view = requireNotNull(find(label)) { "nothing shows \"$label\"" }
        check(view.performClick()) { "\"$label\" takes no tap" }
        settle()
    }

    /** Settles until a view shows the label (a server's reply, say); fails after millis. */
    fun await(label: String, millis: Long = 10_000): View {
        val until = System.currentTimeMillis() + millis
        while (find(label) == null && System.currentTimeMillis() < until) settle(50)
        return requireNotNull(find(label)) { "nothing shows \"$label\"" }
    }

    fun type(chars: String) = chars.forEach { tap(if (it == ' ') "空格" else it.toString()) }

    val text: String get() = editor.text.toString()

    companion object {
        const val WIDTH = 1080

        /** Each run is a new process: the engine an earlier run in this JVM built is not reused. */
        fun newProcess() =
            ProcessEngine::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(ProcessEngine, null)

        val KINDS = mapOf(
            "text" to InputType.TYPE_CLASS_TEXT,
            "number" to InputType.TYPE_CLASS_NUMBER,
            "phone" to InputType.TYPE_CLASS_PHONE,
            "url" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
            "email" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            "search" to InputType.TYPE_CLASS_TEXT,
            "password" to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
        )
    }
}
