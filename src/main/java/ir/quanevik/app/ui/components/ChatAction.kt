/*
 * One tappable action: label, icon, a danger flag defaulting to false, and a click handler.
 */
package ir.quanevik.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class ChatAction(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val onClick: () -> Unit,
)
