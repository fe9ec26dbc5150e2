package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.optStr
import org.json.JSONObject

// Replies may come as objects with a "text" field or as plain strings, under any of several keys.
private fun supportQuickRepliesOf(body: JSONObject?): List<String> {
    // An empty "items" array still wins; later keys are read only when earlier ones are missing or
    // not arrays.
    val arr = body?.optJSONArray("items")
        ?: body?.optJSONArray("replies")
        ?: body?.optJSONArray("quickReplies")
        ?: return emptyList()
    val out = ArrayList<String>(arr.length())
    for (i in 0 until arr.length()) {
        if (arr.isNull(i)) continue
        val obj = arr.optJSONObject(i)
        val text: String? = if (obj != null) {
            optStr(obj, "text")
        } else {
            // Blank strings are dropped after trimming.
            arr.optString(i).trim().ifEmpty { null }
        }
        if (text != null) out.add(text)
    }
    return out
}
