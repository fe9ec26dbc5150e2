package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.TourSlot

/**
 * Sends the same request as updateTourSlotCall, deferred until the lambda is invoked.
 */
private fun confirmUpdateTourSlotCall(token: String, slot: TourSlot, next: String): suspend () -> Api.Result =
    { Api.updateTourSlot(token, slot.id, next) }
