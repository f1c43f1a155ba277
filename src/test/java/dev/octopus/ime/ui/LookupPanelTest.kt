/*
 * Renders LookupPanel in a Robolectric activity and drives it by clicking views found by their
 * text or content description, recording the listener's detail requests. The tests check three
 * things: a tap on a result name asks for that product's details, a view kept from an earlier
 * render ignores taps after a re-render, and a product with ten photos accepts no more than nine
 * selections.
 */
package dev.octopus.ime.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LookupPanelTest {
    /**
     * Only onDetails records anything, so calls stays empty unless a details tap got through.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : LookupPanel.Listener {
        override fun onClose() {}
        override fun onConfirmIdentity() {}
        override fun onClearQuery() {}
        override fun onEditQuery() {}
        override fun onSearch() {}
        override fun onLoadMore() {}
        override fun onDetails(id: String) { calls += "details $id" }
        override fun onBackToResults() {}
        override fun onInsert(attempt: LookupPanel.InsertionAttempt) {}
        override fun onShare(attempt: LookupPanel.ShareAttempt) {}
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val panel = LookupPanel(activity, listener, LookupImageLoader.None).also(activity::setContentView)
    /**
     * Every state built here carries this same token, so two renders of the same products differ
     * in nothing the test sets.
     */
    private val token = Any()

    private fun product(id: String, name: String, images: Int = 0) = LookupPanel.Product(id, "C$id", name, "99", "5", true,
        emptyList(), emptyList(), List(images) { LookupPanel.Image(null, "https://img.example.com/$id/$it.jpg", null) }, true)
    private fun state(products: List<LookupPanel.Product>, selected: String? = null) =
        LookupPanel.State(token, "账套", "衬衫", products, false, false, null, true, selected, false, "衬衫", products.size.toLong())
    /**
     * Depth-first list of the view and all its descendants, with the view itself first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
    /**
     * first throws when nothing matches, so a bare find call also asserts that the label is on
     * screen.
     */
    private fun find(label: String) = panel.all().first { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }

    @Test
    fun resultsShowProductNamesAndATapOpensDetails() {
        panel.render(state(listOf(product("11", "圆领T恤"), product("12", "直筒牛仔裤"))), { true })
        find("直筒牛仔裤").performClick()
        assertEquals(listOf("details 12"), calls)
    }

    @Test
    fun aTapOnAStaleRenderDoesNothing() {
        val products = listOf(product("11", "圆领T恤"))
        panel.render(state(products), { true })
        val stale = find("圆领T恤")
        panel.render(state(products), { true })
        stale.performClick()
        assertTrue(calls.isEmpty())
    }

    @Test
    fun aTenthPhotoIsRefused() {
        panel.render(state(listOf(product("11", "圆领T恤", images = 10)), selected = "11"), { true })
        (1..10).forEach { find("选择图片 $it").performClick() }
        // After ten taps the counter must read 9/9, so the tenth tap added nothing, and the next
        // find shows that the tenth photo's button is still there.
        find("款式图片 · 已选 9/9")
        find("选择图片 10")
    }
}
