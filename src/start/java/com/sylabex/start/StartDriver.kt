package com.sylabex.start

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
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
import com.sylabex.installWechat
import com.sylabex.stubserver.BusinessServer
import java.io.File
import java.time.Duration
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
    private var onKeyboard = false

    @Test
    fun run() {
        // What a device holds besides this app: its key store, WeChat and the serial-number provider
        // of its other app.
        AndroidKeyStoreStandIn.install()
        installWechat(app)
        val sn = Uri.parse("content://com.eccustomermanage.snprovider/sn")
        Robolectric.setupContentProvider(SnProvider::class.java, sn.authority)
        app.contentResolver.insert(sn, ContentValues().apply { put("sn", "WP0001") })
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
                ime = ImeHarness(rest.ifEmpty { "text" })
                activities.add(ime!!.activity)
                onKeyboard = true
            }
            "type" -> keyboard().type(rest)
            "tap" -> tap(rest)
            "hold" -> hold(rest.substringBeforeLast(' '), rest.substringAfterLast(' ').toLong())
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

    private fun settle() {
        ime?.settle(1000) ?: repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    /** The views on the screen, topmost first: an open dialog, the keyboard when in use, the activity. */
    private fun roots(): List<View> = listOfNotNull(
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== ime?.service?.window }?.window?.decorView,
        ime?.input?.takeIf { onKeyboard },
        activities.lastOrNull()?.window?.decorView,
    )

    private fun find(label: String): View? = roots().firstNotNullOfOrNull { ImeHarness.find(label, it) }

    private fun tap(label: String) {
        ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }?.let { popup ->
            (0 until popup.menu.size()).map { popup.menu.getItem(it) }.firstOrNull { it.title.toString() == label }?.let {
                shadowOf(popup).onMenuItemClickListener.onMenuItemClick(it)
                popup.dismiss()
                return settle()
            }
        }
        val view = find(label) ?: error("nothing shows \"$label\"")
        if (ime?.editor === view) onKeyboard = true
        check(view.isEnabled) { "\"$label\" is disabled" }
        view.performClick()
        settle()
        activityStarted()
    }

    private fun hold(label: String, millis: Long) {
        val view = find(label) ?: error("nothing shows \"$label\"")
        val start = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Follows an activity that the last tap started, as the system would bring it up. */
    private fun activityStarted() {
        val intent = shadowOf(app).nextStartedActivity ?: return
        val target = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: return
        if (!Activity::class.java.isAssignableFrom(target)) return println("started: $intent")
        @Suppress("UNCHECKED_CAST")
        activities.add(Robolectric.buildActivity(target as Class<Activity>, intent).setup().get())
        onKeyboard = false
        react.onHostResume(activities.last())
        settle()
    }

    private fun open(name: String) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(name) as Class<Activity>
        activities.add(Robolectric.buildActivity(type).setup().get())
        react.onHostResume(activities.last())
        onKeyboard = false
        settle()
    }

    private fun back() {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== ime?.service?.window }?.let {
            it.onBackPressed()
            return settle()
        }
        val harness = ime
        if (onKeyboard && harness != null) {
            val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
            if (!harness.service.onKeyDown(KeyEvent.KEYCODE_BACK, down)) onKeyboard = false
            harness.service.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
            return settle()
        }
        val top = activities.lastOrNull() ?: return
        top.onBackPressed()
        settle()
        if (top.isFinishing) {
            activities.remove(top)
            if (top === harness?.activity) ime = null
            onKeyboard = ime != null && activities.lastOrNull() === ime?.activity
        }
    }

    private fun screen() {
        val harness = ime
        if (onKeyboard && harness != null) {
            harness.layout()
            println("editor: \"${harness.text}\" selection ${harness.editor.selectionStart}..${harness.editor.selectionEnd}")
            rows(harness.input).forEach { println("  $it") }
        } else {
            val root = roots().firstOrNull() ?: return println("(nothing shown)")
            println("screen: ${activities.lastOrNull()?.javaClass?.simpleName}")
            rows(root).forEach { println("  $it") }
        }
    }

    /** The shown texts grouped in rows by their top edge, left to right. */
    private fun rows(root: View): List<String> {
        val items = ArrayList<Triple<Int, Int, String>>()
        fun visit(view: View) {
            if (view.visibility != View.VISIBLE) return
            val label = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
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
