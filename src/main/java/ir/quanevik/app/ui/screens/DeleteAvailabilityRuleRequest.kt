package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AvailabilityRule

/** Calendar body: availability delete -> Api.deleteAvailabilityRule (id from the row). */
internal suspend fun deleteAvailabilityRuleRequest(token: String, row: AvailabilityRule): Api.Result =
    Api.deleteAvailabilityRule(token, row.id)
