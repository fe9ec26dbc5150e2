package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: record a slot outcome -> Api.updateTourSlot (slot id from the pending Outcome dialog). */
internal suspend fun outcomeTourSlotRequest(token: String, dlg: CalDialog.Outcome, outcome: String, note: String): Api.Result =
    Api.updateTourSlot(token, dlg.slot.id, outcome = outcome, outcomeNote = note)
