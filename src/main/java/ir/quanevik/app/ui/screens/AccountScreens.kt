/*
 * Three account screens, each under a shared header, each loading one list from Api when a token
 * arrives and showing it in a LazyColumn: notifications, saved searches and signed-in device
 * sessions. The private list extension turns an Api.Result into mapped rows. On failure it writes
 * the message to the screen's error state and returns null, so each screen keeps its earlier list,
 * or null. Row-level work for saved searches and sessions goes to SavedSearchRow and SessionRow,
 * which get the screen's scope, list and error states. platformLabel maps a platform string to a
 * Persian label, case-insensitively.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.AccountMapper
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppNotification
import ir.quanevik.app.data.DeviceSession
import ir.quanevik.app.data.SavedSearch
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reads the array [key] of a successful answer through [map]; a failure leaves its message in [error]. */
private fun <T> Api.Result.list(key: String, error: MutableState<String?>, map: (JSONObject) -> T): List<T>? {
    // A failed call returns null before the body is read, so callers can tell a failure (null)
    // from an empty array (empty list).
    if (!ok) { error.value = this.error; return null }
    val arr = body?.optJSONArray(key)
    // A missing array gives the range 0 until 0, so arr!! is never reached. Elements that are not
    // objects, or for which map returns null, are dropped by mapNotNull. Example: an array of
    // object, 5, object yields two items.
    return (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it)?.let(map) }
}

/** The "notifications" route: the user's notifications, newest first; opening one marks it read. */
@Composable
fun NotificationsScreen(token: String, onBack: () -> Unit, onOpen: (AppNotification) -> Unit, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    // null means either not loaded yet or the load failed. The empty state below is drawn only for
    // a non-null empty list, so neither case shows it.
    val items = remember { mutableStateOf<List<AppNotification>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on token, so a new token reloads. On failure list() returns null, which overwrites any
    // earlier list with null.
    LaunchedEffect(token) { items.value = Api.notifications(token).list("items", error, AccountMapper::notification) }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("اعلان‌ها", onBack)
        error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        val list = items.value
        LazyColumn(contentPadding = contentPadding) {
            if (list != null && list.isEmpty()) item {
                Box(
                    modifier = Modifier.fillParentMaxSize().padding(bottom = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // fillParentMaxSize sizes the Box to the list's viewport. The 80dp bottom
                    // padding lifts the centred content 40dp above the viewport middle.
                    EmptyState(
                        "\u0627\u0639\u0644\u0627\u0646\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f",
                        "\u0648\u0642\u062a\u06cc \u0622\u06af\u0647\u06cc\u200c\u062a\u0627\u0646 \u062a\u0623\u06cc\u06cc\u062f \u0634\u0648\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645 \u062a\u0627\u0632\u0647 \u0628\u06cc\u0627\u06cc\u062f \u06cc\u0627 \u0627\u0639\u062a\u0628\u0627\u0631 \u0628\u06af\u06cc\u0631\u06cc\u062f\u060c \u0627\u06cc\u0646\u062c\u0627 \u062e\u0628\u0631\u062f\u0627\u0631 \u0645\u06cc\u200c\u0634\u0648\u06cc\u062f."
                    )
                }
            }
            // Keys are notification ids. LazyColumn requires them to be unique, and they keep each
            // row's state tied to its notification as the list changes.
            items(list.orEmpty(), key = { it.id }) { n ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Opened once the read mark is in: leaving this screen cancels its scope.
                        scope.launch {
                            // The call runs only for an unread item, and its result is not
                            // checked. The local copy below is flipped to read either way, before
                            // onOpen runs.
                            if (!n.read) Api.markNotificationRead(token, n.id)
                            // Assigning a new list makes the state change observable. Only the
                            // entry with the tapped id changes.
                            items.value = items.value?.map { if (it.id == n.id) it.copy(read = true) else it }
                            onOpen(n)
                        }
                    }.padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Unread items get a dot in the accent colour; read ones get a dot faded to
                    // 30% alpha. The title weight below follows the same flag.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(if (n.read) textMuted.copy(alpha = 0.3f) else cyan400))
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(n.title, color = textPrimary, fontSize = 13.sp, fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold)
                        n.body?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
                        n.createdAtText?.let { Text(it, color = textMuted, fontSize = 10.sp) }
                    }
                }
            }
        }
    }
}

