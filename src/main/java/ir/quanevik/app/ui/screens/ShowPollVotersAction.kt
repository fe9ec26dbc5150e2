package ir.quanevik.app.ui.screens

/**
 * Callback that hands whichever poll it receives to setPollVoters, using the pollVoters state it
 * was built with.
 */
class ShowPollVotersAction(private val pollVoters: androidx.compose.runtime.MutableState<ir.quanevik.app.data.ChatPoll?>) : Function1<ir.quanevik.app.data.ChatPoll, Unit> {
    public override fun invoke(poll: ir.quanevik.app.data.ChatPoll) {
            setPollVoters(pollVoters, poll)
    }
}
