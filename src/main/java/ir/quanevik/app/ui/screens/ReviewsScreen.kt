/*
 * Shows the reviews of one target and lets a signed-in user post a new one. loadReviews fills
 * shared state holders (list, average, total, error) from Api.reviews. ReviewsScreen owns those
 * holders and runs loadReviews once per target. When the form is sent, it hands the same holders,
 * plus the form's rating, text, sending and done states, to sendReview. The list area shows a
 * spinner until the first load ends, then either an empty message or one card per review.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.Screen
import java.util.Locale
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import ir.quanevik.app.ui.theme.warningAmber
import kotlinx.coroutines.launch

/** Reads a target's reviews, their average and count into the given states. */
suspend fun loadReviews(
    targetType: String,
    targetId: Int,
    items: MutableState<List<ReviewItem>>,
    average: MutableState<Double>,
    total: MutableIntState,
    error: MutableState<String?>,
) {
    val r = Api.reviews(targetType, targetId)
    val body = r.body
    // A failed call or a missing body only sets error and returns. Items, average and total keep
    // what they held, so a list from an earlier load stays on screen under the error.
    if (!r.ok || body == null) { error.value = r.error; return }
    val arr = body.optJSONArray("items")
    // A missing "items" array gives the range 0 until 0, so the list becomes empty and the arr!!
    // inside the lambda is never reached.
    items.value = (0 until (arr?.length() ?: 0)).map { i ->
        val o = arr!!.getJSONObject(i)
        // Fields map by position to ReviewItem: id, rating, text, authorName, dateText. authorName
        // uses optString, while text and dateText go through optStr, and the card below treats
        // text and dateText as optional.
        ReviewItem(o.optInt("id"), o.optInt("rating"), o.optStr("text"), o.optString("authorName"), o.optStr("dateText"))
    }
    // A missing or non-numeric average falls back to 0.0.
    average.value = body.optDouble("average", 0.0)
    // With no total from the server, the count of parsed items is used; for example, three items
    // and no total give 3. items.value must be assigned first for this default to match the new
    // list.
    total.intValue = body.optInt("total", items.value.size)
    // Cleared only after a successful read, so a later success hides an earlier error message.
    error.value = null
}

/** Screen.Reviews: what people wrote about a target, its average, and a form to add one. */
@Composable
fun ReviewsScreen(token: String?, target: Screen.Reviews, onBack: () -> Unit, onLogin: () -> Unit, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    // These holders live as long as this screen entry. The same holder objects are passed to
    // loadReviews and sendReview, which write into them.
    val items = remember { mutableStateOf<List<ReviewItem>>(emptyList()) }
    val average = remember { mutableDoubleStateOf(0.0) }
    val total = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // True only until the first loadReviews call returns, whether it succeeds or fails; later
    // loads never set it again.
    val loading = remember { mutableStateOf(true) }
    // The star picker starts at five stars.
    val rating = remember { mutableIntStateOf(5) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // Set by the send path. Any edit to the text clears it, so the success line disappears once
    // the user starts a new review.
    val done = remember { mutableStateOf(false) }
    // Keyed on target, so opening the screen for another target reruns the load while keeping the
    // same state holders.
    LaunchedEffect(target) {
        loadReviews(target.targetType, target.targetId, items, average, total, error)
        loading.value = false
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("نظرها دربارهٔ ${target.name}", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                    // Locale.US fixes the decimal point and digits of the one-decimal average
                    // whatever the device locale; for example, 3.0 is formatted as "3.0".
                    Text("${fa(String.format(Locale.US, "%.1f", average.value))} از ۵", color = warningAmber, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("${fa(total.intValue)} نظر", color = textSecondary, fontSize = 12.sp)
                }
            }
            item {
                Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("امتیاز شما:", color = textSecondary, fontSize = 13.sp)
                        (1..5).forEach { n ->
                            Text(
                                if (n <= rating.intValue) "★" else "☆", color = warningAmber, fontSize = 24.sp,
                                modifier = Modifier.clickable { rating.intValue = n }.padding(horizontal = 3.dp),
                            )
                        }
                    }
                    FormTextField(null, text.value, { text.value = it; done.value = false }, "تجربه‌تان را بنویسید…", singleLine = false, minHeight = 80)
                    // One error line serves both the load and the send paths, since both write the
                    // same error state.
                    error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
                    if (done.value) Text("نظر شما ثبت شد.", color = cyan400, fontSize = 12.sp)
                    PrimaryButton("ثبت نظر", sending.value, modifier = Modifier.fillMaxWidth()) {
                        // Without a token, the button asks for login instead of sending.
                        if (token == null) onLogin()
                        else {
                            // Set before the coroutine starts so the button shows its busy state
                            // at once. The same sending state is handed to sendReview along with
                            // the form states.
                            sending.value = true
                            scope.launch {
                                sendReview(token, target.targetType, target.targetId, rating, text, sending, done, items, average, total, error)
                            }
                        }
                    }
                }
            }
            when {
                // The loading branch wins even when items already exist, so neither the empty
                // message nor the cards appear before the first load has finished.
                loading.value -> item {
                    Box(modifier = Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp), color = cyan400, strokeWidth = 2.dp)
                    }
                }
                // Shown only when loading is done and the list is empty. Otherwise each review
                // gets a card keyed by its id, and LazyColumn requires those ids to be unique.
                items.value.isEmpty() -> item {
                    EmptyState("هنوز نظری نیست", "اولین نفری باشید که تجربه\u200cاش را می\u200cنویسد.")
                }
                else -> items(items.value, key = { it.id }) { r ->
                    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp), radius = 18.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(r.authorName, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Out-of-range ratings are clamped for display; for example, 7 shows
                            // five stars and -2 shows none.
                            Text("★".repeat(r.rating.coerceIn(0, 5)), color = warningAmber, fontSize = 13.sp)
                        }
                        // The text line and the date line are each omitted when null.
                        r.text?.let { Text(it, color = textSecondary, fontSize = 13.sp, lineHeight = 22.sp) }
                        r.dateText?.let { Text(it, color = textMuted, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}
