/*
 * Draws one lead as a card in Jetpack Compose: a header, an optional property line and message, a
 * footer, optional call and stage-change actions, and a notes panel that folds open. All mutable
 * state comes from the caller as MutableState objects, and the small action classes below write to
 * it when tapped. openNotesId holds one lead id, so at most one card that shares it has its notes
 * open at a time. A stage change opens that card's notes and sets awaitingStage. Sending a note
 * toggles sending and, on success, increments notesTick.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.data.Lead
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.InfoChip
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.DangerRose
import ir.quanevik.app.ui.theme.SuccessGreen
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import ir.quanevik.app.ui.theme.TextSecondary

import ir.quanevik.app.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one lead together with state owned by the caller. The MutableState and MutableIntState
 * fields are the same objects that Render hands to the action classes. Render mostly reads them,
 * and the actions write them. busyLeadId marks a lead whose stage buttons are disabled.
 */
internal class LeadCardContent(
    private val lead: Lead,
    private val onCall: ((String) -> Unit)?,
    private val onChangeStage: ((Int, String) -> Unit)?,
    private val stages: List<Pair<String, String>>,
    private val authToken: String,
    private val scope: CoroutineScope,
    private val busyLeadId: Int?,
    private val haptics: HapticFeedback,
    private val openNotesId: MutableState<Int?>,
    private val awaitingStage: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val notesError: MutableState<String?>,
    private val notes: MutableState<List<LeadNote>>,
    private val notesLoading: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val notesTick: MutableIntState,
) {
    /**
     * Declared on ColumnScope so its children go straight into the caller's Column. Callers must
     * therefore invoke it from inside a Column, for example with(content) { Render() }.
     */
    @Composable
    fun ColumnScope.Render() {
        // Header: name + stage chip
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name and phone column all the leftover width, so the stage chip
            // keeps its natural size at the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(lead.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Only the displayed phone goes through fa. CallLeadAction passes the raw
                // lead.phone.
                Text(fa(lead.phone), color = Cyan400, fontSize = 12.sp)
            }
            InfoChip(lead.stageText, color = Cyan400, bg = Cyan400.copy(alpha = 0.12f))
        }

        // Copying the value into a local lets the null check smart-cast, so Text receives a
        // non-null String.
        val prop = lead.propertyTitle
        if (prop != null) {
            Spacer(Modifier.height(10.dp))
            Text(prop, color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        val msg = lead.message
        if (msg != null) {
            Spacer(Modifier.height(8.dp))
            // Long messages are cut to three lines and end with an ellipsis.
            Text(msg, color = TextMuted, fontSize = 11.sp, lineHeight = 20.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }

        // Footer: created date + assigned agent
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(lead.createdAtText, color = TextMuted, fontSize = 10.sp)
            val agent = lead.agentName
            if (agent != null) Text("مشاور: $agent", color = TextMuted, fontSize = 10.sp)
        }

        // Quick actions: call + change stage
        if (onCall != null || onChangeStage != null) {
            Spacer(Modifier.height(12.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.07f)))
            Spacer(Modifier.height(12.dp))
        }
        if (onCall != null) {
            // Keyed on onCall and lead, so the handler is rebuilt when either one changes and
            // never dials a previous lead's phone.
            val onClickCall = remember(onCall, lead) { CallLeadAction(onCall, lead) }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
                    .background(SuccessGreen.copy(alpha = 0.12f))
                    .clickable(onClick = onClickCall)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AppIcons.phone, contentDescription = null, tint = SuccessGreen, modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(7.dp))
                Text("تماس", color = SuccessGreen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }

        // When stages is empty, the label and the grid are both skipped, even if onChangeStage is
        // set.
        if (onChangeStage != null && stages.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("انتقال به مرحله\u0654:", color = TextMuted, fontSize = 10.sp)
            Spacer(Modifier.height(7.dp))
            // Removes the lead's current stage by comparing each pair's value (first) with
            // lead.stage. For example, five stages with one current leave four buttons, and
            // chunked(3) splits them into rows of three and one.
            val others = stages.filter { it.first != lead.stage }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                others.chunked(3).forEach { row ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Each pair splits into value, sent to onChangeStage, and label, shown on
                        // the button. Each button's remembered action is keyed on its own value.
                        row.forEach { (value, label) ->
                            val onClickStage = remember(haptics, lead, onChangeStage, value) { StageChangeAction(haptics, lead, onChangeStage, value, openNotesId, awaitingStage) }
                            Box(
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(11.dp))
                                    .background(Color.White.copy(alpha = 0.06f))
                                    .clickable(enabled = busyLeadId != lead.id, onClick = onClickStage)
                                    .padding(vertical = 9.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // While busyLeadId equals this lead's id, the button's clickable
                                // is disabled and its text is muted. Cards for other leads stay
                                // active.
                                Text(label, color = if (busyLeadId != lead.id) TextSecondary else TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                        // pad a partial row so cells stay equal width
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }

        // ── Notes panel ──
        val isOpen = openNotesId.value == lead.id
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.07f)))
        Spacer(Modifier.height(6.dp))
        // Keyed on isOpen so that a fresh action captures the new state after every toggle. For
        // example, with openNotesId null, a tap sets it to lead.id. The card recomposes with
        // isOpen true, and the next tap sets it back to null.
        val onToggleNotes = remember(isOpen, lead) { ToggleNotesAction(isOpen, lead, openNotesId, draft, notesError) }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onToggleNotes)
                .padding(horizontal = 2.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(AppIcons.chat, contentDescription = null, tint = Cyan400, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(7.dp))
            Text("یادداشت\u200cها", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The count shows only while this card is open and the shared notes list is non-empty.
            if (isOpen && notes.value.isNotEmpty()) { Spacer(Modifier.width(6.dp)); Text("(${fa(notes.value.size)})", color = TextMuted, fontSize = 11.sp) }
            Spacer(Modifier.weight(1f))
            Text(if (isOpen) "▲" else "▼", color = TextMuted, fontSize = 9.sp)
        }

        if (isOpen) {
            Spacer(Modifier.height(4.dp))
            // The branches are checked in order, so loading wins over empty. An empty list shows
            // the spinner during a load and the empty text only after it.
            when {
                notesLoading.value -> Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Cyan400, strokeWidth = 2.dp)
                }
                notes.value.isEmpty() -> Text(
                    "هنوز یادداشتی برای این استعلام ثبت نشده.",
                    color = TextMuted, fontSize = 11.sp, lineHeight = 20.sp,
                )
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    notes.value.forEach { n -> LeadNoteRow(n) }
                }
            }

            // Any error appears below whichever branch was drawn: spinner, empty text or list.
            val err = notesError.value
            if (err != null) {
                Spacer(Modifier.height(8.dp))
                Text(err, color = DangerRose, fontSize = 11.sp, lineHeight = 20.sp)
            }

            Spacer(Modifier.height(12.dp))
            // Remembered without keys. Every keystroke writes the new text into draft.value.
            val onDraftChange = remember { DraftChange(draft) }
            FormTextField(null, draft.value, onDraftChange, "یادداشت تازه بنویسید…", singleLine = false, minHeight = 56)
            Spacer(Modifier.height(8.dp))
            // Enabled only when the draft has non-whitespace text; a draft of "  " keeps the
            // button disabled. While sending, the label switches to the in-progress text.
            PrimaryButton(
                label = if (sending.value) "در حال ارسال…" else "ثبت یادداشت",
                loading = sending.value, enabled = draft.value.isNotBlank(),
                onClick = remember(authToken, scope, lead) { SendNoteAction(lead, authToken, scope, sending, draft, notesError, notesTick) },
            )
        }
    }
}

