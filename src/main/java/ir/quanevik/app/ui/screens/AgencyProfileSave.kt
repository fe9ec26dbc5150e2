/*
 * Builds a JSON payload from the edited agency fields, sends it through Api.updateAgency and
 * reports the outcome only through the passed callbacks. Failures go to setError and stop there;
 * on success the returned agency is shown, and any field names listed under "ignored" decide both
 * the saved flag and the warning text.
 */
package ir.quanevik.app.ui.screens

import ir.quanevik.app.data.Api
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.putOrNull
import org.json.JSONObject

// Sends the edited fields to the server and shows the returned agency;
// fields the server ignored are reported as a warning.
internal suspend fun saveAgencyProfile(
    token: String?,
    name: String,
    phone: String,
    email: String,
    website: String,
    license: String,
    address: String,
    description: String,
    setSaving: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    showAgency: (JSONObject) -> Unit,
    setSaved: (Boolean) -> Unit,
    setWarning: (String?) -> Unit,
) {
    // Only the name is trimmed and always sent; the other fields go through putOrNull.
    val payload = JSONObject().put("name", name.trim())
        .putOrNull("phone", phone)
        .putOrNull("email", email)
        .putOrNull("website", website)
        .putOrNull("license", license)
        .putOrNull("address", address)
        .putOrNull("description", description)

    val res = Api.updateAgency(token, payload)
    // The saving flag is cleared before the result is checked, so it resets on failure too.
    setSaving(false)
    if (!res.ok) {
        setError(res.error)
        return
    }

    res.body?.optJSONObject("agency")?.let {
        showAgency(it)
    }
    val ignored = res.body?.optJSONArray("ignored")

    // A missing "ignored" array yields an empty list, and blank entries are skipped, so ["phone",
    // ""] becomes ["phone"].
    val dropped = ignored?.let { arr ->
        (0 until arr.length())
            .map { arr.optString(it) }
            .filter { it.isNotBlank() }
    }.orEmpty()

    // Saved is true only when no field was dropped.
    setSaved(dropped.isEmpty())
    // A server "message" takes precedence; otherwise dropped fields are shown by label, joined
    // with the Persian comma.
    setWarning(
        res.body?.optStr("message")
            ?: dropped.takeIf { it.isNotEmpty() }
                ?.joinToString("، ") { it.agencyFieldLabel() }
                ?.let { "این فیلدها معتبر نبودند و ذخیره نشدند: $it" },
    )
}
