package ir.quanevik.app.data

/** دعوت‌نامهٔ نماینده. */
data class AgentInvite(val id: Int, val phone: String, val name: String?, val kind: String)
