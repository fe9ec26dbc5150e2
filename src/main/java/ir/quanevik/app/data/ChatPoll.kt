package ir.quanevik.app.data

data class ChatPoll(
  val id: Int,
  val question: String,
  val options: List<ChatPollOption>,
  val totalVoters: Int,
  val multi: Boolean,
  val anonymous: Boolean,
  val closed: Boolean,
  /** شناسهٔ سازنده */
  val createdBy: Int?,
  /** می‌توانم ببندم */
  val canClose: Boolean,
  val voters: List<ChatPollVoter>?,
) {
  /** درصدِ یک گزینه. */
  fun percentOf(option: ChatPollOption): Int {
    // Integer division rounds down, so 1 vote out of 3 voters gives 33. With multi, the
    // percentages can add up to more than 100.
    return if (totalVoters <= 0) 0 else (option.votes * 100) / totalVoters
  }
  /** آیا به این نظرسنجی رأی داده‌ام (حداقل به یک گزینه). */
  val iVoted: Boolean get() = options.any { it.mine }
}