/** Loads the user's saved searches into [list]; a failure leaves its message in [error]. */
suspend fun loadSavedSearches(token: String, list: MutableState<List<SavedSearch>>, error: MutableState<String?>) {
    // Only a successful load replaces list. On failure the previous contents stay and only error
    // changes.
    Api.savedSearches(token).list("items", error, AccountMapper::savedSearch)?.let { list.value = it }
}

/** The "saved-searches" route: open one (its query runs in search) or delete it. */
@Composable
fun SavedSearchesScreen(token: String, onBack: () -> Unit, onOpen: (SavedSearch) -> Unit, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    val list = remember { mutableStateOf<List<SavedSearch>>(emptyList()) }
    // Needed because list starts as an empty list rather than null. Without it, "not fetched yet"
    // could not be told from "fetched and empty".
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // loaded turns true after the attempt whether or not it succeeded. A failed first load
    // therefore shows the error text and the empty state together.
    LaunchedEffect(token) { loadSavedSearches(token, list, error); loaded.value = true }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("جستجوهای ذخیره‌شده", onBack)
        error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        LazyColumn(contentPadding = contentPadding) {
            if (loaded.value && list.value.isEmpty()) item {
                Box(
                    modifier = Modifier.fillParentMaxSize().padding(bottom = 80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    EmptyState(
                        "\u062c\u0633\u062a\u062c\u0648\u06cc \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647\u200c\u0627\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f",
                        "\u062f\u0631 \u0635\u0641\u062d\u0647\u0654 \u062c\u0633\u062a\u062c\u0648\u060c \u0628\u0639\u062f \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u06cc\u0644\u062a\u0631\u0647\u0627 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc\u062f \u0622\u0646 \u0631\u0627 \u0630\u062e\u06cc\u0631\u0647 \u06a9\u0646\u06cc\u062f \u062a\u0627 \u0627\u0632 \u0622\u06af\u0647\u06cc\u200c\u0647\u0627\u06cc \u062a\u0627\u0632\u0647 \u062e\u0628\u0631\u062f\u0627\u0631 \u0634\u0648\u06cc\u062f."
                    )
                }
            }
            // Each row gets this screen's scope, list and error states, so any change a row makes
            // lands in this screen's state.
            items(list.value, key = { it.id }) { s -> SavedSearchRow(scope, token, s, onOpen, haptics, list, error) }
        }
    }
}

/** The "sessions" route: the devices signed in to this account; any but this one can be signed out. */
@Composable
fun SessionsScreen(token: String, onBack: () -> Unit, contentPadding: PaddingValues) {
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf<List<DeviceSession>>(emptyList()) }
    // A single nullable id shared by every row, so at most one session is marked busy at a time.
    val busyId = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // With no loaded flag there is no empty state here. An empty or failed load shows only the
    // header and any error.
    LaunchedEffect(token) { Api.sessions(token).list("items", error, AccountMapper::session)?.let { list.value = it } }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("دستگاه‌های واردشده", onBack)
        error.value?.let { Text(it, color = dangerRose, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp)) }
        LazyColumn(contentPadding = contentPadding) {
            items(list.value, key = { it.id }) { s -> SessionRow(s, scope, token, busyId, list, error) }
        }
    }
}

/** A session's platform in words. */
internal fun platformLabel(platform: String?): String = when (platform?.lowercase()) {
    "android" -> "اندروید"
    "ios" -> "آی‌اواس"
    "web" -> "وب"
    else -> "دستگاه دیگر"
}
