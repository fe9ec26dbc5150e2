package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.Api

/** Calendar body: copy a week (from the given source to the current week start) -> Api.copyTourWeek. */
internal suspend fun copyTourWeekRequest(token: String, from: String, weekStart: MutableState<String>): Api.Result =
    Api.copyTourWeek(token, from, weekStart.value)
