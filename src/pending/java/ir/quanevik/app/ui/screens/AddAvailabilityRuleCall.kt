package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/**
 * propertyId may be null; arguments pass straight through when the lambda runs.
 */
private fun addAvailabilityRuleCall(
    token: String,
    weekday: Int,
    start: String,
    end: String,
    minutes: Int,
    propertyId: Int?,
    mode: String,
    capacity: Int,
): suspend () -> Api.Result =
    { Api.addAvailabilityRule(token, weekday, start, end, minutes, propertyId, mode, capacity) }
