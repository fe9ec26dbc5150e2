/*
 * Holds a formatted address and its state, city and neighbourhood, any of which may be null.
 */
package ir.quanevik.app.ui.screens

data class NeshanAddress(
    val formattedAddress: String?,
    val state: String?,
    val city: String?,
    val neighbourhood: String?,
)
