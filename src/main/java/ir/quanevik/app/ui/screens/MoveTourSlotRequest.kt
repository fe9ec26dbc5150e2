package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: move a slot -> Api.updateTourSlot (slot id from the pending Move dialog). */
internal suspend fun moveTourSlotRequest(token: String, dlg: CalDialog.Move, date: String, time: String): Api.Result =
    Api.updateTourSlot(token, dlg.slot.id, date = date, time = time)
