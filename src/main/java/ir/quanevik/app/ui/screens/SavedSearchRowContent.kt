/*
 * Draws one saved search as a tappable row with a search icon, its name, an optional count line
 * and a delete button. The row's tap and the button's press each build an action object from the
 * caller's coroutine scope and token. The delete action also gets the caller's shared list and
 * error states, plus loadSavedSearches, to refresh the list.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.SavedSearch
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.TextPrimary

import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns list and error; this row only hands them to the delete action, and writes to
 * them recompose whatever reads them.
 */
@Composable
internal fun SavedSearchRow(
    scope: CoroutineScope,
    token: String,
    search: SavedSearch,
    onOpen: (SavedSearch) -> Unit,
    haptics: HapticFeedback,
    list: MutableState<List<SavedSearch>>,
    error: MutableState<String?>
) {
    Row(
        // Opening never waits for the checked mark, and its failure never shows.
        modifier = Modifier.fillMaxWidth().clickable(onClick = SavedSearchOpenAction(scope, onOpen, search, token)).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(AppIcons.search, null, modifier = Modifier.size(19.dp), tint = Cyan400)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all width left after the icon and button, so a long name
        // ellipsizes instead of pushing the button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(search.name, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count line and its spacer appear only for a positive newCount; zero hides both,
            // so the name sits alone.
            if (search.newCount > 0) {
                Spacer(Modifier.height(5.dp))
                Text("${fa(search.newCount)} آگهی تازه", color = Cyan400, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The list is reloaded only after the delete succeeds; on failure it stays as it was and
        // the message goes to error.
        MiniButton("حذف", true, onClick = SavedSearchDeleteAction(haptics, scope, token, search, list, error, ::loadSavedSearches))
    }
}
