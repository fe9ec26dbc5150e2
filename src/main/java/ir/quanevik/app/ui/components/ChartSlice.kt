/*
 * Plain value pairing a label and an integer value with a Compose Color.
 */
package ir.quanevik.app.ui.components

import androidx.compose.ui.graphics.Color

data class ChartSlice(val label: String, val value: Int, val color: Color)
