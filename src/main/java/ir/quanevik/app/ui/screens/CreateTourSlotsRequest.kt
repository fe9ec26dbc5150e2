package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api

/** Calendar body: bulk create of tour slots -> Api.createTourSlots. */
internal suspend fun createTourSlotsRequest(token: String, times: List<String>, days: List<String>, rangeFrom: String, rangeTo: String, weekdays: List<Int>, propertyId: Int?, duration: Int, capacity: Int, mode: String, notes: String): Api.Result =
    Api.createTourSlots(token, times, days, rangeFrom, rangeTo, weekdays, propertyId, duration, capacity, mode, notes)
