/*
 * Immutable record of one wallet transaction, with optional creation-time text.
 */
package ir.quanevik.app.ui.screens

data class WalletTx(
    val id: Int,
    val amount: Long,
    val kind: String,
    val description: String,
    val createdAtText: String?,
)
