package ir.quanevik.app.data

/** نماینده/عضوی از آژانس. */
data class Agent(val id: Int, val name: String, val phone: String?, val avatarUrl: String? = null,
                 val agencyName: String? = null)
