package ir.quanevik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Getters and setters that read and write the screen's delegated state values.

private fun getMe(meDelegate: MutableState<JSONObject?>): JSONObject? = meDelegate.value

/**
 * JSONObject does not override equals, so under the default structural policy only a different
 * instance counts as a change. Mutating the held object in place and setting it back will not
 * recompose readers.
 */
private fun setMe(meDelegate: MutableState<JSONObject?>, value: JSONObject?) {
    meDelegate.value = value
}

private fun getIdentity(identityDelegate: MutableState<JSONObject?>): JSONObject? = identityDelegate.value

private fun setIdentity(identityDelegate: MutableState<JSONObject?>, value: JSONObject?) {
    identityDelegate.value = value
}

private fun setAvailability(availabilityDelegate: MutableState<JSONObject?>, value: JSONObject?) {
    availabilityDelegate.value = value
}

private fun getAvailability(availabilityDelegate: MutableState<JSONObject?>): JSONObject? = availabilityDelegate.value

private fun getStats(statsDelegate: MutableState<JSONObject?>): JSONObject? = statsDelegate.value

private fun setStats(statsDelegate: MutableState<JSONObject?>, value: JSONObject?) {
    statsDelegate.value = value
}

private fun getMine(mineDelegate: MutableState<List<SupportTicket>>): List<SupportTicket> = mineDelegate.value

/**
 * An equal list with the same contents counts as no change under the default structural policy.
 */
private fun setMine(mineDelegate: MutableState<List<SupportTicket>>, value: List<SupportTicket>) {
    mineDelegate.value = value
}

private fun getQuickReplies(quickRepliesDelegate: MutableState<List<String>>): List<String> = quickRepliesDelegate.value

private fun setQuickReplies(quickRepliesDelegate: MutableState<List<String>>, value: List<String>) {
    quickRepliesDelegate.value = value
}

/**
 * intValue keeps the count unboxed.
 */
private fun getPendingAccess(pendingAccessDelegate: MutableIntState): Int = pendingAccessDelegate.intValue

private fun setPendingAccess(pendingAccessDelegate: MutableIntState, value: Int) {
    pendingAccessDelegate.intValue = value
}

private fun getLoading(loadingDelegate: MutableState<Boolean>): Boolean = loadingDelegate.value

private fun setLoading(loadingDelegate: MutableState<Boolean>, value: Boolean) {
    loadingDelegate.value = value
}

private fun getReloadKey(reloadKeyDelegate: MutableIntState): Int = reloadKeyDelegate.intValue

/**
 * An Int write only invalidates readers when the number differs, so a reload needs a new value
 * rather than the same one written again.
 */
private fun setReloadKey(reloadKeyDelegate: MutableIntState, value: Int) {
    reloadKeyDelegate.intValue = value
}

private fun getShowReplies(showRepliesDelegate: MutableState<Boolean>): Boolean = showRepliesDelegate.value

private fun setShowReplies(showRepliesDelegate: MutableState<Boolean>, value: Boolean) {
    showRepliesDelegate.value = value
}
