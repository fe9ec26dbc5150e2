package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.TextPrimary

// The footer drawn below a media tab: an optional error message, a load-more button,
// and a loading indicator while more items arrive.

@Composable
private fun TabFooter(err: String?, hasMore: Boolean, loadingMore: Boolean, onMore: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp)) {
        if (err != null) {
            // The error sits above the button and can show together with it; the spacer is added
            // only when an error is present.
            Text(err, color = DangerRose, fontSize = 11.sp, lineHeight = 19.sp); Spacer(Modifier.height(8.dp))
        }
        // Nothing appears here when hasMore is false, even if loadingMore is true, so the spinner
        // only ever shows inside this button.
        if (hasMore) {
            // Taps are disabled while loadingMore is true, so repeated taps cannot call onMore
            // again before the current load ends.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White.copy(alpha = 0.07f))
                    .clickable(enabled = !loadingMore, onClick = onMore)
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner and the label change together.
                if (loadingMore) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = Cyan400, strokeWidth = 2.dp)
                    Spacer(Modifier.width(9.dp))
                }
                Text(if (loadingMore) "در حال بارگذاری…" else "بیشتر", color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
