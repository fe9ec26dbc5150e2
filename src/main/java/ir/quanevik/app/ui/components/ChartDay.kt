/*
 * Plain value holding a label with two integer counts, opened and closed.
 */
package ir.quanevik.app.ui.components

data class ChartDay(val label: String, val opened: Int, val closed: Int)
