/*
 * Builds the themed Android views for a commerce-style panel in code: a colour palette chosen from
 * night mode, dp conversion, and factories for text, layouts, buttons, icons, tab bars, empty
 * states and skeleton placeholders. The palette is fixed when the instance is created, so a theme
 * change needs a new CommerceUi. The factories build on each other: button underlies back,
 * keyboard and tab; text underlies initial and state; rounded supplies most backgrounds. Button
 * click handlers run their callback only while the view is enabled and shown and allowed() returns
 * true.
 */
package dev.octopus.ime.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class CommerceUi(private val context: Context) {
  /**
   * Read once from uiMode during construction, so a later day/night switch does not update this
   * instance.
   */
  val dark: Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
      Configuration.UI_MODE_NIGHT_YES

  /**
   * Literals are Longs because 0xFF... exceeds Kotlin's Int literal range; toInt keeps the low 32
   * bits, which is the ARGB colour int.
   */
  private fun pickColor(light: Long, night: Long): Int =
    (if (dark) night else light).toInt()

  /**
   * Rounds half to even, not up: at density 2.5, dp(1) is rint(2.5) = 2, while dp(3) is rint(7.5)
   * = 8.
   */
  fun dp(value: Int): Int =
    Math.rint((value * context.resources.displayMetrics.density).toDouble()).toFloat().toInt()

  fun dpf(value: Float): Float =
    value * context.resources.displayMetrics.density

  /**
   * These initialisers read dark, so they must stay declared after it; moved above it they would
   * see false and always pick the light colour.
   */
  val bg = pickColor(0xFFE9ECEEL, 0xFF17191CL)
  val card = pickColor(0xFFFFFFFFL, 0xFF272B30L)
  val ink = pickColor(0xFF14181CL, 0xFFF1F3F5L)
  val ink2 = pickColor(0xFF515B65L, 0xFFAAB3BBL)
  val line = pickColor(0xFFDDE1E5L, 0xFF353A40L)
  val line2 = pickColor(0xFFBFC6CCL, 0xFF50575FL)
  val accent = pickColor(0xFF0A8449L, 0xFF2FC67AL)
  val onAccent = pickColor(0xFFFFFFFFL, 0xFF06210FL)
  val greenSoft = pickColor(0xFFDFF3E7L, 0xFF123A29L)
  val greenInk = pickColor(0xFF076B3AL, 0xFF6BE3A7L)
  val amberSoft = pickColor(0xFFFFEFD0L, 0xFF3D2E12L)
  val amberInk = pickColor(0xFF7A4A00L, 0xFFF5C871L)
  val red = pickColor(0xFFB3261EL, 0xFFFF9188L)
  val placeholder = pickColor(0xFFDEE2E5L, 0xFF33383EL)

  fun rounded(
    color: Int,
    radius: Int = 10,
    stroke: Int = 0,
    strokeColor: Int = Color.TRANSPARENT
  ): GradientDrawable =
    GradientDrawable().apply {
      setColor(color)
      // Both radius and stroke are in dp; a stroke of 0 or less skips the border entirely.
      cornerRadius = dpf(radius.toFloat())
      if (stroke > 0) {
        setStroke(dp(stroke), strokeColor)
      }
    }

  fun text(
    value: CharSequence,
    size: Float,
    color: Int = ink,
    bold: Boolean = false,
    medium: Boolean = false,
    lines: Int = 1,
    mono: Boolean = false,
    maxLines: Int = lines
  ): TextView =
    TextView(context).apply {
      text = value
      textSize = size
      setTextColor(color)
      includeFontPadding = false
      // Precedence is bold, then medium, then mono, so bold wins if several flags are set.
      typeface =
        when {
          bold -> Typeface.DEFAULT_BOLD
          medium -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
          mono -> Typeface.MONOSPACE
          else -> Typeface.create("sans-serif", Typeface.NORMAL)
        }
      // Tabular figures give digits equal widths, so changing numbers keep their alignment.
      fontFeatureSettings = "tnum"
      // The lines parameter only supplies the default here; text past this limit is ellipsized at
      // the end.
      this.maxLines = maxLines
      ellipsize = TextUtils.TruncateAt.END
      gravity = Gravity.CENTER_VERTICAL
    }

  fun row(gravity: Int = Gravity.CENTER_VERTICAL): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      this.gravity = gravity
    }

  fun column(gravity: Int = Gravity.NO_GRAVITY): LinearLayout =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      this.gravity = gravity
    }

  fun space(): View = View(context)

  enum class Kind { PRIMARY, OUTLINE, LINK, PLAIN }

  fun button(
    label: CharSequence,
    kind: Kind,
    enabled: Boolean = true,
    size: Float = 15f,
    allowed: () -> Boolean,
    run: () -> Unit
  ): Button =
    object : Button(context) {
      // Returns true after the normal click handling, whether or not a listener ran.
      override fun performClick(): Boolean {
        super.performClick()
        return true
      }
    }.apply {
      text = label
      textSize = size
      isAllCaps = false
      includeFontPadding = false
      letterSpacing = 0f
      minimumWidth = 0
      minWidth = 0
      minimumHeight = 0
      minHeight = 0
      // Zero minimum sizes and vertical padding let the caller's layout params decide the button's
      // size.
      setPadding(dp(12), 0, dp(12), 0)
      stateListAnimator = null
      elevation = 0f
      // Clearing the tint keeps the theme from recolouring the rounded backgrounds set below.
      backgroundTintList = null
      isEnabled = enabled
      fontFeatureSettings = "tnum"
      typeface =
        if (kind == Kind.PRIMARY || kind == Kind.LINK) {
          Typeface.DEFAULT_BOLD
        } else {
          Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
      when (kind) {
        Kind.PRIMARY -> {
          // The enabled flag is applied only here, so toggling isEnabled later does not change a
          // primary button's colours.
          background = rounded(if (enabled) accent else placeholder)
          setTextColor(if (enabled) onAccent else ink2)
        }
        Kind.OUTLINE -> {
          background = rounded(card, stroke = 1, strokeColor = line2)
          setTextColor(ink)
        }
        Kind.LINK -> {
          background = null
          setTextColor(greenInk)
        }
        Kind.PLAIN -> {
          background = null
          setTextColor(ink)
        }
      }
      setOnClickListener {
        // Checked at click time; allowed() is evaluated only after the enabled and shown checks
        // pass.
        if (it.isEnabled && it.isShown && allowed()) {
          run()
        }
      }
    }

  fun icon(
    kind: KeyboardIcon.Kind,
    color: Int,
    size: Int,
    stroke: Float = 2.4f
  ): KeyboardIcon =
    KeyboardIcon(kind, color, dp(size), stroke).apply {
      // Bounds must be set because setCompoundDrawables draws with the drawable's existing bounds.
      setBounds(0, 0, dp(size), dp(size))
    }

  fun back(label: String, allowed: () -> Boolean, run: () -> Unit): Button =
    button(label, Kind.PLAIN, size = 14f, allowed = allowed, run = run).apply {
      // Narrower left padding keeps the back arrow close to the edge.
      setPadding(dp(2), 0, dp(6), 0)
      compoundDrawablePadding = dp(1)
      setCompoundDrawables(
        icon(KeyboardIcon.Kind.BACK, ink, 18),
        null,
        null,
        null
      )
    }

  fun keyboard(run: () -> Unit): Button =
    button("键盘", Kind.PLAIN, size = 11f, allowed = { true }, run = run).apply {
      setTextColor(ink2)
      setPadding(0, dp(2), 0, 0)
      gravity = Gravity.CENTER
      compoundDrawablePadding = dp(1)
      contentDescription = "返回普通键盘"
      setCompoundDrawables(null, icon(KeyboardIcon.Kind.KEYBOARD, ink2, 20), null, null)
    }

  fun initial(name: String?, size: Int, textSize: Float): TextView =
    text((name?.trim()?.take(1)?.ifEmpty { "客" } ?: "客"), textSize, greenInk, true, false, 1).apply {
      gravity = Gravity.CENTER
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(greenSoft)
      }
      // Callers that pass their own params to addView replace this square size.
      layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
    }

  fun state(
    title: String,
    body: String,
    action: Button? = null,
    bottomPadding: Int = 40
  ): LinearLayout =
    column(Gravity.CENTER).apply {
      // The bottom padding, 40 dp by default, lifts the centred content above the true centre.
      setPadding(dp(32), 0, dp(32), dp(bottomPadding))
      val heading = text(title, 17f, ink, true, lines = 2).apply { gravity = Gravity.CENTER }
      addView(heading, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
      val message = text(body, 14f, ink2, lines = 4).apply {
        gravity = Gravity.CENTER
        setLineSpacing(dpf(4f), 1f)
      }
      addView(message, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(8)
      })
      if (action != null) {
        addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)).apply {
          topMargin = dp(16)
        })
      }
    }

  fun tab(label: String, selected: Boolean, allowed: () -> Boolean, run: () -> Unit): Button =
    button(label, Kind.PLAIN, allowed = allowed, run = run).apply {
      setTextColor(if (selected) greenInk else ink2)
      typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
      isSelected = selected
      // Unselected tabs get a transparent Underline, which draws nothing but still replaces the
      // button background.
      background = Underline(if (selected) accent else Color.TRANSPARENT, dp(3))
    }

  fun tabs(vararg items: Button): LinearLayout =
    row().apply {
      // Each tab gets equal weight and a 44 dp height; a selected tab's 3 dp bar covers this 1 dp
      // line at the bottom.
      background = Underline(line, dp(1))
      items.forEach { addView(it, LinearLayout.LayoutParams(0, dp(44), 1f)) }
    }

  fun divider(): View = View(context).apply { setBackgroundColor(line) }

  /**
   * widthFraction is expected in 0..1: 0.6 gives weights 0.6 and 0.4, so the bar takes 60% of the
   * row width.
   */
  fun skeleton(widthFraction: Float, height: Int): LinearLayout =
    row().apply {
      val visible = View(context).apply { background = rounded(placeholder, radius = 3) }
      addView(visible, LinearLayout.LayoutParams(0, dp(height), widthFraction))
      addView(space(), LinearLayout.LayoutParams(0, 1, 1f - widthFraction))
    }

  /**
   * Fills a band thickness pixels tall along the bottom edge of its bounds.
   */
  class Underline(
    private val color: Int,
    private val thickness: Int
  ) : Drawable() {
    private val paint = Paint()
    /** The alpha set on the drawable, applied over the colour's own. */
    private var fade = 255

    override fun draw(canvas: Canvas) {
      // Skips drawing for a fully transparent colour.
      if (color == Color.TRANSPARENT) {
        return
      }
      paint.color = color
      // Scales the colour's alpha by the drawable alpha: an opaque colour with setAlpha(128) draws
      // at 128, and a colour with alpha 128 at fade 128 draws at 64.
      paint.alpha = Color.alpha(color) * fade / 255
      canvas.drawRect(
        bounds.left.toFloat(),
        (bounds.bottom - thickness).toFloat(),
        bounds.right.toFloat(),
        bounds.bottom.toFloat(),
        paint
      )
    }

    override fun setAlpha(alpha: Int) {
      fade = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
      paint.colorFilter = colorFilter
    }

    @Deprecated("Drawable compatibility")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }

}
