package ir.quanevik.app.ui.screens

import org.json.JSONObject

/**
 * The response object is ignored; the text depends only on the new status.
 */
private fun statusMessage(next: String): (JSONObject) -> String =
    { "وضعیت شد: ${statusLabel(next)}" }
