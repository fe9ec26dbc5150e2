package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: save a slot note -> Api.updateTourSlot (slot id from the pending Note dialog). */
internal suspend fun noteTourSlotRequest(token: String, dlg: CalDialog, note: String): Api.Result =
    Api.updateTourSlot(token, (dlg as CalDialog.Note).slot.id, note = note)
