package ir.quanevik.app.data

/** نماینده/عضو آژانس به‌همراه اعتبارهای بازدید و ارتقا. */
data class AgencyAgent(
    val id: Int,
    val name: String?,
    val phone: String?,
    val avatarUrl: String?,
    val tourCredits: Int,
    val bumpCredits: Int,
)
