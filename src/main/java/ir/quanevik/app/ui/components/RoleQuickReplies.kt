package ir.quanevik.app.ui.components

import android.content.Context
import ir.quanevik.app.data.AppPrefs

/**
 * Canned-reply bank for the chat quick-reply chips. There are several sets, not
 * one: what a support agent sends differs from a real estate agent, which
 * differs from what a buyer asks.
 *
 *   - The agent set is handled by [QuickReplies].
 *   - Buyers and support staff get their own small builtin sets. A user's own
 *     edits to such a set override the builtin.
 *
 * [setFor] picks the right set based on the sender's role.
 */
object RoleQuickReplies {

    const val SET_AGENT = "agent"
    const val SET_BUYER = "buyer"
    const val SET_SUPPORT = "support"

    private const val KEY_BUYER = "quick_replies_buyer"
    private const val KEY_SUPPORT = "quick_replies_support"

    private val AGENT_ROLES = setOf("agent", "agency", "admin")

    /**
     * Which set a given role gets. Anything that is not an agent runs the buyer
     * set — EXCEPT support staff, who get their own set. A user who has not
     * published a role yet falls back to [peerRole]: when talking to a plain
     * "user", the sender is taken to be an agent, otherwise a buyer.
     */
    fun setFor(myRole: String?, peerRole: String? = null): String {
        // Trimmed and lowercased, so " Admin " counts as an agent role. Null or blank means no
        // published role.
        val mine = myRole?.trim()?.lowercase().orEmpty()
        if (mine.isNotEmpty()) {
            return when {
                mine == "support" -> SET_SUPPORT
                mine in AGENT_ROLES -> SET_AGENT
                else -> SET_BUYER
            }
        }
        // No published role of our own -> infer from the peer's role: someone
        // messaging a plain user is treated as the agent.
        val peer = peerRole?.trim()?.lowercase().orEmpty()
        // Any other peer role, or none at all, gives the buyer set.
        return if (peer == "user") SET_AGENT else SET_BUYER
    }

    private val BUYER = listOf(
        "قیمت قابل مذاکره است؟",
        "امکان بازدید امروز هست؟",
        "سند چیست؟",
        "هزینهٔ شارژ چقدر است؟",
        "طبقه و آسانسور دارد؟",
    )

    /** Support staff: a "checking" notice and a request for the app version. */
    private val SUPPORT = listOf(
        "در حال بررسی هستم.",
        "لطفاً نسخهٔ اپ را بفرمایید.",
    )

    fun defaults(set: String): List<String> = when (set) {
        SET_AGENT -> QuickReplies.defaults
        SET_SUPPORT -> SUPPORT
        else -> BUYER
    }

    /** The set to show for [myRole] (+ [peerRole] as fallback), loaded fresh. */
    fun load(context: Context, myRole: String?, peerRole: String? = null): List<String> =
        loadSet(context, setFor(myRole, peerRole))

    fun loadSet(context: Context, set: String): List<String> {
        // The agent set lives entirely in QuickReplies, so the keys here never hold agent data.
        if (set == SET_AGENT) return QuickReplies.load(context)
        val raw = AppPrefs.getString(context, keyOf(set))
            ?: return defaults(set) // nothing saved yet -> defaults
        // Entries are stored newline-joined, so an item containing a newline comes back as several
        // entries. Blank lines are dropped.
        val list = raw.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // A saved value with no non-blank lines falls back to defaults, so a set can never load
        // empty.
        return if (list.isEmpty()) defaults(set) else list
    }

    fun save(context: Context, set: String, items: List<String>) {
        if (set == SET_AGENT) {
            QuickReplies.save(context, items); return
        }
        // Saving an empty list writes "", which loads back as the defaults.
        AppPrefs.setString(context, keyOf(set), items.joinToString("\n"))
    }

    /**
     * Any unknown set name shares the buyer key, matching the buyer fallback in defaults.
     */
    private fun keyOf(set: String) = if (set == SET_SUPPORT) KEY_SUPPORT else KEY_BUYER
}
