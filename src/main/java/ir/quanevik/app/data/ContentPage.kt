/*
 * Immutable value holding a page's key, title and body; data-class equality compares all three
 * fields.
 */
package ir.quanevik.app.data

data class ContentPage(val key: String, val title: String, val body: String)
