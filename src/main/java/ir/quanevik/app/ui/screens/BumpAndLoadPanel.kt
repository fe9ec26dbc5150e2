/*
 * Bumps listing id on the server, then reloads the panel for route by handing the same Compose
 * states to loadPanel.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.DashboardStats
import ir.quanevik.app.data.Lead
import ir.quanevik.app.data.MyListing
import ir.quanevik.app.data.PackagesView

internal suspend fun bumpAndLoadPanel(
    token: String,
    id: Int,
    route: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    dashboard: MutableState<DashboardStats?>,
    listings: MutableState<List<MyListing>>,
    leads: MutableState<List<Lead>>,
    stages: MutableState<List<Pair<String, String>>>,
    counts: MutableState<Map<String, Int?>>,
    walletBalance: MutableState<Long?>,
    packages: MutableState<PackagesView?>
) {
    // The result of bump is not checked, so the panel is reloaded whether or not the bump
    // succeeded.
    Api.bump(token, id)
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
}
