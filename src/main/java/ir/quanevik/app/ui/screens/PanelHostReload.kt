/*
 * Reruns loadPanel for the given route and token, writing results into the state holders the
 * caller passed in; the class only bundles those arguments for a later suspend call.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.DashboardStats
import ir.quanevik.app.data.Lead
import ir.quanevik.app.data.MyListing
import ir.quanevik.app.data.PackagesView

internal class PanelHostReload(
    val route: String,
    val token: String,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val dashboard: MutableState<DashboardStats?>,
    val listings: MutableState<List<MyListing>>,
    val leads: MutableState<List<Lead>>,
    val stages: MutableState<List<Pair<String, String>>>,
    val counts: MutableState<Map<String, Int?>>,
    val walletBalance: MutableState<Long?>,
    val packages: MutableState<PackagesView?>,
) {
    suspend fun run() {
        // Same argument order as the reload in PanelHostLeadStage after a successful stage change.
        loadPanel(route, token, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages)
    }
}
