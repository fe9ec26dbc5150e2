package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textPrimary

/**
 * Lazy-list item content kept as one top-level lambda, so every use passes the same instance. It
 * centres a 28dp spinner in a full-width row padded 40dp on all sides.
 */
internal val loadingItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = cyan400, strokeWidth = 2.5.dp)
    }
}

/**
 * Only horizontal padding is set, so any vertical gap around this header has to come from
 * neighbouring items.
 */
internal val paymentPlanHeaderItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    Text("پلان پرداخت", modifier = Modifier.padding(horizontal = 20.dp), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

internal val spacerItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(10.dp))
}

/**
 * This draws the same spinner as loadingItem, so a style change has to be made in both.
 */
internal val secondLoadingItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = cyan400, strokeWidth = 2.5.dp)
    }
}
