package ir.quanevik.app.data

/** A free label/value row the listing's owner added. */
data class CustomField(val label: String, val value: String)
