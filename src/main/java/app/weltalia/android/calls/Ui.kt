/*
 * Builds styled Android widgets in code: centered text labels, circular buttons and a circular
 * initials badge. All sizes go through dp so they scale with screen density, and colors come from
 * the shared ARGB constants.
 */
package app.weltalia.android.calls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.TextView
import java.util.Locale

object Ui {
  const val BG = 0xFF070A14.toInt()
  const val GREEN = 0xFF16A34A.toInt()
  const val RED = 0xFFDC2626.toInt()
  const val VIOLET = 0xFF7C3AED.toInt()
  const val BLUE = 0xFF38BDF8.toInt()
  const val MUTED = 0xFF1E2438.toInt()

  /**
   * Density-independent units are converted to pixels by truncating toward zero, so 64 at density
   * 2.75 gives 176.
   */
  fun dp(c: Context, v: Int): Int =
    (v * c.resources.displayMetrics.density).toInt()

  fun text(
    c: Context,
    value: String,
    size: Float,
    color: Int = Color.WHITE,
    bold: Boolean = false,
  ): TextView = TextView(c).apply {
    text = value
    textSize = size
    setTextColor(color)
    gravity = Gravity.CENTER
    if (bold) typeface = Typeface.DEFAULT_BOLD
  }

  fun round(
    c: Context,
    label: String,
    color: Int,
    size: Int = 64,
  ): Button = Button(c).apply {
    text = label
    textSize = 13f
    setTextColor(Color.WHITE)
    isAllCaps = false
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(color)
    }
    // Setting both the minimum and the exact size to the same pixel value keeps the oval
    // background a circle.
    val px = dp(c, size)
    minimumWidth = px
    minimumHeight = px
    setWidth(px)
    setHeight(px)
  }

  fun avatar(c: Context, name: String): TextView = TextView(c).apply {
    // Root locale keeps the uppercasing the same on every device language, and a shorter name
    // yields fewer letters.
    text = name.take(2).uppercase(Locale.ROOT)
    textSize = 40f
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    typeface = Typeface.DEFAULT_BOLD
    background = GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(VIOLET)
      setStroke(dp(c, 3), BLUE)
    }
  }
}
