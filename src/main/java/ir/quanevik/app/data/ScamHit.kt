package ir.quanevik.app.data

/** A risky pattern found in a chat message: [key] identifies it, [label] is shown. */
data class ScamHit(val key: String, val label: String)
