/*
 * One note with text, an auto flag, optional time text and author.
 */
package ir.quanevik.app.ui.screens

internal data class LeadNote(
    val id: Int,
    val text: String,
    val auto: Boolean,
    val atText: String?,
    val author: String?,
)
