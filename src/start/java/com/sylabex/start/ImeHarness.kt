package com.sylabex.start

import android.app.Activity
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ImeTracker
import android.view.inputmethod.InputBinding
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.service.OctopusInputMethodService
import dev.octopus.ime.ui.KeyboardView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
 * the given kind and shows its input view on a phone screen [width] dp wide, then taps the keyboard's
 * views by their labels.
 */
class ImeHarness(kind: String = "text", imeOptions: Int = EditorInfo.IME_NULL, width: Int = 360) {
    init {
        newProcess()
        // A phone of the usual size: 360 dp is 1080 pixels across in portrait.
        RuntimeEnvironment.setQualifiers("w${width}dp-h780dp-port-xxhdpi")
    }

    // The editor's window has the focus the user typed into it with.
    val activity: EditorActivity = Robolectric.buildActivity(EditorActivity::class.java).setup().windowFocusChanged(true).get()
    val editor: EditText = activity.editor.apply {
        inputType = KINDS[kind] ?: error("unknown editor kind $kind")
        this.imeOptions = imeOptions
        requestFocus()
    }
    val service: OctopusInputMethodService = Robolectric.buildService(OctopusInputMethodService::class.java).create().get()
    private var reported = listOf(-1, -1, -1, -1)
    private val method = service.onCreateInputMethodInterface() as InputMethodService.InputMethodImpl
    var input: View = service.onCreateInputView()
        private set

    init {
        val info = EditorInfo()
        val connection = editor.onCreateInputConnection(info)
        method.bindInput(InputBinding(connection, Binder(), android.os.Process.myUid(), android.os.Process.myPid()))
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
        val width = service.resources.displayMetrics.widthPixels
        input.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        input.layout(0, 0, input.measuredWidth, input.measuredHeight)
    }

    fun find(label: String): View? = find(label, input)

    fun tap(label: String) {
        val view = requireNotNull(find(label)) { "nothing shows \"$label\"" }
        check(view.performClick()) { "\"$label\" takes no tap" }
        settle()
    }

    fun longPress(label: String) {
        val view = requireNotNull(find(label)) { "nothing shows \"$label\"" }
        check(view.performLongClick()) { "\"$label\" takes no long press" }
        settle()
    }

    /** Touches the view, holds it [millis] while the clock runs and the app answers, then lifts. */
    fun hold(label: String, millis: Long) {
        val view = requireNotNull(find(label)) { "nothing shows \"$label\"" }
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        repeat((millis / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            settle(20)
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        settle()
    }

    /**
     * Turns the device: the new configuration reaches the service, which (handling no change itself)
     * recreates its input view and restarts input on the same editor, as the platform does.
     */
    fun rotate() {
        val landscape = service.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        service.onConfigurationChanged(Configuration(service.resources.configuration))
        input = generateSequence<View>(keyboard) { it.parent as? View }.first { (it.parent as? View)?.id == android.R.id.inputArea }
        settle()
    }

    /** The system hides the input window (after a back press or the service's own request). */
    fun hide() {
        method.hideSoftInputWithToken(0, null, Binder(), ImeTracker.Token(Binder(), "hide"))
        settle()
    }

    /** The system shows the input window again for the same editor. */
    fun show() {
        method.showSoftInputWithToken(0, null, Binder(), ImeTracker.Token(Binder(), "show"))
        settle()
    }

    /** Settles until a shown, enabled view shows the label (the engine or a lookup may still be loading). */
    fun await(label: String, millis: Long = 10_000): View {
        val until = System.currentTimeMillis() + millis
        while (find(label)?.isEnabled != true && System.currentTimeMillis() < until) settle(50)
        return requireNotNull(find(label)?.takeIf { it.isEnabled }) { "nothing enabled shows \"$label\"" }
    }

    /** Taps the key of each character on the shown keyboard (a lookup's query draft embeds its own). */
    fun type(chars: String) = chars.forEach { char ->
        val label = if (char == ' ') "空格" else char.toString()
        val keys = shown(shown(input).first { it is KeyboardView })
        // Keys sit below the preedit line and the candidate bar, so the last button so labelled is the key.
        val key = keys.last { it is Button && (it.text.toString() == label || it.contentDescription?.toString() == label) }
        check(key.performClick()) { "\"$label\" takes no tap" }
        settle()
    }

    private fun shown(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
        else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } } ?: emptyList())

    val text: String get() = editor.text.toString()

    companion object {
        /** The first shown view under root whose text or content description is the label. */
        fun find(label: String, root: View): View? {
            if (root.visibility != View.VISIBLE) return null
            val text = (root as? TextView)?.text?.toString()
            if (text == label || root.contentDescription?.toString() == label) return root
            if (root is ViewGroup) for (index in 0 until root.childCount) find(label, root.getChildAt(index))?.let { return it }
            return null
        }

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

        /**
         * Demo mode as a device build carries it: LOOKUP_MOCK on in the app's meta-data, so lookups
         * answer from the sample backend. Call before the harness starts the service.
         */
        fun demoMode() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).applicationInfo!!.metaData
            .putBoolean("dev.octopus.ime.LOOKUP_MOCK", true)
    }
}
