/*
 * Builds and rebuilds the keyboard-hosted product lookup panel: a fixed header, a scrolling body
 * and a footer, all cleared and refilled from an immutable State on every render. Without a
 * selected product it shows the search bar and a paged grid of results (buttons or a sideways
 * swipe turn pages; paging past the loaded ones asks for more). With one selected it shows the
 * product, its photos (up to nine picked for sharing, one zoomed), the stock of one stock point as
 * a colour × size matrix, and the insert and share bars. Every render bumps epoch; handlers built
 * by an older render, and redraws of an older State, do nothing. Page, photo selection and scroll
 * survive re-renders of the same result and of a result continuing it (load more).
 */
package dev.octopus.ime.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import dev.octopus.ime.extension.api.ImageSource

/**
 * A vertical layout whose three children stay fixed while render empties and refills them; what
 * survives between renders lives in the fields below, and each field is reset either by forget (a
 * new result) or by a viewport change (another product or editing mode).
 */
class LookupPanel(
    context: Context,
    val listener: Listener,
    private val loader: LookupImageLoader,
) : LinearLayout(context) {
    /** All user intent leaves through here; the caller updates State and renders again. */
    interface Listener {
        /**
         * Reached from the keyboard button, and only when the local check of the current render
         * passes.
         */
        fun onClose()
        /**
         * Offered only in the failure view of an Error whose clearsQuery is true.
         */
        fun onConfirmIdentity()
        fun onClearQuery()
        fun onEditQuery()
        fun onSearch()
        /**
         * Called by renderMoveTo when the target page starts at or past the last loaded product;
         * the page is already moved and drawn with placeholders.
         */
        fun onLoadMore()
        /**
         * Sent with the product id from a result card, unless the State shown was loading.
         */
        fun onDetails(id: String)
        fun onBackToResults()
        /**
         * pendingInsert already holds this attempt and the bar shows busy; the caller should hand
         * the same attempt to acknowledgeInsertion once it knows the outcome.
         */
        fun onInsert(attempt: InsertionAttempt)
        /**
         * The attempt carries the result token and the picked keys in pick order, which may span
         * several products of the result.
         */
        fun onShare(attempt: ShareAttempt)
    }

    /** resultToken names the result shown; a new token starts the page and selection over. */
    data class State(
        val resultToken: Any,
        val accountLabel: String,
        val draftQuery: String,
        val products: List<Product>,
        val loading: Boolean,
        val canLoadMore: Boolean,
        val error: Error?,
        val searched: Boolean,
        val selectedId: String?,
        val editingDraft: Boolean,
        val draftDisplay: String,
        val total: Long,
    ) {
        /**
         * render itself reads editingDraft.
         */
        val editingQuery get() = editingDraft
    }

    /** price, total and quantities are decimal text; total is null unless stock coverage is complete. */
    data class Product(
        val id: String,
        val code: String,
        val name: String,
        val price: String?,
        val total: String?,
        val complete: Boolean,
        val variants: List<Variant>,
        val inventoryPoints: List<InventoryPoint>,
        val images: List<Image>,
        val imagesComplete: Boolean,
        val details: List<Pair<String, String>> = emptyList(),
    )

    /**
     * Matrix cells are matched by equality on color and size, so a null colour or size matches
     * another null, and only the first of two variants sharing both is shown.
     */
    data class Variant(val color: String?, val size: String?, val quantity: String?, val usable: Boolean)

    /** type 1 is a shop, 10 a warehouse. */
    data class InventoryPoint(val name: String?, val type: Int, val total: String?, val variants: List<Variant>)

    /**
     * Being an ImageSource, it can go wherever one is expected, such as LookupImageShare.prepare.
     */
    data class Image(override val docId: String?, override val thumbnailUrl: String?, override val originUrl: String?) : ImageSource

    /**
     * clearsQuery picks the login-confirmation failure view over the retry view.
     */
    enum class Error(val message: String, val clearsQuery: Boolean = false, val revokesResults: Boolean = false) {
        INVALID_RESPONSE("返回的商品数据未通过校验，未显示结果。"),
        QUERY_TOO_BROAD("匹配的商品太多，请输入更完整的款号或款名。"),
        ACCESS_DENIED("当前登录身份没有查看商品的权限。", true, true),
        IDENTITY_UNAVAILABLE("暂时无法确认八爪鱼登录身份。", true, true),
        SCOPE_CHANGED("登录账套已变化，请重新查询。", revokesResults = true),
        LOGIN_REQUIRED("请先在八爪鱼中登录。", true, true),
        RESULTS_CHANGED("商品数据已变化，请重新查询。", revokesResults = true),
        UNAVAILABLE("网络连接不稳定，未能获取商品。搜索词已保留。"),
        IMAGE_DIRECT_UNSUPPORTED("当前输入框不能直接发送图片，可改用复制或分享。"),
        IMAGE_UNCONFIRMED("未确认图片是否已发送，请检查聊天框。"),
        IMAGE_UNAVAILABLE("图片暂时无法获取，请稍后重试。"),
    }

    /**
     * One button each in the share bar; DIRECT is drawn as the primary one.
     */
    enum class Delivery { DIRECT, COPY, PASTE, SHARE }

    /**
     * A data class, so acknowledgeInsertion matches by value: same result token and same product
     * id.
     */
    data class InsertionAttempt(val listIdentity: Any, val productId: String)

    /**
     * selected is the pick list as it stood when the share bar was drawn.
     */
    data class ShareAttempt(val listIdentity: Any, val selected: List<LookupPhotoSelection.Key>, val delivery: Delivery)

    /**
     * Every view below is built through this helper.
     */
    private val ui = CommerceUi(context)
    /**
     * Holds the top bar, and in grid mode also the account and count line.
     */
    private val header = ui.column()
    /**
     * Refilled on every render and scrolled by scroll.
     */
    private val body = ui.column()
    /**
     * Holds the insert and share bars in detail mode and stays empty in grid mode.
     */
    private val footer = ui.column()
    /**
     * fillViewport lets body stretch to the visible height, which the MATCH_PARENT views added
     * through full() rely on.
     */
    private val scroll = LookupPanelScroller(context, this).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(body)
    }
    /**
     * Shared by every thumbnail of a result and emptied by forget.
     */
    private val thumbnails = LookupThumbnailCache()
    /**
     * Each render and invalidateSession add one; handlers keep the value of their render and act
     * only while it still matches.
     */
    internal var epoch = 0L
        private set
    /**
     * Zero-based; clamped in render, set by renderMoveTo and reset to 0 by forget.
     */
    internal var gridPage = 0
    /** The swipe action of the grid shown, null outside the grid. */
    internal var horizontalPage: ((Boolean) -> Unit)? = null
    /**
     * Keys keep pick order; retained across renders of one result and cleared by forget.
     */
    internal val photos = LookupPhotoSelection()
    /**
     * Index into the stock options, where 0 is the whole style and i is inventoryPoints[i - 1].
     */
    internal var stockPoint = 0
    /**
     * Whether the list of stock points is expanded below the stock row.
     */
    internal var stockPicker = false
    /**
     * Ignored by render unless it names the shown product and an index that still exists.
     */
    internal var zoom: LookupPhotoSelection.Key? = null
    /**
     * The resultToken of the last render, compared by identity, never by equals.
     */
    private var token: Any? = null
    /**
     * renderRedraw only redraws when handed this very instance.
     */
    private var shown: State? = null
    /**
     * While set, the insert bar reads busy and onInsertClick refuses further taps.
     */
    private var pendingInsert: InsertionAttempt? = null
    /**
     * Holds "productId:editingDraft", for example "null:false" for the grid and "p7:false" for
     * product p7; forget sets it empty so the next render always counts as a change.
     */
    private var viewport = ""
    /**
     * Offset restored after the rebuild; 0 whenever the viewport changes.
     */
    private var scrollPosition = 0

    /**
     * The scroll view gets zero height and weight 1, so it takes exactly the space the header and
     * footer leave.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(ui.bg)
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
        addView(footer, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Converts density-independent pixels through CommerceUi.
     */
    internal fun dp(value: Int) = ui.dp(value)

    /** Disables every handler of the last render and forgets the result, page and selection. */
    fun invalidateSession() {
        // Handlers and the pending scroll restore of the last render now fail their epoch check.
        epoch++
        forget()
        // With no token, the next render cannot count as the same or a continued result, since
        // resultToken is never null.
        token = null
        // Makes any redraw still held by an older handler a no-op.
        shown = null
        // Only a grid render sets it again.
        horizontalPage = null
        scroll.retireGesture()
        header.removeAllViews()
        body.removeAllViews()
        footer.removeAllViews()
    }

    /** The insert bar takes taps again once the caller has the outcome of this attempt. */
    fun acknowledgeInsertion(attempt: InsertionAttempt) {
        // An attempt from an older result never clears a newer one.
        if (pendingInsert == attempt) pendingInsert = null
    }

    /**
     * Only state tied to one result is dropped here; stock point, picker and scroll reset through
     * the viewport check in render.
     */
    private fun forget() {
        gridPage = 0
        photos.clear()
        zoom = null
        pendingInsert = null
        thumbnails.clear()
        viewport = ""
    }

    /**
     * current is the caller's own session test, passed into every handler check; continuingFrom is
     * the token of the result the new State extends.
     */
    fun render(state: State, current: () -> Boolean, frameLoader: LookupImageLoader = loader, continuingFrom: Any? = null) {
        // Handlers built below capture this number as their render version.
        val version = ++epoch
        // Page, picks, zoom, pending insert and thumbnails survive when the token is the same
        // object, or when continuingFrom is the previous token; for example, load more renders a
        // State with token B, continuingFrom A, after A.
        if (state.resultToken !== token && (continuingFrom == null || continuingFrom !== token)) forget()
        token = state.resultToken
        shown = state
        // Picked photos stay picked only while their product still lists them as usable.
        photos.retain(state.products.flatMap(::usable).toSet())
        // Null when nothing is selected or the selected id is missing from products, which draws
        // the grid.
        val product = state.products.firstOrNull { it.id == state.selectedId }
        val nextViewport = "${product?.id}:${state.editingDraft}"
        // A new product or a switch into or out of editing starts at the top with the stock point
        // and zoom reset; the same viewport keeps the current offset.
        if (nextViewport != viewport) {
            viewport = nextViewport
            scrollPosition = 0
            stockPoint = 0
            stockPicker = false
            zoom = null
        } else scrollPosition = scroll.scrollY
        // Cleared before rebuilding so a swipe can never drive a grid that is no longer shown.
        horizontalPage = null
        scroll.retireGesture()
        header.removeAllViews()
        body.removeAllViews()
        footer.removeAllViews()
        // Grid padding; detail mode overrides it below.
        body.setPadding(dp(8), 0, dp(8), dp(8))

        // Two checks of the same render, differing only in their flag: session guards search,
        // edit, clear, retry and back, local guards closing and stock stepping.
        val session = LookupPanelActionCheck(this, version, true, current)
        val local = LookupPanelActionCheck(this, version, false, current)
        // Guards photo picking, zoom stepping and select-all.
        val photoCheck = LookupPanelPhotoCheck(this, version, current)
        // Re-renders this same State, so it does nothing once a newer State has been shown.
        val redraw = { renderRedraw(this, state, current, frameLoader) }
        fun action(title: String, kind: CommerceUi.Kind, allowed: () -> Boolean, enabled: Boolean = true, run: () -> Unit) =
            ui.button(title, kind, enabled, 14f, allowed, run)
        // Adds to body full width, with a 6 dp gap below unless told otherwise.
        fun add(view: View, space: Int = 6) = body.addView(view, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(space) })
        // Fills the whole body height for empty, hint and failure views.
        fun full(view: View) = body.addView(view, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Binds a text's tap to this render's version.
        fun tap(view: TextView, run: () -> Unit) = view.apply { setOnClickListener(LookupPanelTapListener(view, this@LookupPanel, version, run)) }
        // Each thumbnail checks photoCheck before it uses a loaded frame.
        fun thumbnail(image: Image?, scale: ImageView.ScaleType) = LookupThumbnail(context, image, thumbnails, frameLoader, scale, current = photoCheck)
        // Identity errors offer to confirm login; every other error offers a retry that searches
        // again.
        fun failure(error: Error) = if (error.clearsQuery) ui.state("未确认八爪鱼登录身份", error.message,
            action("打开八爪鱼确认登录", CommerceUi.Kind.PRIMARY, session, run = listener::onConfirmIdentity).apply { setPadding(dp(24), 0, dp(24), 0) })
            else ui.state("查询失败", error.message, action("重试", CommerceUi.Kind.PRIMARY, session, run = listener::onSearch).apply { setPadding(dp(28), 0, dp(28), 0) })
        fun hint(text: String) = full(ui.text(text, 13f, ui.ink2, maxLines = 2).apply { gravity = Gravity.CENTER; setPadding(dp(16), 0, dp(16), 0) })

        val bar = ui.row().apply { setPadding(dp(8), 0, dp(4), 0) }
        if (product == null) {
            // Emptiness is judged on draftDisplay, not on draftQuery.
            val hasQuery = state.draftDisplay.isNotEmpty()
            val field = FrameLayout(context)
            // The whole field is one tap target that starts query editing; it holds no text input
            // of its own.
            field.addView(tap(ui.text(if (hasQuery) state.draftDisplay else "款号或款名", if (hasQuery) 16f else 14f,
                if (hasQuery) ui.ink else ui.ink2, mono = hasQuery).apply {
                setPadding(dp(10), 0, dp(40), 0)
                compoundDrawablePadding = dp(6)
                setCompoundDrawables(ui.icon(KeyboardIcon.Kind.SEARCH, ui.ink2, 17), null, null, null)
                // The border turns to the accent colour while the query is being edited.
                background = ui.rounded(ui.card, stroke = 2, strokeColor = if (state.editingDraft) ui.accent else ui.line)
                contentDescription = "商品查询"
            }, listener::onEditQuery), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The 44 dp clear button sits over the 40 dp right padding of the field, so it never
            // covers the query text.
            if (hasQuery) field.addView(action("", CommerceUi.Kind.PLAIN, session, run = listener::onClearQuery).apply {
                contentDescription = "清空"
                setPadding(dp(13), 0, 0, 0)
                setCompoundDrawables(ui.icon(KeyboardIcon.Kind.CLOSE, ui.ink2, 18), null, null, null)
            }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END))
            bar.addView(field, LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(6) })
            // LookupPanelSearchAction receives the State and whether a query exists.
            bar.addView(action("搜索", CommerceUi.Kind.PRIMARY, session, run = LookupPanelSearchAction(state, hasQuery, this)).apply { setPadding(0, 0, 0, 0) }, LayoutParams(dp(60), dp(44)))
        } else {
            // In detail mode the header swaps the search field for a back button and the product
            // name and code.
            bar.addView(ui.back("结果", session, listener::onBackToResults), LayoutParams(WRAP_CONTENT, dp(44)).apply { rightMargin = dp(6) })
            bar.addView(ui.column().apply {
                addView(ui.text(product.name.ifEmpty { "未命名商品" }, 16f, bold = true), LayoutParams(MATCH_PARENT, dp(21)))
                addView(ui.text(product.code.ifEmpty { "款号未返回" }, 12f, ui.ink2, mono = true), LayoutParams(MATCH_PARENT, dp(16)))
            }, LayoutParams(0, WRAP_CONTENT, 1f))
        }
        // Shown in both modes.
        bar.addView(ui.keyboard { if (local()) listener.onClose() }, LayoutParams(dp(48), dp(44)).apply { leftMargin = dp(6) })
        header.addView(bar, LayoutParams(MATCH_PARENT, dp(56)))

        if (product == null) {
            header.addView(ui.row().apply {
                setPadding(dp(12), 0, dp(12), 0)
                addView(ui.text(state.accountLabel, 12f, ui.ink2), LayoutParams(0, dp(26), 1f))
                // While loading outside editing the running query is named; the count appears only
                // after a search that ended with products and no error.
                val count = if (state.loading && !state.editingDraft) "正在查询「${state.draftQuery}」"
                    else if (state.searched && state.error == null && state.products.isNotEmpty()) "共 ${state.total} 款" else null
                count?.let { addView(ui.text(it, 12f, ui.ink2), LayoutParams(WRAP_CONTENT, dp(26))) }
            }, LayoutParams(MATCH_PARENT, dp(26)))
            // Ceiling division: 13 products with PAGE 6 give 3 pages, and 0 give 0.
            val pages = (state.products.size + PAGE - 1) / PAGE
            // Branches are tried in order, so an error with nothing loaded wins over the hint.
            when {
                state.error != null && !state.loading && state.products.isEmpty() -> full(failure(state.error))
                // The && binds first: editing with no products, or not searched and not loading.
                state.editingDraft && state.products.isEmpty() || !state.searched && !state.loading -> hint("查询内容只用于查商品，不会写入聊天输入框")
                !state.loading && state.products.isEmpty() -> full(ui.state("没有找到「${state.draftQuery}」", "当前账套内没有匹配的商品。可核对款号或款名。",
                    action("修改搜索词", CommerceUi.Kind.OUTLINE, session, run = listener::onEditQuery).apply { setPadding(dp(20), 0, dp(20), 0) }))
                else -> {
                    // An error that leaves products in place shows above the grid instead of
                    // replacing it.
                    state.error?.let { add(ui.text(it.message, 13f, ui.red, maxLines = 2).apply { setPadding(dp(4), 0, dp(4), 0) }) }
                    // One page past the loaded ones may show while more are loading.
                    gridPage = gridPage.coerceIn(0, maxOf(0, if (state.loading && state.canLoadMore) pages else pages - 1))
                    // Empty only on the extra page allowed while loading, which then draws
                    // placeholders.
                    val slice = state.products.drop(gridPage * PAGE).take(PAGE)
                    // A result card; its click goes through LookupPanelCardClickListener with this
                    // render's version.
                    fun card(item: Product) = ui.column().apply {
                        background = ui.rounded(ui.card)
                        setPadding(dp(6), dp(6), dp(6), dp(6))
                        addView(FrameLayout(context).apply {
                            background = ui.rounded(ui.placeholder, radius = 8)
                            clipToOutline = true
                            addView(thumbnail(item.images.firstOrNull(), ImageView.ScaleType.CENTER_CROP), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        }, LayoutParams(MATCH_PARENT, dp(84)))
                        addView(ui.text(item.name.ifEmpty { "未命名商品" }, 13f, bold = true), LayoutParams(MATCH_PARENT, dp(22)))
                        addView(ui.text(item.code, 11.5f, ui.ink2, mono = true), LayoutParams(MATCH_PARENT, dp(16)))
                        addView(ui.text("¥${item.price ?: "—"} · 库存 ${LookupInventoryPresentation.quantity(item.total)}", 11.5f, ui.ink2), LayoutParams(MATCH_PARENT, dp(16)))
                        contentDescription = item.name
                        isClickable = true
                        setOnClickListener(LookupPanelCardClickListener(this, state, this@LookupPanel, item, version, scroll::retireGesture))
                    }
                    // A page still loading shows placeholder cards.
                    slice.ifEmpty { List(PAGE) { null } }.chunked(COLUMNS).forEach { row ->
                        add(ui.row(Gravity.TOP).apply {
                            (0 until COLUMNS).forEach { column ->
                                val item = row.getOrNull(column)
                                // A short last row is padded with 1 px spacers so the cards keep
                                // one third of the width; the loading page uses 150 dp grey
                                // blocks.
                                val cell = item?.let(::card) ?: View(context).apply { if (slice.isEmpty()) background = ui.rounded(ui.placeholder) }
                                addView(cell, LayoutParams(0, if (item != null) WRAP_CONTENT else if (slice.isEmpty()) dp(150) else 1, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
                            }
                        })
                    }
                    // No paging row without products, for example during a first load.
                    if (state.products.isNotEmpty()) {
                        // The larger of the server's page count and the loaded one: a total of 20
                        // gives 4, but 25 loaded products give 5.
                        val totalPages = maxOf((state.total + PAGE - 1) / PAGE, pages.toLong())
                        val paging = LookupPanelPagingCheck(state, this, version, current)
                        fun nav(forward: Boolean) = LookupPanelPageNav(this, forward, totalPages, state.products, state, pages, current, frameLoader)
                        // The swipe action for this grid, cleared again by the next render.
                        horizontalPage = LookupPanelPageMove(state, this, version, current, totalPages, state.products, pages, frameLoader)
                        add(ui.row().apply {
                            addView(action("上一页", CommerceUi.Kind.OUTLINE, paging, gridPage > 0, nav(false)), LayoutParams(0, dp(36), 1f))
                            addView(ui.text("${gridPage + 1} / $totalPages", 13f, ui.ink2).apply { gravity = Gravity.CENTER }, LayoutParams(dp(72), dp(36)))
                            // On the last loaded page with more available, the next button loads
                            // more instead; with pages 2 and gridPage 1 that happens whenever
                            // canLoadMore is true.
                            val more = gridPage + 1 >= pages && state.canLoadMore
                            addView(action(if (more) "加载更多" else "下一页", CommerceUi.Kind.OUTLINE, paging, gridPage + 1 < pages || more, nav(true)), LayoutParams(0, dp(36), 1f))
                        })
                    }
                }
            }
        } else {
            // Detail mode is padded on all four sides.
            body.setPadding(dp(8), dp(8), dp(8), dp(8))
            state.error?.let { add(ui.text(it.message, 13f, ui.red, maxLines = 2).apply { setPadding(dp(4), 0, dp(4), 0) }) }
            add(ui.column().apply {
                background = ui.rounded(ui.card)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addView(ui.text(product.price?.let { "¥$it" } ?: "价格未返回", 18f, ui.red, bold = true), LayoutParams(MATCH_PARENT, dp(26)))
                // The incomplete note follows the complete flag, while the total comes from
                // product.total.
                addView(ui.text("合计库存 ${LookupInventoryPresentation.quantity(product.total)}" +
                    if (product.complete) "" else " · 库存未完整返回", 13f, ui.ink2), LayoutParams(MATCH_PARENT, dp(20)))
                product.details.forEach { (label, value) -> addView(ui.text("$label：$value", 13f, ui.ink2, maxLines = 2), LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
            })

            // Only these keys get a pick mark or count toward select-all.
            val usable = usable(product)
            // A zoom on another product or a vanished index is dropped, and the photo strip shows
            // instead.
            val zoomed = zoom?.takeIf { it.productId == product.id && it.imageIndex in product.images.indices }
            add(ui.row().apply {
                // The count covers picks from every product of the result, not just this one.
                addView(ui.text("款式图片 · 已选 ${photos.items.size}/9" + if (product.imagesComplete) "" else " · 图集未完整返回", 13f, ui.ink2), LayoutParams(0, dp(32), 1f))
                // Reads as unselect-all when every usable photo of this product is already picked.
                if (usable.isNotEmpty()) addView(action(if (usable.all { it in photos.items }) "取消全选" else "全选", CommerceUi.Kind.LINK, photoCheck,
                    run = LookupPanelSelectAll(usable, this@LookupPanel, state, current, frameLoader)), LayoutParams(WRAP_CONTENT, dp(32)))
            }, 0)
            if (product.images.isEmpty()) add(ui.text("暂无图片", 13f, ui.ink2).apply { gravity = Gravity.CENTER; minHeight = dp(48) })
            else if (zoomed != null) {
                // Safe to index, since zoomed was checked against product.images.indices.
                val image = product.images[zoomed.imageIndex]
                val frame = LookupPanelPhotoFrame(context).apply {
                    // The full picture comes first here; the thumbnail stands in for it.
                    addView(thumbnail(Image(image.docId, image.originUrl, image.thumbnailUrl), ImageView.ScaleType.FIT_CENTER), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    contentDescription = "图片 ${zoomed.imageIndex + 1}/${product.images.size}"
                }
                // Tapping the zoomed picture picks or drops it, but only for a usable photo.
                if (zoomed in usable) frame.setOnClickListener(LookupPanelPhotoClickListener(frame, state, zoomed.imageIndex, true, this, zoomed, version, redraw, frameLoader))
                // Width follows the image, height is fixed at 220 dp.
                body.addView(frame, LayoutParams(WRAP_CONTENT, dp(220)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(4) })
                add(ui.row().apply {
                    // With a single photo both step buttons stay disabled.
                    val many = product.images.size > 1
                    addView(action("上一张", CommerceUi.Kind.OUTLINE, photoCheck, many, LookupPanelZoomStep(this@LookupPanel, zoomed, false, product, state, current, frameLoader)), LayoutParams(0, dp(36), 1f))
                    // A picked photo shows its place in the pick order instead of its position.
                    val order = photos.items.indexOf(zoomed)
                    addView(ui.text(if (order >= 0) "已选第 ${order + 1} 张" else "${zoomed.imageIndex + 1}/${product.images.size}", 13f, ui.ink2).apply { gravity = Gravity.CENTER }, LayoutParams(dp(84), dp(36)))
                    addView(action("下一张", CommerceUi.Kind.OUTLINE, photoCheck, many, LookupPanelZoomStep(this@LookupPanel, zoomed, true, product, state, current, frameLoader)), LayoutParams(0, dp(36), 1f))
                    // Dropping the zoom and redrawing returns to the strip.
                    addView(action("收起", CommerceUi.Kind.LINK, photoCheck) { zoom = null; redraw() }, LayoutParams(WRAP_CONTENT, dp(36)))
                })
            } else add(HorizontalScrollView(context).apply {
                // A sideways strip of 72 × 96 dp tiles, one per photo.
                isHorizontalScrollBarEnabled = false
                addView(ui.row().apply {
                    product.images.forEachIndexed { index, image ->
                        val key = LookupPhotoSelection.Key(product.id, index)
                        // Every photo, usable or not, can be tapped to open zoomed.
                        val tile = FrameLayout(context).apply {
                            background = ui.rounded(ui.placeholder, radius = 8)
                            clipToOutline = true
                            contentDescription = "图片 ${index + 1}"
                            addView(thumbnail(image, ImageView.ScaleType.CENTER_CROP), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                        }
                        // pickControl false means this tap opens the zoom instead of picking.
                        tile.setOnClickListener(LookupPanelPhotoClickListener(tile, state, index, false, this@LookupPanel, key, version, redraw, frameLoader))
                        // The corner mark shows the pick order and picks or drops the photo.
                        if (key in usable) {
                            // Position in pick order, or -1 when not picked, which leaves the mark
                            // empty.
                            val order = photos.items.indexOf(key)
                            tile.addView(ui.text(if (order >= 0) "${order + 1}" else "", 12f, ui.onAccent, bold = true).apply {
                                gravity = Gravity.CENTER
                                background = GradientDrawable().apply {
                                    shape = GradientDrawable.OVAL
                                    // Unpicked marks get a translucent dark fill.
                                    setColor(if (order >= 0) ui.accent else 0x55000000)
                                    setStroke(dp(2), 0xFFFFFFFF.toInt())
                                }
                                contentDescription = if (order >= 0) "取消选择图片 ${index + 1}" else "选择图片 ${index + 1}"
                                // The mark's own listener passes pickControl true, so it picks or
                                // drops without zooming.
                                setOnClickListener(LookupPanelPhotoClickListener(tile, state, index, true, this@LookupPanel, key, version, redraw, frameLoader))
                            }, FrameLayout.LayoutParams(dp(24), dp(24), Gravity.TOP or Gravity.END).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
                        }
                        // Tiles are spaced 6 dp apart.
                        addView(tile, LayoutParams(dp(72), dp(96)).apply { rightMargin = dp(6) })
                    }
                })
            })

            // Option 0 is the style's own stock over every visible point, then one per point.
            val options = listOf(Triple("全部库存点", product.total, product.variants)) + product.inventoryPoints.map {
                // Type 10 is labelled a warehouse; every other type is labelled a shop.
                Triple("${it.name ?: "未命名库存点"} · ${if (it.type == 10) "仓库" else "门店"}", it.total, it.variants)
            }
            // Kept within range when the same product returns with fewer stock points.
            stockPoint = stockPoint.coerceIn(0, options.lastIndex)
            val (pointName, pointTotal, variants) = options[stockPoint]
            add(ui.row().apply {
                addView(ui.text("供货库存", 14f, bold = true), LayoutParams(WRAP_CONTENT, dp(36)))
                // Toggles the picker list and redraws.
                addView(tap(ui.text("$pointName · ${LookupInventoryPresentation.quantity(pointTotal)} ${if (stockPicker) "▴" else "▾"}", 13f, ui.greenInk).apply {
                    gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    contentDescription = "切换库存点"
                    // Disabled when only the whole-style option exists.
                    isEnabled = options.size > 1
                }) { stockPicker = !stockPicker; redraw() }, LayoutParams(0, dp(36), 1f))
                // Step buttons move one option and redraw through LookupPanelStockSelect.
                addView(action("‹", CommerceUi.Kind.PLAIN, local, stockPoint > 0, LookupPanelStockSelect(this@LookupPanel, stockPoint - 1, redraw)), LayoutParams(dp(36), dp(36)))
                addView(action("›", CommerceUi.Kind.PLAIN, local, stockPoint < options.lastIndex, LookupPanelStockSelect(this@LookupPanel, stockPoint + 1, redraw)), LayoutParams(dp(36), dp(36)))
            }, 0)
            // Lists every option; the current one is bold and green, and choosing one goes through
            // LookupPanelStockPickAndClose.
            if (stockPicker) add(ui.column().apply {
                background = ui.rounded(ui.card)
                options.forEachIndexed { index, (name, total, _) ->
                    addView(tap(ui.text("$name · ${LookupInventoryPresentation.quantity(total)}", 14f, if (index == stockPoint) ui.greenInk else ui.ink, bold = index == stockPoint).apply {
                        setPadding(dp(12), 0, dp(12), 0)
                    }, LookupPanelStockPickAndClose(this@LookupPanel, index, redraw)), LayoutParams(MATCH_PARENT, dp(40)))
                }
            })
            // An empty variant list shows a note instead of an empty matrix.
            if (variants.isEmpty()) add(ui.text("该库存点没有返回颜色尺码明细。", 13f, ui.ink2, maxLines = 2))
            else add(HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                // Sizes become columns in first-seen order; null stays as its own column.
                val sizes = variants.map { it.size }.distinct()
                addView(ui.column().apply {
                    background = ui.rounded(ui.card)
                    // First column 96 dp, the others 52 dp; a body value starting with "-" is
                    // drawn red.
                    fun line(cells: List<String>, heading: Boolean) = addView(ui.row().apply {
                        cells.forEachIndexed { index, value ->
                            addView(ui.text(value, 13f, if (heading || index == 0) ui.ink2 else if (value.startsWith("-")) ui.red else ui.ink,
                                mono = !heading && index > 0).apply { gravity = Gravity.CENTER }, LayoutParams(dp(if (index == 0) 96 else 52), dp(32)))
                        }
                    })
                    // The heading row: a corner label, then one cell per size.
                    line(listOf("颜色 \\ 尺码") + sizes.map { it ?: "未命名尺码" }, true)
                    // One row per distinct colour; a colour and size pair with no variant shows a
                    // dash.
                    variants.map { it.color }.distinct().forEach { color ->
                        line(listOf(color ?: "未命名颜色") + sizes.map { size ->
                            variants.firstOrNull { it.color == color && it.size == size }?.let { LookupInventoryPresentation.quantity(it.quantity) } ?: "—"
                        }, false)
                    }
                })
            })

            // Read from the field, so a redraw right after the tap already shows the busy text.
            val insertBusy = pendingInsert != null
            footer.addView(ui.row().apply {
                background = ui.rounded(ui.greenSoft)
                setPadding(dp(12), 0, dp(12), 0)
                addView(ui.text(if (insertBusy) "正在插入…" else "插入商品信息到输入框", 14f, ui.greenInk, bold = true), LayoutParams(0, WRAP_CONTENT, 1f))
                contentDescription = "插入商品信息"
                isClickable = true
                // Taps go through onInsertClick with this render's version.
                setOnClickListener(LookupPanelInsertClickListener(this, state, this@LookupPanel, product, version, redraw))
            }, LayoutParams(MATCH_PARENT, dp(40)).apply { setMargins(dp(8), dp(6), dp(8), 0) })
            // Snapshot of the picks used by every share button of this render.
            val selected = photos.items
            val sharing = LookupPanelShareCheck(state, this, version, current)
            footer.addView(ui.row().apply {
                setPadding(dp(12), 0, dp(8), 0)
                addView(ui.text("已选 ${selected.size} 张", 12f, ui.ink2), LayoutParams(0, WRAP_CONTENT, 1f))
                // All four buttons are disabled with no picks or while loading.
                listOf("发送" to Delivery.DIRECT, "复制" to Delivery.COPY, "粘贴" to Delivery.PASTE, "分享" to Delivery.SHARE).forEach { (label, delivery) ->
                    addView(action(label, if (delivery == Delivery.DIRECT) CommerceUi.Kind.PRIMARY else CommerceUi.Kind.OUTLINE, sharing,
                        selected.isNotEmpty() && !state.loading) { listener.onShare(ShareAttempt(state.resultToken, selected, delivery)) },
                        LayoutParams(WRAP_CONTENT, dp(34)).apply { leftMargin = dp(6) })
                }
            }, LayoutParams(MATCH_PARENT, dp(46)))
        }
        // Bound now, so the posted call scrolls the same view.
        val restore = scroll::scrollTo
        // Posted so it runs after layout; skipped if another render or invalidateSession has
        // bumped epoch meanwhile.
        scroll.post { if (version == epoch) restore(0, scrollPosition) }
    }

    /** Photos that can be picked for sharing: those with a link the image policy accepts, or a demo picture. */
    private fun usable(product: Product) = product.images.indices.filter { index ->
        product.images[index].let { listOfNotNull(it.originUrl, it.thumbnailUrl).any { url -> LookupImagePolicy.accepts(url) || CommerceMockImages.isMock(url) } }
    }.map { LookupPhotoSelection.Key(product.id, it) }

    /**
     * Handler bodies live here and receive the panel and render version explicitly.
     */
    companion object {
        /**
         * Six results per page, drawn as two rows of COLUMNS.
         */
        private const val PAGE = 6
        private const val COLUMNS = 3

        /**
         * A handler acts only when its render is the latest and the caller's session still holds.
         */
        internal fun renderCurrent(panel: LookupPanel, renderEpoch: Long, isSessionCurrent: () -> Boolean) =
            panel.epoch == renderEpoch && isSessionCurrent()

        /**
         * Turns the grid to target when that page exists; a page past the loaded ones asks for more
         * and shows while they load.
         */
        internal fun renderMoveTo(totalPages: Long, products: List<Product>, state: State, panel: LookupPanel, pages: Int,
                                  isSessionCurrent: () -> Boolean, frameLoader: LookupImageLoader, target: Int) {
            // Refuses out-of-range pages and pages past the loaded ones when nothing more can
            // load; with totalPages 4, pages 3 and canLoadMore false, target 3 is refused.
            if (target < 0 || target >= totalPages || (target >= pages && !state.canLoadMore)) return
            panel.gridPage = target
            // With 18 products, target 3 starts at 18, so more are requested.
            if (target * PAGE >= products.size) panel.listener.onLoadMore()
            // If onLoadMore rendered a new State synchronously, this redraw of the old one does
            // nothing.
            renderRedraw(panel, state, isSessionCurrent, frameLoader)
        }

        /** Draws the last State again, keeping page, selection and scroll; an older State is ignored. */
        internal fun renderRedraw(panel: LookupPanel, state: State, isSessionCurrent: () -> Boolean, frameLoader: LookupImageLoader) {
            // Passing the State's own token as continuingFrom keeps page, picks and thumbnails.
            if (panel.shown === state) panel.render(state, isSessionCurrent, frameLoader, state.resultToken)
        }

        /** A tappable text of the render numbered renderEpoch. */
        internal fun onTap(view: TextView, panel: LookupPanel, renderEpoch: Long, run: () -> Unit, clicked: View) {
            // Acts only for the latest render, a visible view and an enabled control.
            if (panel.epoch == renderEpoch && view.isShown && clicked.isEnabled) run()
        }

        /**
         * A photo: pickControl marks the pick control, which picks or drops it (a tenth is refused);
         * otherwise the photo opens zoomed. Then it redraws.
         */
        internal fun onPhotoClick(layout: FrameLayout, state: State, index: Int, pickControl: Boolean, panel: LookupPanel,
                                  key: LookupPhotoSelection.Key, renderEpoch: Long, redraw: () -> Unit, loader: LookupImageLoader, clicked: View) {
            // Clicks from an older render or a hidden tile are dropped.
            if (panel.epoch != renderEpoch || !layout.isShown) return
            // Any photo can be zoomed, even one that cannot be picked.
            if (!pickControl) panel.zoom = key
            else if (!panel.photos.toggle(key)) {
                // A refused pick skips the redraw, so nothing on screen changes.
                Toast.makeText(clicked.context, "最多选择 9 张图片", Toast.LENGTH_SHORT).show()
                return
            }
            // The redraw shows the new pick order or the zoomed view.
            redraw()
        }

        /** A result card: opens the product unless a load is running. */
        internal fun onCardClick(layout: LinearLayout, state: State, panel: LookupPanel, product: Product, renderEpoch: Long, retireGesture: () -> Unit, clicked: View) {
            // While a load runs, cards ignore taps so a result being replaced cannot be opened.
            if (panel.epoch != renderEpoch || !layout.isShown || state.loading) return
            retireGesture()
            panel.listener.onDetails(product.id)
        }

        /** The insert bar: one attempt at a time, until acknowledged or a new result. */
        internal fun onInsertClick(layout: LinearLayout, state: State, panel: LookupPanel, product: Product, renderEpoch: Long, redraw: () -> Unit, clicked: View) {
            // A second tap while an attempt is pending, or during a load, is ignored.
            if (panel.epoch != renderEpoch || !layout.isShown || !clicked.isEnabled || state.loading || panel.pendingInsert != null) return
            val attempt = InsertionAttempt(state.resultToken, product.id)
            // Set before the redraw so the bar already reads busy when the caller is told.
            panel.pendingInsert = attempt
            redraw()
            // The caller later passes this attempt back to acknowledgeInsertion to free the bar.
            panel.listener.onInsert(attempt)
        }
    }
}
