package ir.quanevik.app.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.theme.textSecondary

private val DESK_FILTERS = listOf("open" to "باز", "unanswered" to "بی‌پاسخ", "closed" to "بسته", "all" to "همه")

/** The support desk queue: tickets by state, all of the team's or only the caller's; a tap opens one. */
@Composable
fun SupportDeskScreen(token: String, padding: PaddingValues, onBack: () -> Unit, onTicket: (Int) -> Unit) {
    var filter by remember { mutableStateOf("open") }
    var mine by remember { mutableStateOf(false) }
    var tickets by remember { mutableStateOf<List<SupportTicket>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(filter, mine) {
        tickets = null
        val r = Api.supportTickets(token, filter, mine)
        error = if (r.ok) null else r.error.also { Log.w("SupportDesk", "صف تیکت‌ها خوانده نشد: ${r.code} $it") }
        tickets = r.body?.optJSONArray("tickets")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::supportTicketOf) } }.orEmpty()
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("میز پشتیبانی", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DESK_FILTERS.forEach { (key, label) -> SelectChip(label, filter == key, Modifier.weight(1f)) { filter = key } }
        }
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            SelectChip("همهٔ تیم", !mine, Modifier.weight(1f)) { mine = false }
            SelectChip("تیکت‌های من", mine, Modifier.weight(1f)) { mine = true }
        }
        val list = tickets
        when {
            list == null -> SupportLoading()
            error != null -> SupportErrorBox(error!!)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = padding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { Spacer(Modifier.height(6.dp)) }
                // Shown when the ticket queue is empty.
                if (list.isEmpty()) item {
                    Text(
                        text = if (mine) "هیچ تیکتی به شما ارجاع نشده است." else "هیچ تیکت بازی در صف نیست.",
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        color = textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
                items(list, key = { it.id }) { t -> TicketCard(t, agentView = true, mine = mine, onClick = { onTicket(t.id) }) }
                item { Spacer(Modifier.height(6.dp)) }
            }
        }
    }
}
