/*
 * Defines fixed item bodies for lazy lists as object-level values, so screens can pass the same
 * lambda instance every time. Three are centered loading spinners that differ only in outer
 * padding. Two are muted header lines. None of them reads state, so each one draws the same output
 * whenever it is invoked.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textMuted

/** Shared lazy-list item contents used by the content screens (loading spinners and hint headers). */
internal object ComposableSingletonsContentScreens {
  /**
   * The spinner sits in a full-width box padded 40dp on every side, so the loading row is at least
   * 28 + 2×40 = 108dp tall.
   */
  internal val lambda1541009746: @Composable() LazyItemScope.() -> Unit = {
        Box(Modifier
              .fillMaxWidth()
              .padding(40.dp),
            contentAlignment = Alignment.Center) {
          // The 2.5dp stroke is thinner than the Material default, which suits the small 28dp
          // size.
          CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = cyan400,
            strokeWidth = 2.5.dp
          )
        }
      }

  /**
   * The explicit 20sp line height keeps this longer text evenly spaced when it wraps.
   */
  internal val lambda948118448: @Composable() LazyItemScope.() -> Unit = {
        Text(text = "راهنمای این موضوع — شاید جوابتان همین\u200cجا باشد:", modifier = Modifier.fillMaxWidth().padding(horizontal =
            22.dp), color = textMuted, fontSize = 11.sp, lineHeight = 20.sp)
      }

  /**
   * This uses the same styling as lambda948118448 but sets no line height, so the font's default
   * spacing applies.
   */
  internal val lambda1198436724: @Composable() LazyItemScope.() -> Unit = {
        Text(text = "شاید جوابتان همین\u200cجا باشد:", modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp), color =
            textMuted, fontSize = 11.sp)
      }

  /**
   * This is identical to lambda1541009746 but is a separate instance.
   */
  internal val lambda1142668849: @Composable() LazyItemScope.() -> Unit = {
        Box(Modifier
              .fillMaxWidth()
              .padding(40.dp),
            contentAlignment = Alignment.Center) {
          CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = cyan400,
            strokeWidth = 2.5.dp
          )
        }
      }

  /**
   * The padding here is 30dp, which gives a row 28 + 2×30 = 88dp tall.
   */
  internal val lambda1275810255: @Composable() LazyItemScope.() -> Unit = {
        Box(Modifier
              .fillMaxWidth()
              .padding(30.dp),
            contentAlignment = Alignment.Center) {
          CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = cyan400,
            strokeWidth = 2.5.dp
          )
        }
      }
}
