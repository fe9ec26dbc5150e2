package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.TourSlot

/**
 * Deferred delete of this slot; nothing is sent until the lambda runs.
 */
private fun deleteTourSlotCall(token: String, slot: TourSlot): suspend () -> Api.Result =
    { Api.deleteTourSlot(token, slot.id) }
