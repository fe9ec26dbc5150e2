/*
 * One weighted check with its done flag and optional hint.
 */
package ir.quanevik.app.data

data class QualityRule(val key: String, val label: String, val weight: Int, val done: Boolean, val hint: String? = null)
