package ir.quanevik.app

/** An in-app notification toast: id, title, and optional body and link. */
internal data class NotifToast(val id: Int, val title: String, val body: String?, val href: String?)
