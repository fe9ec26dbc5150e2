package ir.quanevik.app.ui.screens

/** برگهٔ فعال صفحهٔ پشتیبانی. */
private enum class SupportSheetKind { NONE, USER, CHATS, ACTIONS, IMPERSONATE, KB }
