/*
 * Describes a rectangular block by its first x and y and its counts along each axis.
 */
package ir.quanevik.app.ui.components

internal data class TileGrid(
    val firstX: Int,
    val firstY: Int,
    val countX: Int,
    val countY: Int,
)
