package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.InfoChip
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import org.json.JSONObject

/**
 * Lazy-list item content kept as one top-level lambda, so every use passes the same instance. It
 * centres a 28dp spinner in a full-width row padded 40dp on all sides.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = cyan400, strokeWidth = 2.5.dp)
    }
}

/**
 * Only horizontal padding is set, so any vertical gap around this header has to come from
 * neighbouring items.
 */
internal val paymentPlanHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text("پلان پرداخت", modifier = Modifier.padding(horizontal = 20.dp), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(10.dp))
}

/** Screen.Project: a building project with its units and payment plan, as the server describes it. */
@Composable
fun ProjectScreen(slug: String, onBack: () -> Unit, contentPadding: PaddingValues) {
    var project by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(slug) {
        val r = Api.project(slug)
        project = r.body?.optJSONObject("project")
        if (project == null) error = r.error ?: "پروژه پیدا نشد."
    }
    val p = project
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(p?.optString("title") ?: "پروژه", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            when {
                error != null -> item { EmptyState("پروژه در دسترس نیست", error!!) }
                p == null -> item(content = loadingItem)
                else -> {
                    item {
                        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            p.optStr("coverImage")?.let {
                                AsyncImage(it, null, Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
                            }
                            Text(listOfNotNull(p.optStr("developer"), p.optStr("city"), p.optStr("district")).joinToString(" · "), color = textSecondary, fontSize = 13.sp)
                            p.optStr("deliveryText")?.let { InfoChip("تحویل: $it") }
                            p.optStr("description")?.let { Text(it, color = textSecondary, fontSize = 13.sp, lineHeight = 22.sp) }
                        }
                    }
                    item { Text("واحدها", modifier = Modifier.padding(horizontal = 20.dp), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                    val units = p.optJSONArray("units")
                    for (i in 0 until (units?.length() ?: 0)) item {
                        val u = units!!.getJSONObject(i)
                        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), radius = 18.dp) {
                            Text(u.optString("title"), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                u.optStr("areaBuilt")?.let { InfoChip("${fa(it)} متر") }
                                u.optStr("bedrooms")?.let { InfoChip("${fa(it)} خواب") }
                                if (!u.optBoolean("available", true)) InfoChip("فروخته شد", color = textMuted)
                            }
                            u.optStr("priceText")?.let { Text(it, color = cyan400, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                    val plan = p.optJSONArray("paymentPlan")
                    if (plan != null && plan.length() > 0) {
                        item(content = spacerItem)
                        item(content = paymentPlanHeaderItem)
                        for (i in 0 until plan.length()) item {
                            val step = plan.getJSONObject(i)
                            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                                Text(step.optString("title"), color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                                Text("${fa(step.optInt("percent"))}٪", color = textPrimary, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
