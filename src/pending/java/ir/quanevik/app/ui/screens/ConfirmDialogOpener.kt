package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.TourSlot

/**
 * Asks before changing status; its success text matches statusMessage for the same target status.
 */
private fun confirmDialogOpener(
    token: String,
    slot: TourSlot,
    dialog: MutableState<CalDialog?>,
): (String, String, String, String) -> Unit = { next, title, message, confirmText ->
    dialog.value = CalDialog.Confirm(
        title = title,
        message = message,
        confirmText = confirmText,
        action = confirmUpdateTourSlotCall(token, slot, next),
        successMessage = "وضعیت شد: ${statusLabel(next)}",
    )
}
