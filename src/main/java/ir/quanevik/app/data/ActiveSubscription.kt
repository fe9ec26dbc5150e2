package ir.quanevik.app.data

/** خلاصهٔ اشتراک فعال. */
data class ActiveSubscription(
    val planName: String?,      // نام طرح
    val endsAtText: String?,    // پایان اشتراک — متن نمایشی
    val daysLeft: Int?,
)
