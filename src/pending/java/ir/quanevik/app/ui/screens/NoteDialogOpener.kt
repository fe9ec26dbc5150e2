package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.TourSlot

/**
 * Overwrites any open dialog, since the state holds a single CalDialog.
 */
private fun noteDialogOpener(slot: TourSlot, dialog: MutableState<CalDialog?>): () -> Unit =
    { dialog.value = CalDialog.Note(slot) }
