package com.sylabex.start

import android.app.Activity
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.Bundle
import android.os.Handler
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
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.ProcessEngine
import dev.octopus.ime.service.OctopusInputMethodService
import dev.octopus.ime.ui.KeyboardView
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A screen holding the one editor the keyboard types into. */
class EditorActivity : Activity() {
    lateinit var editor: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editor = EditText(this)
        editor.hint = "输入框"
        setContentView(editor)
    }
}

/**
 * Does the Android host's part for the input method: creates the service, binds it to an editor of
 * the given kind (or to [target], an editor of the app's own screens) and shows its input view on a
 * phone screen [width] dp wide, then taps the keyboard's views by their labels.
 */
class ImeHarness(kind: String = "text", imeOptions: Int = EditorInfo.IME_NULL, width: Int = 360, target: EditText? = null) {
    init {
        newProcess()
        // A phone of the usual size: 360 dp is 1080 pixels across in portrait.
        RuntimeEnvironment.setQualifiers("w${width}dp-h780dp-port-xxhdpi")
    }

    /** The last screen of the harness's own holding an editor (none when it started on [target]). */
    var activity: EditorActivity? = if (target == null) editorScreen(kind, imeOptions) else null
        private set
    var editor: EditText = target ?: activity!!.editor
        private set
    val service: OctopusInputMethodService = Robolectric.buildService(OctopusInputMethodService::class.java).create().get()
    private var reported = listOf(-1, -1, -1, -1)
    private val method = service.onCreateInputMethodInterface() as InputMethodService.InputMethodImpl
    var input: View = service.onCreateInputView()
        private set

    init {
        method.bindInput(InputBinding(editor.onCreateInputConnection(EditorInfo()), Binder(), android.os.Process.myUid(), android.os.Process.myPid()))
        startInput(editor)
        service.setInputView(input)
        // The system gives the input method's window its token when it binds the service.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(service.window, Binder())
        // The system's side of the service's own requests: asked to hide itself, its window is hidden.
        val operations = InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }
            .get(service) as InputMethodPrivilegedOperations
        operations.set(Proxy.newProxyInstance(service.javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, call, args ->
            if (call.name == "hideMySoftInput") Handler(Looper.getMainLooper()).post(::hideWindow)
            (args?.lastOrNull() as? AndroidFuture<*>)?.complete(null)
            null
        } as IInputMethodPrivilegedOperations)
        service.showWindow(true)
        layout()
        settle()
    }

    /** The user goes to another screen's editor of the given kind, which takes the running keyboard. */
    fun field(kind: String) {
        activity = editorScreen(kind, EditorInfo.IME_NULL).also { startInput(it.editor) }
        show()
    }

    /** The focus moves to [editor]: the system starts input on it with the same running service. */
    fun startInput(editor: EditText) {
        this.editor = editor.apply { requestFocus() }
        reported = listOf(-1, -1, -1, -1)
        val info = EditorInfo()
        method.startInput(editor.onCreateInputConnection(info), info)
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
            if (report()) continue
            Thread.sleep(10)
        } while (System.currentTimeMillis() < until)
        layout()
    }

    /** Tells the service of a change of the editor's selection or composing span; true when there was one. */
    private fun report(): Boolean {
        val text = editor.text
        val now = listOf(editor.selectionStart, editor.selectionEnd,
            BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text))
        if (now == reported) return false
        val old = reported
        reported = now
        service.onUpdateSelection(old[0], old[1], now[0], now[1], now[2], now[3])
        return true
    }

    // The service's background queues: the engine's and the editor reads of held deletes.
    private val queues = listOf(
        EngineController::class.java.getDeclaredField("queue").apply { isAccessible = true }.get(ProcessEngine.get(service)),
        OctopusInputMethodService::class.java.getDeclaredField("deleteReads").apply { isAccessible = true }.get(service),
    ).map { it as ExecutorService }

    /**
     * Lets the app finish all it has in hand, as it does on a device well within a finger's
     * step: the main thread's due work, the tasks queued in the background and what they post.
     */
    fun quiesce() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            queues.forEach { it.submit {}.get() }
        } while (!shadowOf(Looper.getMainLooper()).isIdle || report())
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

    fun hold(label: String, millis: Long) {
        hold(requireNotNull(find(label)) { "nothing shows \"$label\"" }, millis, ::quiesce)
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
        hideWindow()
        settle()
    }

    private fun hideWindow() = method.hideSoftInputWithToken(0, null, Binder(), ImeTracker.Token(Binder(), "hide"))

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

    val text: String get() = editor.text.toString()

    companion object {
        /** The shown views under root, root first, in drawing order. */
        fun shown(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
            else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shown(group.getChildAt(it)) } } ?: emptyList())

        /** Touches the view, holds it [millis] while the clock runs in 10 ms steps, each [settle]d, then lifts. */
        fun hold(view: View, millis: Long, settle: () -> Unit) {
            val down = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            repeat((millis / 10).toInt()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                settle()
            }
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        }

        /** A screen holding one editor of the given kind, with the window focus the user typed into it with. */
        private fun editorScreen(kind: String, imeOptions: Int) =
            Robolectric.buildActivity(EditorActivity::class.java).setup().windowFocusChanged(true).get().apply {
                editor.inputType = KINDS[kind] ?: error("unknown editor kind $kind")
                // A search box asks for the search action.
                editor.imeOptions = if (kind == "search" && imeOptions == EditorInfo.IME_NULL) EditorInfo.IME_ACTION_SEARCH else imeOptions
            }

        /** A text view's text, or an empty one's hint. */
        fun shownText(view: View): String? = (view as? TextView)?.run { text.ifEmpty { hint } }?.toString()

        /** The first shown view under root whose text (an empty editor's hint) or content description is the label. */
        fun find(label: String, root: View): View? {
            if (root.visibility != View.VISIBLE) return null
            if (shownText(root) == label || root.contentDescription?.toString() == label) return root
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
