/*
 * Shows the tour report: a single request fetches it when the screen first composes, and the
 * result lands in one of two state holders, the report or an error message. The LazyColumn reads
 * those holders and shows the error, a spinner, or the report. The report view has a totals card,
 * then overpriced listings, most visited listings and per-agent rows. The JSON lists are turned
 * into object lists by objects(). Both listing row types draw through TrPropertyRow, and missing
 * numbers fall back to zero.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.MediaThumbnail
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary
import ir.quanevik.app.ui.theme.WarningAmber
import ir.quanevik.app.ui.theme.dangerRose
import kotlin.math.roundToInt
import org.json.JSONObject

/** 0.375 → «۳۸٪». */
private fun trPercent(rate: Double): String = "${fa((rate * 100).roundToInt())}٪"

/**
 * Gives an empty string for zero or negative counts, so the line ends after the visit counts; for
 * 3 it appends " · " followed by the count and the word for interested.
 */
private fun trInterestedSuffix(interested: Int): String = if (interested > 0) " · ${fa(interested)} علاقه‌مند" else ""

/**
 * With org.json, optJSONArray gives null when the key is absent or not an array, and orEmpty turns
 * that into an empty list; mapNotNull drops any entry that is not an object, so [{"id":1}, 5]
 * yields one object.
 */
private fun objects(o: JSONObject, key: String): List<JSONObject> =
    o.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

/** A listing of the report: its picture, title and one line of numbers in [tint]. */
@Composable
private fun TrPropertyRow(title: String, cover: String?, line: String, tint: Color) {
    // The 20dp horizontal padding matches the section headers, so thumbnails line up with the
    // header text.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        MediaThumbnail(cover, 200f, title.length, RoundedCornerShape(12.dp), Modifier.size(48.dp))
        // weight(1f) gives the text column all the width left after the 48dp thumbnail.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // The title is capped at one line; the numbers line below has no cap and can wrap.
            Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(line, color = tint, fontSize = 11.sp)
        }
    }
}

/** Tour report (route "tour-report"): totals, listings visitors found overpriced, the most visited ones and each agent's numbers. */
@Composable
fun TourReportScreen(token: String, onBack: () -> Unit, contentPadding: PaddingValues) {
    // remember keeps both holders across recompositions, but only while the screen stays in
    // composition; leaving and returning starts from null and fetches again.
    val report = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The Unit key never changes, so the request runs once per entry into composition; a new token
    // passed in later does not trigger a refetch.
    LaunchedEffect(Unit) {
        val r = Api.tourReport(token)
        // On failure only the error is set and the report stays null.
        if (r.ok) report.value = r.body else error.value = r.error
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("گزارش بازدیدها", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val rep = report.value
            // The branch order matters: an error is checked before the null report, so a failed
            // request shows its message instead of a spinner that would never stop.
            when {
                // error.value is read again inside the item, so orEmpty covers the nullable type
                // there.
                error.value != null -> item { Text(error.value.orEmpty(), color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(20.dp)) }
                rep == null -> item {
                    Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp), color = Cyan400, strokeWidth = 2.5.dp)
                    }
                }
                else -> {
                    // A missing totals object becomes an empty one, so every optInt below reads 0
                    // and the card shows zeros instead of failing.
                    val t = rep.optJSONObject("totals") ?: JSONObject()
                    item {
                        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), radius = 18.dp) {
                            Text(
                                "${fa(t.optInt("slots"))} زمان · ${fa(t.optInt("reserved"))} رزرو · ${fa(t.optInt("done"))} انجام‌شده",
                                color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            )
                            Text("${fa(t.optInt("noShow"))} عدم حضور · ${fa(t.optInt("canceled"))} لغو", color = TextSecondary, fontSize = 12.sp)
                            // conversionRate is a fraction that trPercent scales by 100; it
                            // defaults to 0.0 when absent.
                            Text("علاقه‌مندی پس از بازدید: ${trPercent(t.optDouble("conversionRate", 0.0))}", color = SuccessGreen, fontSize = 12.sp)
                        }
                    }
                    val overpriced = objects(rep, "overpriced")
                    // The overpriced header appears only when there are rows, while the two later
                    // headers are always added, even over empty lists.
                    if (overpriced.isNotEmpty()) item {
                        Text("قیمت بالا از نگاه بازدیدکننده‌ها", modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp), color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    // An empty list adds no items here, so with no overpriced listings this
                    // section adds nothing at all.
                    items(overpriced) { p -> OverpricedRow(p) }
                    // Section header for the most-visited listings.
                    item {
                        Text(
                            "پربازدیدترین فایل‌ها",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                            color = TextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // Each most-visited row picks its tint from its own overpriced flag.
                    items(objects(rep, "mostVisited")) { p -> VisitedRow(p) }
                    // Section header for the agent performance list.
                    item {
                        Text(
                            "عملکرد مشاوران",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                            color = TextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // AgentRow has no horizontal padding of its own, unlike TrPropertyRow, so the
                    // wrapping Column gives it the same 20dp inset.
                    items(objects(rep, "agents")) { a -> Column(Modifier.padding(horizontal = 20.dp)) { AgentRow(a) } }
                }
            }
        }
    }
}

