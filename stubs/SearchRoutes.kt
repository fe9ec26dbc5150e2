// Stand-in for the server's map and saved-search endpoints (search, area 6): pins and
// price-per-metre cells for a map view, the area filters of property search (bbox, polygon) and
// saving a search.
package ir.quanevik.stubs

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.pow

/** A user's saved search: a name and the query string it runs. */
/** [checkedAt] is when its owner last looked; listings newer than that count as new. */
data class SavedSearch(val id: Int, val userId: Int, val name: String, val params: String, var checkedAt: String = java.time.Instant.now().toString())

/** At zoom 12 this joins listings about 1.5 km apart, whose pins would overlap. */
private const val CLUSTER_SPAN = 60.0

internal fun searchRoutes(call: Call): JSONObject? = when {
    call.get && call.path == "/api/map/markers" -> markers(call)
    call.get && call.path == "/api/map/heat" -> heat(call)
    call.post && call.path == "/api/saved-searches" -> saveSearch(call)
    else -> null
}

/** The area filters of property search: `bbox=south,west,north,east` and `polygon=lat,lng;lat,lng;…`. */
internal fun inArea(l: Listing, q: Map<String, String>): Boolean {
    fun numbers(s: String) = s.split(',').mapNotNull { it.trim().toDoubleOrNull() }
    val box = q["bbox"]?.let(::numbers)?.takeIf { it.size == 4 }
    val ring = q["polygon"]?.split(';')?.map(::numbers)?.filter { it.size == 2 }?.takeIf { it.size >= 3 }
    if (box == null && ring == null) return true
    val lat = l.lat ?: return false
    val lng = l.lng ?: return false
    if (box != null && (lat < box[0] || lng < box[1] || lat > box[2] || lng > box[3])) return false
    // Ray casting: a point is inside when a ray from it crosses the outline an odd number of times.
    return ring == null || ring.indices.count { i ->
        val (aLat, aLng) = ring[i]
        val (bLat, bLng) = ring[(i + 1) % ring.size]
        (aLat > lat) != (bLat > lat) && lng < aLng + (lat - aLat) / (bLat - aLat) * (bLng - aLng)
    } % 2 == 1
}

/**
 * The search's hits in the view, as pins: a listing within [CLUSTER_SPAN] / 2^zoom degrees of a
 * pin's first listing joins that pin, which then shows a count.
 */
private fun markers(call: Call): JSONObject {
    val hits = hits(call).filter { it.lat != null && it.lng != null }
    val span = CLUSTER_SPAN / 2.0.pow(call.query["zoom"]?.toIntOrNull() ?: 12)
    val groups = mutableListOf<MutableList<Listing>>()
    hits.forEach { l ->
        groups.firstOrNull { g -> abs(g[0].lat!! - l.lat!!) < span && abs(g[0].lng!! - l.lng!!) < span }?.add(l)
            ?: groups.add(mutableListOf(l))
    }
    val pins = groups.map { ls ->
        val l = ls.first()
        if (ls.size == 1) {
            val price = l.numericPrice ?: l.rent?.takeIf { it > 0 }
            json("id" to "${l.id}", "lat" to l.lat, "lng" to l.lng, "label" to (price?.let(::toman) ?: "توافقی"), "count" to 1, "slug" to l.slug)
        } else {
            json("id" to "c${l.id}", "lat" to ls.map { it.lat!! }.average(), "lng" to ls.map { it.lng!! }.average(),
                "label" to "${persianDigits("${ls.size}")} آگهی", "count" to ls.size)
        }
    }
    return json("markers" to pins, "items" to hits.map(call.server::card), "total" to hits.size)
}

/** Average sale price per built metre of the hits in the view, one cell per district. */
private fun heat(call: Call): JSONObject {
    val priced = hits(call).filter { it.price != null && (it.areaBuilt ?: 0) > 0 && it.lat != null && it.lng != null }
    val cells = priced.groupBy { it.city to it.district }.map { (place, ls) ->
        json(
            "lat" to ls.map { it.lat!! }.average(), "lng" to ls.map { it.lng!! }.average(),
            "name" to place.second.ifEmpty { place.first },
            "perMeter" to ls.map { it.price!! / it.areaBuilt!! }.average().toLong(), "count" to ls.size,
        )
    }
    return json("cells" to cells, "min" to cells.minOfOrNull { it.getLong("perMeter") }, "max" to cells.maxOfOrNull { it.getLong("perMeter") })
}

private fun hits(call: Call): List<Listing> =
    call.server.search(call.query).objects("items").mapNotNull { call.state.listing(it.getInt("id")) }

private fun saveSearch(call: Call): JSONObject {
    val user = call.user()
    val params = call.body.str("params")?.trim().orEmpty()
    val name = call.body.str("name")?.trim().orEmpty().ifEmpty { "جستجوی من" }
    if (call.state.savedSearches.any { it.userId == user.id && it.params == params }) {
        throw ApiError(409, "این جستجو قبلاً ذخیره شده است.", "DUPLICATE")
    }
    val s = SavedSearch((call.state.savedSearches.maxOfOrNull { it.id } ?: 0) + 1, user.id, name, params)
    call.state.savedSearches += s
    return json("search" to json("id" to s.id, "name" to s.name, "params" to s.params, "newCount" to 0))
}
