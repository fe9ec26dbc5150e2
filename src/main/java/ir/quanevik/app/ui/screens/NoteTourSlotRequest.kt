package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: save a slot note -> Api.updateTourSlot (slot id from the pending Note dialog). */
internal suspend fun noteTourSlotRequest(token: String, dlg: CalDialog.Note, note: String): Api.Result =
    Api.updateTourSlot(token, dlg.slot.id, note = note)