/** Hands the lead's phone number to the caller's dialer. */
internal class CallLeadAction(private val onCall: (String) -> Unit, private val lead: Lead) : () -> Unit {
    override fun invoke() {
        onCall(lead.phone)
    }
}

/**
 * Moves the lead to [value]. Its notes panel opens and [awaitingStage] asks for the notes again
 * once the panel has reloaded, so the note the server writes for the change shows up.
 */
internal class StageChangeAction(
    private val haptics: HapticFeedback,
    private val lead: Lead,
    private val onChangeStage: (Int, String) -> Unit,
    private val value: String,
    private val openNotesId: MutableState<Int?>,
    private val awaitingStage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The feedback and the state changes happen before onChangeStage is called, so the panel
        // is already open and awaitingStage is already true when the caller's work starts.
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        openNotesId.value = lead.id
        awaitingStage.value = true
        onChangeStage(lead.id, value)
    }
}

/** Opens this lead's notes (closing any other card's) or closes them; the composer starts empty. */
internal class ToggleNotesAction(
    private val isOpen: Boolean,
    private val lead: Lead,
    private val openNotesId: MutableState<Int?>,
    private val draft: MutableState<String>,
    private val notesError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Tapping an open card closes it. Tapping a closed card replaces whatever id was stored,
        // which closes any other card using the same openNotesId. In both cases the draft and
        // error are cleared, so unsent text is discarded.
        openNotesId.value = if (isOpen) null else lead.id
        draft.value = ""
        notesError.value = null
    }
}

/**
 * Adapts the text field's change callback to a write into the shared draft state.
 */
internal class DraftChange(private val draft: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        draft.value = text
    }
}

/** Saves the draft as a note; on success the draft clears and [notesTick] reloads the notes. */
internal class SendNoteAction(
    private val lead: Lead,
    private val token: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val notesError: MutableState<String?>,
    private val notesTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // sending is set before the coroutine starts, so the button shows its sending state
        // immediately, and any old error is cleared.
        sending.value = true
        notesError.value = null
        scope.launch {
            // The draft is read when the coroutine runs and is trimmed first. For example, "  hi
            // \n" is sent as "hi".
            val r = Api.addLeadNote(token, lead.id, draft.value.trim())
            // sending is reset before the result is checked, so it falls back to false on both
            // success and failure.
            sending.value = false
            if (r.ok) {
                draft.value = ""
                // Only the value changes, for example from 3 to 4. Whatever observes notesTick
                // reacts to that change.
                notesTick.intValue++
            } else notesError.value = r.error ?: "ثبت یادداشت ناموفق بود."
        }
    }
}

/** One note of a lead; notes the server wrote itself (stage changes) are muted. */
@Composable
internal fun LeadNoteRow(n: LeadNote) {
    // Notes with auto set get a fainter background (alpha 0.03 instead of 0.06) and muted text.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
            .background(Color.White.copy(alpha = if (n.auto) 0.03f else 0.06f)).padding(10.dp),
    ) {
        Text(n.text, color = if (n.auto) TextMuted else TextPrimary, fontSize = 12.sp, lineHeight = 20.sp)
        // listOfNotNull drops a missing author or time before joining with " · ". For example, a
        // null author with atText "x" gives "x". With both null the result is empty and the meta
        // line is skipped.
        val meta = listOfNotNull(n.author, n.atText).joinToString(" · ")
        if (meta.isNotEmpty()) Text(fa(meta), color = TextMuted, fontSize = 10.sp)
    }
}
