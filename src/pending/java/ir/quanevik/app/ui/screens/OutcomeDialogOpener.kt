package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.TourSlot

/**
 * Only one dialog exists at a time; this replaces the current one.
 */
private fun outcomeDialogOpener(slot: TourSlot, dialog: MutableState<CalDialog?>): () -> Unit =
    { dialog.value = CalDialog.Outcome(slot) }
