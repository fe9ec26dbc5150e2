package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.TourSlot

/**
 * Deletion goes through a confirm dialog whose message names the slot's time range and day.
 */
private fun deleteConfirmDialogOpener(
    slot: TourSlot,
    token: String,
    dialog: MutableState<CalDialog?>,
): () -> Unit = {
    dialog.value = CalDialog.Confirm(
        title = "حذف زمان",
        message = "زمان ${timeRange(slot)} از ${dayLabel(slot.day)} حذف شود؟",
        confirmText = "حذف کن",
        action = deleteTourSlotCall(token, slot),
        successMessage = "زمان حذف شد.",
    )
}
