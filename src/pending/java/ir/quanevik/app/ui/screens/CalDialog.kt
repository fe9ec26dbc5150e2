package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.TourSlot

/**
 * Which calendar dialog is open; slot variants carry the slot they act on.
 */
private sealed interface CalDialog {
    object CreateSlots : CalDialog
    object AddRule : CalDialog
    object AddTimeOff : CalDialog
    class Outcome(val slot: TourSlot) : CalDialog
    class Note(val slot: TourSlot) : CalDialog
    class Move(val slot: TourSlot) : CalDialog
    class Conflicts(val items: List<TourSlot>) : CalDialog
    /**
     * Carries its own request as action, so one dialog serves any confirmable call.
     */
    class Confirm(
        val title: String,
        val message: String,
        val confirmText: String,
        val action: suspend () -> Api.Result,
        val success: String,
    ) : CalDialog
}
