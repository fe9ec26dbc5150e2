package ir.quanevik.app.data

import org.json.JSONObject

// JSON helpers shared by the mappers and screens, in both call forms: o.optStr("k") and
// optStr(o, "k"). The plain forms carry their own JVM names so the two do not clash.

/** The value as a string; null when the key is missing, JSON null or blank. */
fun JSONObject.optStr(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/** The value as a string, or [default] when it is missing, JSON null or blank. */
fun JSONObject.str(key: String, default: String = ""): String = optStr(key) ?: default

/** Null when the key is missing or JSON null; otherwise the value read as a number. */
fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)

fun JSONObject.optDoubleOrNull(key: String): Double? =
    if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/** Puts the trimmed value, or JSON null when it is blank so that clearing a field reaches the server. */
fun JSONObject.putOrNull(key: String, value: String?): JSONObject =
    put(key, value?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)

@JvmName("optStrOf")
fun optStr(o: JSONObject, key: String): String? = o.optStr(key)

@JvmName("strOf")
fun str(o: JSONObject, key: String, default: String = ""): String = o.str(key, default)

@JvmName("optIntOrNullOf")
fun optIntOrNull(o: JSONObject, key: String): Int? = o.optIntOrNull(key)
