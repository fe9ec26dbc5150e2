/*
 * Heat cells plus the min and max bounds that ratio scales against.
 */
package ir.quanevik.app.ui.screens

internal data class HeatLayer(
    val cells: List<HeatCell>,
    val min: Long,
    val max: Long,
) {
    /**
     * For example, with min 100 and max 300, a value of 200 gives 0.5; max ≤ min always gives 0.5.
     */
    fun ratio(v: Long): Float =
        if (max <= min) 0.5f else ((v - min).toFloat() / (max - min)).coerceIn(0f, 1f)
}
