package ir.quanevik.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** یک آیتم ناوبری. */
data class NavItem(val route: String, val label: String, val icon: ImageVector)
