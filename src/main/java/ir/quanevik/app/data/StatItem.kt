/*
 * Holds one labelled integer statistic identified by its key.
 */
package ir.quanevik.app.data

data class StatItem(val key: String, val label: String, val value: Int)
