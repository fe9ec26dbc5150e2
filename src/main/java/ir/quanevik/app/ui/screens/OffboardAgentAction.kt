/*
 * A callable that, when invoked, stores its agent in the shared offboard state so readers of that
 * state see the selection.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.AgencyAgent

// Marks [agent] as the one to offboard.
internal class OffboardAgentAction(
    private val agent: AgencyAgent,
    private val offboardForState: MutableState<AgencyAgent?>,
) : () -> Unit {
    override fun invoke() {
        offboardForState.value = agent
    }
}
