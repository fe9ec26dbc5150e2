package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.TourSlot

/**
 * Builds the status-update request lazily; nothing is sent until the lambda runs.
 */
private fun updateTourSlotCall(token: String, slot: TourSlot, next: String): suspend () -> Api.Result =
    { Api.updateTourSlot(token, slot.id, next) }
