package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.geometry.Offset
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.violet400
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.blue500
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textSecondary

/**
 * The screen behind the version line: the maker's portrait, which tilts under a finger among
 * drifting sparkles, then the tagline and the version.
 */
@Composable
fun SecretScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("پشت صحنه", onBack)
        Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CreatorPortrait()
            Spacer(Modifier.height(32.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // fillMaxWidth(0.6f) with a 1.dp height draws a hairline over 60% of the column width;
                // transparent ends around a 45%-alpha blue500 centre fade it out on both sides.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.6f)
                        .height(1.dp)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    blue500.copy(alpha = 0.45f),
                                    Color.Transparent
                                )
                            )
                        )
                )
                Spacer(Modifier.height(20.dp))
                // A lineHeight of 24.sp, twice the 12.sp font size, spaces wrapped lines apart, and
                // the 32.dp side padding keeps centred lines off the edges.
                Text(
                    text = "پلاک 724 — سامانهٔ املاک با تور مجازی ۳۶۰ درجه",
                    modifier = Modifier.padding(horizontal = 32.dp),
                    color = textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp
                )
                Spacer(Modifier.height(8.dp))
                // The smaller 11.sp size and textMuted colour keep the version label less prominent
                // than the tagline.
                Text(text = "نسخهٔ $APP_VERSION", color = textMuted, fontSize = 11.sp)
            }
        }
    }
}

/** A round portrait that tilts with a drag and springs back, with sparkles drifting up over it. */
@Composable
internal fun CreatorPortrait() {
    val scope = rememberCoroutineScope()
    val tiltX = remember { Animatable(0f) }
    val tiltY = remember { Animatable(0f) }
    val sparks = remember {
        val r = Random(724)
        List(18) { Spark(r.nextFloat(), r.nextFloat(), 1.5f + r.nextFloat() * 2.5f, 0.5f + r.nextFloat(), 0.02f + r.nextFloat() * 0.04f, 0.4f + r.nextFloat() * 0.6f, if (it % 2 == 0) Color.White else Color(0xFF9BE7FF)) }
    }
    val time by rememberInfiniteTransition(label = "sparks").animateFloat(
        0f, 1f, infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart), label = "t",
    )
    Box(
        Modifier.size(200.dp).pointerInput(Unit) {
            detectDragGestures(
                onDragEnd = { scope.launch { tiltX.animateTo(0f) }; scope.launch { tiltY.animateTo(0f) } },
            ) { change, drag -> change.consume(); scope.launch { tiltCreatorPortrait(tiltX, drag, tiltY) } }
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(160.dp).graphicsLayer { rotationX = tiltX.value; rotationY = tiltY.value; cameraDistance = 12f * density }
                .clip(CircleShape).background(BrandGradients.primary),
            contentAlignment = Alignment.Center,
        ) {
            Text("۷۲۴", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        }
        Canvas(Modifier.size(200.dp)) {
            sparks.forEach { s ->
                val y = ((s.y0 - time * s.speed) % 1f + 1f) % 1f
                val x = s.x + sin((time + s.y0) * 6.283f) * s.drift
                drawCircle(s.color.copy(alpha = s.alpha * (1f - y)), s.radiusDp * density, Offset(x * size.width, y * size.height))
            }
        }
    }
}
