/*
 * Sends one lead's new stage to the server through Api.setLeadStage, then either reloads the whole
 * panel or shows the server's error. The class bundles the request inputs with every state holder
 * that loadPanel fills, so run can pass them straight through after the call.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.DashboardStats
import ir.quanevik.app.data.Lead
import ir.quanevik.app.data.MyListing
import ir.quanevik.app.data.PackagesView

internal class PanelHostLeadStage(
    val token: String,
    val leadId: Int,
    val newStage: String,
    val leadBusyId: MutableState<Int?>,
    val route: String,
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
        val r = Api.setLeadStage(token, leadId, newStage)
        // Cleared whichever way the call ends, so leadBusyId no longer names this lead even when
        // an error follows.
        leadBusyId.value = null
        if (r.ok) {
            loadPanel(route, token, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages)
        } else error.value = r.error
    }
}
