package com.sylabex.start

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView
import com.eccustomermanage.SnProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.sylabex.MainActivity
import com.sylabex.installPhone
import com.sylabex.installVideoPlayer
import com.sylabex.installWechat
import com.sylabex.stubserver.BusinessServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import kotlin.system.exitProcess

/**
 * The start: runs the app with Robolectric as the Android host, reads commands one a line from the
 * file named as its argument or from standard input, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartDriver {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val react = ReactApplicationContext(app)
    private val modules: Map<String, NativeModule> by lazy {
        (app as ReactApplication).reactNativeHost.packages.flatMap { it.createNativeModules(react) }
            .onEach { it.initialize() }.associateBy { it.name }
    }
    private val activities = ArrayList<Activity>()
    private var ime: ImeHarness? = null
    private var submenu: Menu? = null

    @Test
    fun run() {
        // What a device holds besides this app: its key store, WeChat and the serial-number provider
        // of its other app.
        AndroidKeyStoreStandIn.install()
        installWechat(app)
        val sn = Uri.parse("content://com.eccustomermanage.snprovider/sn")
        Robolectric.setupContentProvider(SnProvider::class.java, sn.authority)
        app.contentResolver.insert(sn, ContentValues().apply { put("sn", "WP0001") })
        installVideoPlayer(app)
        installPhone(app)
        println("cache: ${app.cacheDir.apply { mkdirs() }}")
        // A demo build: the lookups answer from the sample backend.
        if (System.getenv("LOOKUP_MOCK") == "true") ImeHarness.demoMode()
        open(MainActivity::class.java.name)
        val file = System.getProperty("start.input")
        (if (file.isNullOrEmpty()) System.`in`.bufferedReader() else File(file).bufferedReader()).useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                try {
                    execute(line.substringBefore(' '), line.substringAfter(' ', ""))
                } catch (error: Exception) {
                    println("! ${error.message ?: error}")
                }
            }
        }
    }

    private fun execute(command: String, rest: String) {
        when (command) {
            "field" -> {
                val kind = rest.ifEmpty { "text" }
                ime?.field(kind) ?: run { ime = ImeHarness(kind) }
                activities.add(ime!!.activity!!)
            }
            "type" -> if (keyboardShown()) keyboard().type(rest) else error("the keyboard is hidden: tap the editor")
            "tap" -> tap(rest)
            "hold" -> hold(rest.substringBeforeLast(' '), rest.substringAfterLast(' ').toLong())
            "seek" -> seek(rest.substringBeforeLast(' '), rest.substringAfterLast(' ').toInt())
            "rotate" -> keyboard().rotate()
            "grant" -> shadowOf(app).grantPermissions(rest)
            "screen" -> screen()
            "png" -> png(File(rest))
            "open" -> open(rest)
            "back" -> back()
            "rn" -> rn(rest.substringBefore(' '), rest.substringAfter(' ', "[]"))
            "server" -> println("server: https://127.0.0.1:${BusinessServer.start(443).address.port}/")
            else -> error("unknown command $command")
        }
    }

    private fun keyboard() = ime ?: error("no field: start one with `field`")

    /** The dialog on top, the input method's own window aside. */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !== ime?.service?.window }

    /** The open dialog's or else the top activity's views. */
    private fun top(): View? = dialog()?.window?.decorView ?: activities.lastOrNull()?.window?.decorView

    /** Whether the open dialog or the top activity holds the editor that the keyboard types into. */
    private fun onKeyboard() = ime?.editor?.rootView.let { it != null && (it === dialog()?.window?.decorView || it === activities.lastOrNull()?.window?.decorView) }

    /** Whether the keyboard shows on the screen on top. */
    private fun keyboardShown() = onKeyboard() && ime!!.service.isInputViewShown

    /** The shown popup menu and the items in view (a submenu's once one of its items opened it). */
    private fun menu(): Pair<PopupMenu, Menu>? {
        val popup = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing } ?: return null
        return popup to (submenu?.takeIf { sub -> items(popup.menu).any { it.subMenu === sub } } ?: popup.menu)
    }

    private fun items(menu: Menu) = (0 until menu.size()).map(menu::getItem).filter { it.isVisible }

    private fun settle() {
        ime?.settle(1000) ?: repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The views on the screen, topmost first: an open dialog, the keyboard when shown, the activity. */
    private fun roots(): List<View> = listOfNotNull(
        dialog()?.window?.decorView,
        ime?.input?.takeIf { keyboardShown() },
        activities.lastOrNull()?.window?.decorView,
    )

    private fun find(label: String): View? = roots().firstNotNullOfOrNull { ImeHarness.find(label, it) }

    private fun tap(label: String) {
        menu()?.let { (popup, menu) ->
            items(menu).firstOrNull { it.title.toString() == label }?.let {
                check(it.isEnabled) { "\"$label\" is disabled" }
                // An item with a submenu opens it in place of the menu.
                if (it.hasSubMenu()) return run { submenu = it.subMenu }
                shadowOf(popup).onMenuItemClickListener.onMenuItemClick(it)
                popup.dismiss()
                settle()
                return activityStarted()
            }
        }
        val view = find(label) ?: error("nothing shows \"$label\"")
        check(view.isEnabled) { "\"$label\" is disabled" }
        if (view is EditText) return edit(view)
        // A finger's tap on a text inside a clickable row acts on the row.
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
        settle()
        activityStarted()
    }

    /** A tap on an editor gives it the focus and the keyboard: input starts on it, and the keyboard shows. */
    private fun edit(editor: EditText) {
        val harness = ime ?: return run { ime = ImeHarness(target = editor) }
        if (harness.editor !== editor) harness.startInput(editor)
        harness.show()
    }

    private fun hold(label: String, millis: Long) {
        val view = find(label) ?: error("nothing shows \"$label\"")
        ImeHarness.hold(view, millis) { ime?.quiesce() ?: shadowOf(Looper.getMainLooper()).idle() }
        settle()
    }

    /** Drags the seek bar under the label (the start of its text) to the given step, as a finger does. */
    private fun seek(label: String, step: Int) {
        val views = roots().flatMap { ImeHarness.shown(it) }
        val bar = views.drop(views.indexOfFirst { (it as? TextView)?.text?.startsWith(label) == true } + 1)
            .firstOrNull { it is SeekBar } as? SeekBar ?: error("no seek bar under \"$label\"")
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * step.toFloat() / bar.max
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), it, x, bar.height / 2f, 0))
        }
        settle()
    }

    /**
     * Follows what the last step started: an app activity comes up as the system would bring it; a
     * screen of another app (WeChat, the share sheet, the dialer, system settings) is printed.
     */
    private fun activityStarted() {
        val intent = shadowOf(app).nextStartedActivity ?: return
        val target = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            ?.takeIf { Activity::class.java.isAssignableFrom(it) }
        if (target == null) println("started: ${describe(intent)}") else {
            @Suppress("UNCHECKED_CAST")
            activities.add(Robolectric.buildActivity(target as Class<Activity>, intent).setup().get())
            react.onHostResume(activities.last())
            settle()
        }
        activityStarted()
    }

    /** The intent as Android prints it, with its data in full and, for a chooser, the intent offered. */
    private fun describe(intent: Intent): String = "$intent".replace(Regex("dat=\\S+"), "dat=${intent.data}") +
        (intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " of ${describe(it)}" } ?: "")

    private fun open(name: String) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        activities.add(Robolectric.buildActivity(type).setup().get())
        react.onHostResume(activities.last())
        settle()
    }

    /** Back goes to a shown menu first, then to the keyboard when it shows, then to the dialog or screen on top. */
    private fun back() {
        menu()?.let { (popup, _) ->
            popup.dismiss()
            submenu = null
            return settle()
        }
        val harness = ime
        if (harness != null && keyboardShown()) {
            // Through a dispatcher state as the input method's window does, so the key up finds its key down tracked.
            val state = KeyEvent.DispatcherState()
            val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
            val handled = down.dispatch(harness.service, state, harness.service)
            KeyEvent.changeAction(down, KeyEvent.ACTION_UP).dispatch(harness.service, state, harness.service)
            settle()
            if (handled) return
        }
        dialog()?.let {
            it.onBackPressed()
            return settle()
        }
        val top = activities.lastOrNull() ?: return
        top.onBackPressed()
        settle()
        if (top.isFinishing) activities.remove(top)
    }

    private fun screen() {
        val harness = ime
        menu()?.let { (_, menu) -> println("menu: ${items(menu).joinToString(" | ") { "${it.title}" }}") }
        if (onKeyboard() && harness != null) {
            // An editor of the app's own screens: that screen shows above the keyboard.
            if (harness.editor.rootView !== harness.activity?.window?.decorView) printScreen(top()!!)
            harness.layout()
            println("editor: \"${harness.text}\" selection ${harness.editor.selectionStart}..${harness.editor.selectionEnd}")
            if (harness.service.isInputViewShown) rows(harness.input).forEach { println("  $it") } else println("  (keyboard hidden)")
        } else {
            printScreen(top() ?: return println("(nothing shown)"))
        }
    }

    private fun printScreen(root: View) {
        println("screen: ${activities.lastOrNull()?.javaClass?.simpleName}")
        rows(root).forEach { println("  $it") }
    }

    /** The shown texts grouped in rows by their top edge, left to right. */
    private fun rows(root: View): List<String> {
        val items = ArrayList<Triple<Int, Int, String>>()
        fun visit(view: View) {
            if (view.visibility != View.VISIBLE) return
            val label = ImeHarness.shownText(view)?.takeIf { it.isNotBlank() }
                ?: view.contentDescription?.toString()?.takeIf { view !is ViewGroup }?.let { "[$it]" }
            if (label != null) {
                val at = IntArray(2).also(view::getLocationInWindow)
                items.add(Triple(at[1], at[0], label.replace('\n', ' ')))
            } else if (view is ViewGroup) {
                for (index in 0 until view.childCount) visit(view.getChildAt(index))
            }
        }
        visit(root)
        return items.groupBy { it.first }.toSortedMap().values.map { row -> row.sortedBy { it.second }.joinToString(" | ") { it.third } }
    }

    private fun png(file: File) {
        val root = roots().firstOrNull() ?: error("nothing shown")
        if (root === ime?.input) ime?.layout()
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.path} ${bitmap.width}x${bitmap.height}")
    }

    /** Calls a module method as the React Native host would and prints how it answered. */
    private fun rn(target: String, json: String) {
        val module = modules[target.substringBefore('.')] ?: error("no module ${target.substringBefore('.')}")
        val method = module.javaClass.methods.firstOrNull {
            it.name == target.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: error("no method $target")
        val given = JSONArray(json)
        var answered = false
        val seen = react.jsCalls.size
        var next = 0
        val args = method.parameterTypes.map { type ->
            when (type) {
                Promise::class.java -> object : Promise {
                    override fun resolve(value: Any?) { println("resolved: ${js(value)}"); answered = true }
                    override fun reject(code: String?, message: String?) { println("rejected: $code $message"); answered = true }
                    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
                    override fun reject(throwable: Throwable) = reject(null, throwable.message)
                }
                Callback::class.java -> Callback { values -> println("called back: ${js(values.toList())}"); answered = true }
                else -> given.opt(next++).let { value ->
                    when (type) {
                        ReadableMap::class.java -> (value as? JSONObject)?.let { Arguments.makeNativeMap(plain(it) as Map<String, Any?>) }
                        Int::class.javaPrimitiveType -> (value as Number).toInt()
                        Double::class.javaPrimitiveType -> (value as Number).toDouble()
                        Boolean::class.javaPrimitiveType -> value as Boolean
                        else -> value.takeIf { it != JSONObject.NULL }
                    }
                }
            }
        }
        val returned = method.invoke(module, *args.toTypedArray())
        if (method.returnType != Void.TYPE || args.none { it is Promise || it is Callback }) {
            println("returned: ${js(returned)}")
            answered = true
        }
        val until = System.currentTimeMillis() + 10_000
        while (!answered && System.currentTimeMillis() < until) settle()
        settle()
        react.jsCalls.drop(seen).forEach { println("emitted: ${js(it.toList())}") }
        if (!answered) println("no answer yet")
        activityStarted()
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun js(value: Any?): String = when (value) {
        is WritableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
        is com.facebook.react.bridge.ReadableArray -> JSONArray(value.toArrayList()).toString()
        is List<*> -> value.joinToString(", ", "[", "]") { js(it) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    companion object {
        /** bash start [commands file]: see the README. */
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("start.input", it) }
            exitProcess(if (JUnitCore().run(StartDriver::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
