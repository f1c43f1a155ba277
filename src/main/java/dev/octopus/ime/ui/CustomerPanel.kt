/*
 * Builds and rebuilds a keyboard-hosted customer lookup panel: a fixed header over a scrolling
 * body, both cleared and refilled from an immutable State on every render call. With no customer
 * selected it shows a search bar with results, skeletons, errors or hints. With one selected it
 * shows a back bar, two tabs, and either a profile table or purchase-record cards. A per-render
 * epoch gates clicks and the deferred scroll restore, so views from an older render cannot fire
 * listener callbacks or move the scroll. Scroll position survives re-renders only while the
 * selected customer, tab and editing flag stay the same.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Stacks the header above the scroll view and takes its width from its parent; all user intent
 * leaves through the listener, and the panel never changes state itself.
 */
internal class CustomerPanel(
    context: Context,
    private val listener: Listener,
    private val thumbnailLoader: LookupImageLoader = LookupImageLoader.None
) : LinearLayout(context) {
    /**
     * Callbacks carry no arguments apart from onSelect; the caller is expected to update State and
     * call render again.
     */
    interface Listener {
        fun onEdit()
        fun onSearch()
        fun onClear()
        fun onClose()
        fun onConfirmIdentity()
        fun onMore()
        fun onSelect(id: String)
        fun onBack()
        fun onInfo()
        fun onOrders()
        fun onMoreOrders()
    }
    /**
     * Snapshot of everything one render draws; selected decides between the search layout and the
     * detail layout, and ordersTab only matters while selected is non-null.
     */
    data class State(
        val query: String,
        val editing: Boolean,
        val loading: Boolean,
        val error: LookupPanel.Error?,
        val searched: Boolean,
        val customers: List<CustomerPresentation.Customer>,
        val total: Long,
        val more: Boolean,
        val selected: CustomerPresentation.Customer?,
        val ordersTab: Boolean,
        val orders: List<CustomerPresentation.Order>,
        val ordersSearched: Boolean,
        val orderTotal: Long,
        val orderMore: Boolean,
        val startDate: String,
        val endDate: String
    )
    private val ui = CommerceUi(context)
    private val header = LinearLayout(context).apply { orientation = VERTICAL }
    private val body = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Fill-viewport lets full-height hint and error views centre inside the remaining space even
     * when the body is short.
     */
    private val scroll = ScrollView(context).apply {
        isFillViewport = true
        isVerticalScrollBarEnabled = false
        addView(body)
    }
    /**
     * Bumped by every render and by invalidateSession; handlers and posted work compare their
     * captured value against it to detect they are stale.
     */
    private var epoch = 0L
    /**
     * Key built from selected id, tab and editing flag; a change resets the scroll to the top on
     * the next render.
     */
    private var viewport = ""
    private var scrollPosition = 0
    /**
     * Shared with every order-line thumbnail built below and cleared before each rebuild.
     */
    private val thumbnails = LookupThumbnailCache()

    init {
        orientation = VERTICAL
        setBackgroundColor(ui.bg)
        setPadding(0, 0, 0, ui.dp(12))
        addView(header, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Zero height with weight 1 gives the scroll view all height left under the header.
        addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
    }

    /**
     * Bumping the epoch disables every handler and the pending scroll restore from the last render
     * before the views are dropped.
     */
    fun invalidateSession() {
        epoch++
        thumbnails.clear()
        header.removeAllViews()
        body.removeAllViews()
        viewport = ""
        scrollPosition = 0
    }

    /**
     * Uses the loader given to the constructor; the overload below lets a caller pass a different
     * loader for one render.
     */
    fun render(state: State, current: () -> Boolean) = render(state, current, thumbnailLoader)

    fun render(state: State, current: () -> Boolean, frameLoader: LookupImageLoader) {
        // Captured per call; the nested helpers close over this value, not the field.
        val version = ++epoch
        // Interactions only count for the latest render while the panel is visible and current.
        fun allowed() = version == epoch && isShown && current()
        fun dp(value: Int) = ui.dp(value)
        // Every button gets the same allowed check, so buttons of an older render share the
        // stale-epoch gating of the card click handlers.
        fun action(title: String, kind: CommerceUi.Kind, enabled: Boolean = true, size: Float = 15f, onClick: () -> Unit) =
            ui.button(title, kind, enabled, size, ::allowed, onClick)
        fun full(view: View) = body.addView(view, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        fun add(view: View, space: Int = 6) = body.addView(view, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(space) })

        // Joins whatever is non-null among code, formatted mobile and region (or address when
        // region is null); if nothing survives, a "profile not filled" placeholder is shown.
        fun customerLine(customer: CustomerPresentation.Customer) = listOfNotNull(customer.code,
            CustomerPresentation.mobile(customer.mobile), customer.region ?: customer.address)
            .joinToString(" · ").ifEmpty { "档案信息未填写" }

        // A recorded last purchase wins; otherwise the "no purchases" text appears only when
        // noPurchase is set, and null makes the caller skip the line.
        fun lastPurchase(customer: CustomerPresentation.Customer) = customer.lastPurchase?.let { "最近购买 $it" }
            ?: if (customer.noPurchase) "暂无购买记录" else null

        // Compact cards appear under the live-typing suggestions: smaller avatar and fonts, no
        // last-purchase line and no forward arrow.
        fun customerCard(customer: CustomerPresentation.Customer, compact: Boolean) = ui.row().apply {
            background = ui.rounded(ui.card)
            setPadding(dp(10), dp(if (compact) 6 else 8), dp(10), dp(if (compact) 6 else 8))
            minimumHeight = dp(if (compact) 58 else 68)
            addView(ui.initial(customer.name, if (compact) 38 else 42, if (compact) 16f else 17f))
            addView(ui.column().apply {
                setPadding(dp(10), 0, 0, 0)
                addView(ui.text(customer.name ?: "未命名客户", if (compact) 15f else 16f, bold = true), LayoutParams(MATCH_PARENT, dp(if (compact) 20 else 22)))
                addView(ui.text(customerLine(customer), 12f, ui.ink2), LayoutParams(MATCH_PARENT, dp(if (compact) 17 else 18)))
                if (!compact) lastPurchase(customer)?.let { addView(ui.text(it, 12f, ui.ink2), LayoutParams(MATCH_PARENT, dp(18))) }
            }, LayoutParams(0, WRAP_CONTENT, 1f))
            if (!compact) addView(View(context).apply { background = ui.icon(KeyboardIcon.Kind.FORWARD, ui.ink2, 16) }, LayoutParams(dp(16), dp(16)))
            contentDescription = "客户档案"
            isClickable = true
            // Checks allowed itself because the card is a plain row, not a ui.button.
            setOnClickListener { if (allowed()) listener.onSelect(customer.id) }
        }

        // Errors that clear the query ask the user to confirm login identity; UNAVAILABLE and
        // INVALID_RESPONSE show the caller's fallback text instead of error.message; every other
        // error shows its own message, all with a retry that calls retry.
        fun failure(error: LookupPanel.Error, retry: () -> Unit, fallback: String, bottomPadding: Int = 40) =
            if (error.clearsQuery) ui.state("未确认八爪鱼登录身份", error.message,
                action("打开八爪鱼确认登录", CommerceUi.Kind.PRIMARY, onClick = listener::onConfirmIdentity).apply { setPadding(dp(24), 0, dp(24), 0) }, bottomPadding
            ) else ui.state("查询失败", if (error == LookupPanel.Error.UNAVAILABLE ||
                error == LookupPanel.Error.INVALID_RESPONSE) fallback else error.message,
                action("重试", CommerceUi.Kind.PRIMARY, onClick = retry).apply { setPadding(dp(28), 0, dp(28), 0) }, bottomPadding)

        // For example, customer "42" on the info tab gives "42:false:false"; switching to orders
        // gives "42:true:false", a new key, so the view returns to the top.
        val nextViewport = "${state.selected?.id}:${state.ordersTab}:${state.editing}"
        if (nextViewport != viewport) {
            viewport = nextViewport
            scrollPosition = 0
        } else scrollPosition = scroll.scrollY
        // Cleared before the old views go, so the new thumbnails start with an empty cache.
        thumbnails.clear()
        header.removeAllViews()
        body.removeAllViews()
        body.setPadding(dp(8), 0, dp(8), 0)
        val selected = state.selected

        val bar = ui.row().apply { setPadding(dp(8), 0, dp(4), 0) }
        // Search mode: a tappable fake field plus a search button, since the typed text lives in
        // State and the field itself does not take input.
        if (selected == null) {
            val hasQuery = state.query.isNotEmpty()
            val field = FrameLayout(context)
            field.addView(ui.text(
                if (hasQuery) state.query else "客户名称首字母或手机尾号",
                if (hasQuery) 16f else 14f,
                if (hasQuery) ui.ink else ui.ink2,
                mono = hasQuery
            ).apply {
                setPadding(dp(10), 0, dp(40), 0)
                compoundDrawablePadding = dp(6)
                setCompoundDrawables(ui.icon(KeyboardIcon.Kind.SEARCH, ui.ink2, 17), null, null, null)
                background = ui.rounded(ui.card, stroke = 2, strokeColor = if (state.editing) ui.accent else ui.line)
                contentDescription = "客户查询"
                setOnClickListener { if (allowed()) listener.onEdit() }
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The clear button overlays the field's right end, which is why the text keeps 40dp of
            // right padding.
            if (hasQuery) {
                field.addView(action("", CommerceUi.Kind.PLAIN, onClick = listener::onClear).apply {
                    contentDescription = "清空"
                    setPadding(dp(13), 0, 0, 0)
                    setCompoundDrawables(ui.icon(KeyboardIcon.Kind.CLOSE, ui.ink2, 18), null, null, null)
                }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END))
            }
            bar.addView(field, LayoutParams(0, dp(44), 1f).apply { rightMargin = dp(6) })
            // Searches only when the query is non-empty and either no load is running or the user
            // is still editing, so a settled load is not restarted by repeated taps.
            bar.addView(action("搜索", CommerceUi.Kind.PRIMARY) { if (!state.loading || state.editing) if (hasQuery) listener.onSearch() }.apply { setPadding(0, 0, 0, 0) }, LayoutParams(dp(60), dp(44)))
        } else {
            bar.addView(ui.back("客户", ::allowed, listener::onBack), LayoutParams(WRAP_CONTENT, dp(44)).apply { rightMargin = dp(6) })
            bar.addView(ui.initial(selected.name, 40, 17f))
            bar.addView(ui.column().apply {
                setPadding(dp(8), 0, 0, 0)
                addView(ui.text(selected.name ?: "未命名客户", 17f, bold = true), LayoutParams(MATCH_PARENT, dp(22)))
                // Subtitle prefers type · region and falls back to code · shop when both are null.
                addView(ui.text(listOfNotNull(selected.type, selected.region).joinToString(" · ").ifEmpty { listOfNotNull(selected.code, selected.shop).joinToString(" · ") }, 12f, ui.ink2), LayoutParams(MATCH_PARENT, dp(16)))
            }, LayoutParams(0, WRAP_CONTENT, 1f))
        }
        // The close key is added in both modes and checks allowed directly.
        bar.addView(ui.keyboard { if (allowed()) listener.onClose() }, LayoutParams(dp(48), dp(44)).apply { leftMargin = dp(6) })
        header.addView(bar, LayoutParams(MATCH_PARENT, dp(56)))

        if (selected == null) {
            // The total count is shown only for settled, error-free, non-empty results outside
            // editing.
            val showsTotal = !state.editing && !state.loading && state.error == null &&
                state.searched && state.customers.isNotEmpty()
            header.addView(ui.row().apply {
                setPadding(dp(12), 0, dp(12), 0)
                addView(ui.text("当前登录可见客户", 12f, ui.ink2), LayoutParams(0, dp(26), 1f))
                // While loading outside editing the right side shows the query being searched
                // instead of the total.
                if (state.loading && !state.editing) {
                    addView(ui.text("正在查询「${state.query}」", 12f, ui.ink2), LayoutParams(WRAP_CONTENT, dp(26)))
                } else if (showsTotal) {
                    addView(ui.text("共 ${state.total} 位", 12f, ui.ink2), LayoutParams(WRAP_CONTENT, dp(26)))
                }
            }, LayoutParams(MATCH_PARENT, dp(26)))

            // Errors win over every other body, but only once loading has stopped; while editing
            // the error view sits at the top with no extra offset.
            if (state.error != null && !state.loading) full(failure(state.error, listener::onSearch,
                "网络连接不稳定，未能获取客户。搜索词已保留。", if (state.editing) 0 else 40))
            else if (state.editing) when {
                // Editing states: an empty query shows a privacy hint, live matches show compact
                // cards, and a finished empty search shows a keep-typing hint; with a query but no
                // search done yet the body stays empty.
                state.query.isEmpty() -> full(ui.text("查询内容只用于查客户，不会写入聊天输入框", 13f, ui.ink2, maxLines = 2).apply {
                    gravity = Gravity.CENTER
                    setPadding(dp(16), 0, dp(16), 0)
                })
                state.customers.isNotEmpty() -> {
                    add(ui.text("匹配 ${state.total} 位 · 点搜索查看全部", 12f, ui.ink2).apply { setPadding(dp(4), 0, dp(4), 0) }, 4)
                    state.customers.forEach { add(customerCard(it, true), 4) }
                }
                state.searched && !state.loading ->
                    full(ui.text("暂无匹配，可继续输入或点搜索", 13f, ui.ink2).apply { gravity = Gravity.CENTER })
            }
            else when {
                // Five skeleton rows with the same 68dp minimum height and 42dp avatar as full
                // cards, so the layout does not jump when results arrive.
                state.loading -> repeat(5) {
                    val card = ui.row().apply {
                        background = ui.rounded(ui.card)
                        setPadding(dp(10), 0, dp(10), 0)
                        addView(View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ui.placeholder) } }, LayoutParams(dp(42), dp(42)))
                        addView(ui.column().apply {
                            setPadding(dp(10), 0, 0, 0)
                            addView(ui.skeleton(.45f, 12), LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(7) })
                            addView(ui.skeleton(.75f, 9), LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                        }, LayoutParams(0, WRAP_CONTENT, 1f))
                        minimumHeight = dp(68)
                    }
                    add(card)
                }
                // Before any search the same privacy hint as the editing empty-query case is
                // shown.
                !state.searched -> full(ui.text("查询内容只用于查客户，不会写入聊天输入框", 13f, ui.ink2, maxLines = 2).apply { gravity = Gravity.CENTER })
                state.customers.isEmpty() -> full(ui.state("没有找到「${state.query}」",
                    "当前登录可见范围内没有匹配客户。可核对首字母或手机尾号。",
                    action("修改搜索词", CommerceUi.Kind.OUTLINE, onClick = listener::onEdit).apply { setPadding(dp(20), 0, dp(20), 0) }
                ))
                else -> {
                    state.customers.forEach { add(customerCard(it, false)) }
                    // The load-more button appears only while state.more is true, after the last
                    // card.
                    if (state.more) add(action("加载更多客户", CommerceUi.Kind.OUTLINE, onClick = listener::onMore), 8)
                }
            }
        } else {
            header.addView(ui.tabs(
                ui.tab("基本信息", !state.ordersTab, ::allowed, listener::onInfo),
                ui.tab("购买记录", state.ordersTab, ::allowed, listener::onOrders)
            ), LayoutParams(MATCH_PARENT, dp(44)))

            // Detail mode adds top padding for the info table; the orders tab below overrides it
            // with zero top padding.
            body.setPadding(dp(8), dp(8), dp(8), dp(8))
            if (!state.ordersTab) {
                // A recorded last purchase wins; otherwise noPurchase, then loaded orders, then a
                // "not yet queried" label decide the value.
                val latest = selected.lastPurchase ?: when {
                    selected.noPurchase -> "暂无记录"
                    // Missing dates count as empty strings, so the lexically greatest date string
                    // is taken and cut to its first ten characters; with no orders, or none with a
                    // date, the "none in range" text is used.
                    state.ordersSearched -> state.orders.maxOfOrNull { it.date ?: "" }
                        ?.take(10)?.takeIf { it.isNotEmpty() } ?: "所选日期内暂无记录"
                    else -> "尚未查询"
                }
                // Only the shop pair can be null and be dropped, so the shop row disappears when
                // shop is null while every other row stays and shows "not filled".
                val rows = listOfNotNull(
                    "客户编号" to selected.code,
                    "联系人" to selected.contact,
                    "手机" to CustomerPresentation.mobile(selected.mobile),
                    "客户类型" to selected.type,
                    "所在地区" to selected.region,
                    "收货地址" to selected.address,
                    selected.shop?.let { "所属门店" to it },
                    "归属导购" to selected.seller,
                    "最近购买" to latest
                )
                add(ui.column().apply {
                    background = ui.rounded(ui.card)
                    clipToOutline = true
                    // A divider goes before every row except the first, so n rows get n−1
                    // dividers.
                    rows.forEachIndexed { index, (label, value) ->
                        if (index > 0) addView(ui.divider(), LayoutParams(MATCH_PARENT, dp(1)))
                        addView(ui.row(Gravity.TOP).apply {
                            setPadding(dp(12), dp(9), dp(12), dp(9))
                            addView(ui.text(label, 13f, ui.ink2), LayoutParams(dp(72), dp(20)).apply { rightMargin = dp(8) })
                            addView(ui.text(value ?: "未填写", 14f, if (value == null) ui.ink2 else ui.ink, mono = value != null, maxLines = 3).apply { minHeight = dp(20) }, LayoutParams(0, WRAP_CONTENT, 1f))
                        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    }
                })
                // On the info tab an error is shown as a short note under the table, keeping the
                // profile visible.
                if (state.error != null) add(ui.text(state.error.message, 13f, ui.ink2, maxLines = 2).apply { setPadding(dp(4), 0, dp(4), 0) })
            } else {
                body.setPadding(dp(8), 0, dp(8), dp(8))
                // Order branches run in priority: loading, error, a finished empty search, then
                // the list; before any order search the list branch shows just the summary line
                // with no cards.
                if (state.loading) full(ui.text("正在查询购买记录…", 14f, ui.ink2).apply { gravity = Gravity.CENTER })
                else if (state.error != null) full(failure(state.error, listener::onOrders,
                    "网络连接不稳定，客户基本信息不受影响。", 0).apply {
                        if (!state.error.clearsQuery) (getChildAt(0) as TextView).text = "购买记录查询失败"
                    })
                else if (state.ordersSearched && state.orders.isEmpty()) full(ui.state("没有购买记录",
                    "当前登录可见范围内没有查到这位客户的购买记录。", null, 0))
                else {
                    // Summary line with the order total, plus the date range only when startDate
                    // is non-empty.
                    add(ui.column(Gravity.CENTER_VERTICAL).apply {
                        setPadding(dp(4), dp(6), dp(4), dp(6))
                        addView(ui.text("当前登录可见的 ${state.orderTotal} 笔记录，最近的在前", 12f, ui.ink2))
                        if (state.startDate.isNotEmpty())
                            addView(ui.text("${state.startDate} 至 ${state.endDate} · 当前账套财年", 11.5f, ui.ink2), LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(2) })
                    }, 0)
                    // Each card gets the render's allowed check and the chosen loader, so late
                    // thumbnail work can tell it belongs to an old render.
                    state.orders.forEach { add(orderCard(it, ::allowed, frameLoader)) }
                    if (state.orderMore) add(action("加载更多购买记录", CommerceUi.Kind.OUTLINE, onClick = listener::onMoreOrders), 8)
                }
            }
        }
        // The bound reference is taken now, and the posted block does nothing if another render or
        // invalidateSession has bumped the epoch by the time it runs.
        val restore = scroll::scrollTo
        scroll.post { if (version == epoch) restore(0, scrollPosition) }
    }

    /**
     * Builds one order card: a header with date, kind, number, shop, net amount and total
     * quantity, a divider, then one row per line item.
     */
    private fun orderCard(order: CustomerPresentation.Order, allowed: () -> Boolean,
                          loader: LookupImageLoader): View {
        fun dp(value: Int) = ui.dp(value)
        // Null quantity is amber, a leading minus (returns) is red, anything else uses the normal
        // ink colour.
        fun qtyColor(quantity: String?) = if (quantity == null) ui.amberInk else if (quantity.startsWith("-")) ui.red else ui.ink
        return ui.column().apply {
            background = ui.rounded(ui.card)
            clipToOutline = true
            addView(ui.row().apply {
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addView(ui.column().apply {
                    // Only a kind equal to "RETURN" reads as a return; any other or null kind is
                    // labelled a sale.
                    addView(ui.text("${order.date?.take(10) ?: "日期未返回"} · ${if (order.kind == "RETURN") "退货" else "销售"}", 14f, bold = true), LayoutParams(MATCH_PARENT, dp(20)))
                    addView(ui.text("${order.number ?: "单号未返回"} · ${order.shop ?: "门店未返回"} · 净销售 ¥${order.amount}", 11.5f, ui.ink2), LayoutParams(MATCH_PARENT, dp(16)))
                }, LayoutParams(0, WRAP_CONTENT, 1f).apply { rightMargin = dp(8) })
                addView(ui.text("共 ${order.quantity ?: "未知"} 件", 14f, qtyColor(order.quantity), bold = true), LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(ui.divider(), LayoutParams(MATCH_PARENT, dp(1)))
            order.lines.forEach { line ->
                addView(ui.row().apply {
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    // Items without an image get a grey "no image" tile of the same 44dp size as
                    // thumbnails.
                    val image = if (line.image == null) ui.text("无图", 11f, ui.ink2).apply {
                        gravity = Gravity.CENTER; setBackgroundColor(ui.placeholder)
                    } else LookupThumbnail(context, line.image, thumbnails, loader, ImageView.ScaleType.CENTER_CROP) { allowed() }
                    addView(FrameLayout(context).apply {
                        background = ui.rounded(ui.placeholder, radius = 8)
                        clipToOutline = true
                        addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    }, LayoutParams(dp(44), dp(44)))
                    addView(ui.column().apply {
                        setPadding(dp(10), 0, dp(8), 0)
                        // One text view carries the code in bold and the appended name in a
                        // smaller, normal-weight secondary colour.
                        addView(ui.text(SpannableStringBuilder(line.code ?: "款号未返回").apply {
                            // start marks where the name begins, so the bold span covers only the
                            // code and the other spans style only the appended name.
                            val start = length
                            append(" ${line.name ?: ""}")
                            setSpan(StyleSpan(Typeface.BOLD), 0, start, 0)
                            setSpan(AbsoluteSizeSpan(dp(13)), start, length, 0)
                            setSpan(ForegroundColorSpan(ui.ink2), start, length, 0)
                        }, 14f), LayoutParams(MATCH_PARENT, dp(19)))
                        // Only when both colour and size are null is "spec not returned" shown;
                        // one missing part gets its own placeholder.
                        addView(ui.text(if (line.color == null && line.size == null) "规格未返回" else
                            "${line.color ?: "未命名颜色"} / ${line.size ?: "未命名尺码"}", 12.5f, ui.ink2), LayoutParams(MATCH_PARENT, dp(18)))
                    }, LayoutParams(0, WRAP_CONTENT, 1f))
                    // For example "3" shows as "×3" and "-2" stays "-2" in red; null shows
                    // "unknown" in amber and not bold.
                    addView(ui.text(line.quantity?.let { if (it.startsWith("-")) it else "×$it" } ?: "未知",
                        15f, qtyColor(line.quantity), bold = line.quantity != null), LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }
    }
}
