package ir.quanevik.app.ui.screens

/**
 * عملیاتی که منتظر تأیید است؛ `key` شناسهٔ هدف، `kind` نوع عملیات،
 * `warning` متن هشدار پیش از تأیید، `done` پیام پس از انجام و `danger`
 * نشانهٔ پرخطر بودن عملیات است.
 */
private data class SupportPendingAction(
    val key: String,
    val kind: String?,
    val label: String,
    val warning: String,
    val done: String,
    val danger: Boolean,
)
