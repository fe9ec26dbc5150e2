package ir.quanevik.app.data

/** Typed result of a purchase. */
sealed interface BuyOutcome {
    /** Purchase completed; [message] describes the result. */
    data class Done(val message: String) : BuyOutcome

    /** Purchase awaiting payment [paymentId]. */
    data class Pending(val paymentId: Int) : BuyOutcome

    /**
     * Purchase was canceled; a single shared instance that carries no data, unlike other outcomes.
     */
    data object Canceled : BuyOutcome

    /** Purchase failed; [error] explains why. */
    data class Failed(val error: String) : BuyOutcome
}
