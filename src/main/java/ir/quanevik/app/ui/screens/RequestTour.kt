/*
 * Requests a virtual tour for listing id and updates the panel states according to the outcome. On
 * success it reloads the panel through loadPanel; on failure it shows a tour message and flags
 * whether credit is missing.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.DashboardStats
import ir.quanevik.app.data.Lead
import ir.quanevik.app.data.MyListing
import ir.quanevik.app.data.PackagesView

internal suspend fun requestTour(
    token: String,
    id: Int,
    tourBusyId: MutableState<Int?>,
    route: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    dashboard: MutableState<DashboardStats?>,
    listings: MutableState<List<MyListing>>,
    leads: MutableState<List<Lead>>,
    stages: MutableState<List<Pair<String, String>>>,
    counts: MutableState<Map<String, Int?>>,
    walletBalance: MutableState<Long?>,
    packages: MutableState<PackagesView?>,
    tourMessage: MutableState<String?>,
    tourNeedsCredit: MutableState<Boolean>
) {
    val r = Api.requestVirtualTour(token, id)
    // This is cleared before branching, so the busy marker ends on both success and failure.
    tourBusyId.value = null
    if (r.ok) {
        loadPanel(
            route,
            token,
            loading,
            error,
            dashboard,
            listings,
            leads,
            stages,
            counts,
            walletBalance,
            packages
        )
    } else {
        // The failure is reported through tourMessage instead of the general error state.
        error.value = null
        // A fixed fallback text is used when the response carries no error.
        tourMessage.value = r.error ?: "ثبت درخواست تور ناموفق بود."
        // The server reports a missing tour credit with this code
        tourNeedsCredit.value = r.body?.optString("code") == "NO_CREDIT"
    }
}
