package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.AgencyAgent

// Marks [agent] as the one to allocate for.
internal class AllocateAgentAction(
    private val agent: AgencyAgent,
    private val allocateForState: MutableState<AgencyAgent?>,
) : () -> Unit {
    /**
     * This only records the choice; whatever watches allocateForState reacts to it.
     */
    override fun invoke() {
        allocateForState.value = agent
    }
}
