package ir.quanevik.app.data

/** A named feature (مشخصه) with an optional icon. */
data class Feature(val name: String, val icon: String? = null)
