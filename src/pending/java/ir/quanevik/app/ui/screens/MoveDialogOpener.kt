package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.TourSlot

/**
 * Setting dialog replaces whatever dialog is currently shown; only one is held.
 */
private fun moveDialogOpener(slot: TourSlot, dialog: MutableState<CalDialog?>): () -> Unit =
    { dialog.value = CalDialog.Move(slot) }
