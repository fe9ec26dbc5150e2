package ir.quanevik.app.data

/** Delivery state of an outgoing message. */
enum class SendState { SENT, SENDING, FAILED }
