package ir.quanevik.app.ui.screens

/** کاربری که برای نگاه کوتاه انتخاب شده است: شناسه و عنوان نمایشی. */
private data class SupportPeekTarget(val id: Int, val title: String)
