package ir.quanevik.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ir.quanevik.app.ui.theme.Cyan400

// Voice wave bars; their opacity animates with the playing state.
@Composable
private fun VoiceWave(playing: Boolean) {
    val barHeights = listOf(5, 10, 15, 8, 17, 12, 6, 14, 9, 16, 6, 11)
    // در حال پخش (playing = true) شفافیت میله‌ها بالا می‌رود
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Each bar holds its own animated state keyed by call position, so this list must keep a
        // fixed size and order. Durations grow 40 ms per bar (300 ms first, 740 ms last), so bars
        // fade in a stagger.
        barHeights.forEachIndexed { i, h ->
            val alpha by animateFloatAsState(
                targetValue = if (playing) 1f else 0.4f,
                animationSpec = tween(300 + i * 40),
                label = "wave"
            )
            // Drawn opacity is alpha × 0.8, which is 0.8 while playing and 0.32 when paused.
            Box(
                modifier = Modifier
                    .padding(end = 2.dp)
                    .width(2.5f.dp)
                    .height(h.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Cyan400.copy(alpha = alpha * 0.8f))
            )
        }
    }
}
