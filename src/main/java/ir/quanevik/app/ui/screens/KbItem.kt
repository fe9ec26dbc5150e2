/*
 * One item with an id, a title and an optional excerpt.
 */
package ir.quanevik.app.ui.screens

internal data class KbItem(val id: Int, val title: String, val excerpt: String?)
