package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.TimeOff

/** Calendar body: time-off delete -> Api.deleteTimeOff (id from the row). */
internal suspend fun deleteTimeOffRequest(token: String, row: TimeOff): Api.Result =
    Api.deleteTimeOff(token, row.id)
