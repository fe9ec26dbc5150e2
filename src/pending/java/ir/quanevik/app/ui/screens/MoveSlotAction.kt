package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.AvailabilityRule
import ir.quanevik.app.data.TimeOff
import ir.quanevik.app.data.TourSlot
import kotlinx.coroutines.CoroutineScope

/**
 * Returns a handler that takes the target status. Each call runs act with this slot's update
 * request and a success text built from that same status, so message and request agree.
 */
private fun moveSlotAction(
    token: String, slot: TourSlot, scope: CoroutineScope, busy: MutableState<Boolean>,
    error: MutableState<String?>, flash: MutableState<String?>, dialog: MutableState<CalDialog?>,
    rules: MutableState<List<AvailabilityRule>>, timeOff: MutableState<List<TimeOff>>,
    rulesLoaded: MutableState<Boolean>, loadingWeek: MutableState<Boolean>,
    weekStart: MutableState<String>, slots: MutableState<List<TourSlot>>,
): (String) -> Unit = { next ->
    // The two boolean flags of act keep their default values
    act(
        scope, busy, error, flash, dialog, token, rules, timeOff, rulesLoaded,
        loadingWeek, weekStart, slots,
        success = statusMessage(next), call = updateTourSlotCall(token, slot, next),
    )
}
