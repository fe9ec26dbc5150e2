/*
 * Defines a record, visible only in this file, pairing an id and a name with a slot count.
 */
package ir.quanevik.app.ui.screens

/**
 * Equality and hashing compare all three fields, not just id.
 */
private data class TcAgent(val id: Int, val name: String, val slotCount: Int)
