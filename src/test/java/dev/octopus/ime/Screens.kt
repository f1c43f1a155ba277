package dev.octopus.ime

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, while background threads finish their work. */
fun settle(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

fun Activity.shows(text: String) = window.decorView.textViews().any { it.text.toString() == text }

/** Taps the index-th view showing this label, as a user would. */
fun Activity.tap(label: String, index: Int = 0) {
    window.decorView.textViews().filter { it.text.toString() == label }[index].performClick()
}
