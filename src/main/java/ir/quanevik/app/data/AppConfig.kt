/*
 * Holds backend-served runtime settings as volatile, process-wide fields that only this object can
 * set. Each field starts with a default the UI can use before any fetch. load requests the config
 * for a store and rewrites fields section by section, but only when the response is ok and has a
 * body. A missing section leaves its fields as they were. The map section also passes the tile URL
 * to MapTiles. loaded becomes true only after a successful parse, so callers can tell served
 * values from defaults.
 */
package ir.quanevik.app.data

import ir.quanevik.app.ui.components.MapTiles
import org.json.JSONObject

/**
 * Runtime app configuration served by the backend.
 *
 * App code reads via a single `AppConfig.x` accessor; UI gates use it to hide disabled
 * features and to render the maintenance lock.
 */
object AppConfig {
    @Volatile
    var loaded = false
        private set

    @Volatile
    var maintenance = false
        private set

    @Volatile
    var updateAvailable = false
        private set
    @Volatile
    var updateRequired = false
        private set
    @Volatile
    var defaultListingImage = ""
        private set
    @Volatile
    var chatEnabled = true
        private set
    @Volatile
    var mapEnabled = true
        private set
    @Volatile
    var tourEnabled = true
        private set
    @Volatile
    var billingChannel = "zibal"
        private set
    @Volatile
    var rahnRentRate = 30_000L
        private set
    @Volatile
    var currencyLabel = "تومان"
        private set
    @Volatile
    var maintenanceMessage = ""
        private set
    @Volatile
    var maintenanceUntil = ""
        private set

    /** Map tiles: Referer sent with tile requests, and whether tiles are configured. */
    @Volatile
    var tileReferer = "https://site.example"
        private set
    @Volatile
    var tileConfigured = true
        private set
    @Volatile
    var latestVersion = ""
        private set
    @Volatile
    var updateNote = ""
        private set
    @Volatile
    var updateUrl = ""
        private set
    @Volatile
    var walletEnabled = true
        private set

    @Volatile
    var pushPollSeconds = 4
        private set

    suspend fun load(store: String) {
        val res = Api.appConfig(store)
        // A missing body or a non-ok response returns early, so earlier values and the loaded flag
        // stay unchanged.
        val b = res.body ?: return
        if (!res.ok) return

        b.optJSONObject("media")?.let { defaultListingImage = it.str("defaultListingImage") }
        // Once a section is present, any key missing from it falls back to its default rather than
        // keeping the previous value; for example, a features object without "chat" turns chat
        // back on.
        b.optJSONObject("features")?.let {
            chatEnabled = it.optBoolean("chat", true)
            mapEnabled = it.optBoolean("map", true)
            tourEnabled = it.optBoolean("tour", true)
            walletEnabled = it.optBoolean("wallet", true)
        }
        b.optJSONObject("billing")?.let { billingChannel = it.str("channel", "zibal") }
        b.optJSONObject("locale")?.let { l ->
            l.optLong("rahnRentRate").takeIf { it > 0 }?.let { rahnRentRate = it }
            currencyLabel = l.str("currencyLabel", "تومان")
        }
        b.optJSONObject("maintenance")?.let { m ->
            maintenance = m.optBoolean("active", false)
            maintenanceMessage = m.str("message")
            maintenanceUntil = m.str("until")
        }
        b.optJSONObject("map")?.let { m ->
            MapTiles.set(m.str("tileUrl"))
            tileReferer = m.str("tileReferer", "https://site.example")
            tileConfigured = m.optBoolean("tileConfigured", true)
        }
        b.optJSONObject("push")?.let { p ->
            p.optInt("pollSeconds", 0).takeIf { it > 0 }?.let { pushPollSeconds = it.coerceIn(15, 300) }
        }
        b.optJSONObject("version")?.let { v ->
            latestVersion = v.str("latest")
            updateAvailable = v.optBoolean("updateAvailable", false)
            updateRequired = v.optBoolean("updateRequired", false)
            updateNote = v.str("note")
            updateUrl = v.str("downloadUrl")
        }
        loaded = true
    }
}