/**
 * Row for a listing with "price high" responses, always tinted amber. Missing counts show as
 * zero, and a missing title falls back to the id, or to 0 when that is missing too.
 */
@Composable
private fun OverpricedRow(p: JSONObject) {
    TrPropertyRow(
        title = optStr(p, "title") ?: "فایل #${fa(optIntOrNull(p, "id") ?: 0)}",
        cover = optStr(p, "cover"),
        line = "${fa(optIntOrNull(p, "priceHigh") ?: 0)} نفر گفتند قیمت بالاست" +
            " · ${trPercent(p.optDouble("priceHighRate", 0.0))} از نتیجه‌ها" +
            " · ${fa(optIntOrNull(p, "slots") ?: 0)} بازدید",
        tint = WarningAmber,
    )
    Spacer(Modifier.height(8.dp))
}

/**
 * The amber tint applies only when "overpriced" is true. A missing flag reads as false and
 * gives cyan.
 */
@Composable
private fun VisitedRow(p: JSONObject) {
    // Unlike OverpricedRow, this line counts done against booked visits and adds an interested
    // count only when it is above zero.
    TrPropertyRow(
        title = optStr(p, "title") ?: "فایل #${fa(optIntOrNull(p, "id") ?: 0)}",
        cover = optStr(p, "cover"),
        line = "${fa(optIntOrNull(p, "done") ?: 0)} انجام‌شده از ${fa(optIntOrNull(p, "slots") ?: 0)} بازدید" +
            trInterestedSuffix(optIntOrNull(p, "interested") ?: 0),
        tint = if (p.optBoolean("overpriced")) WarningAmber else Cyan400,
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * Row for one agent. A missing name shows a placeholder.
 */
@Composable
private fun AgentRow(a: JSONObject) {
    // Arrangement.Start follows the layout direction, so in right-to-left layouts the name column
    // starts at the right edge and the rate ends up at the left.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives this column all the width left over, so the rate text at the end
        // keeps its own width while the name and counts wrap.
        Column(Modifier.weight(1f)) {
            Text(
                optStr(a, "name") ?: "بدون نام",
                color = TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // Each missing count shows as zero, so all three parts are always present.
            Text(
                "${fa(optIntOrNull(a, "reserved") ?: 0)} رزرو" +
                    " · ${fa(optIntOrNull(a, "done") ?: 0)} انجام‌شده" +
                    " · ${fa(optIntOrNull(a, "noShow") ?: 0)} عدم حضور",
                color = TextMuted,
                fontSize = 10.sp,
            )
        }
        // A missing conversionRate falls back to 0.0, so it still shows as a percentage rather
        // than an empty cell.
        Text(
            trPercent(a.optDouble("conversionRate", 0.0)),
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
    Spacer(Modifier.height(12.dp))
}
