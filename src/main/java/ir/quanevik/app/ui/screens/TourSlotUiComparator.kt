/*
 * Orders tour slots by comparing the combined day plus time values via compareValues.
 */
package ir.quanevik.app.ui.screens

import kotlin.comparisons.compareValues

internal class TourSlotUiComparator : Comparator<TourSlotUi> {
    override fun compare(a: TourSlotUi, b: TourSlotUi): Int =
        compareValues(a.day + a.time, b.day + b.time)
}
