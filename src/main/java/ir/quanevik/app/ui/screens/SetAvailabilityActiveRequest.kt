package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AvailabilityRule

/** Calendar body: availability toggle -> Api.setAvailabilityActive (id from the row). */
internal suspend fun setAvailabilityActiveRequest(token: String, row: AvailabilityRule, active: Boolean): Api.Result =
    Api.setAvailabilityActive(token, row.id, active)
