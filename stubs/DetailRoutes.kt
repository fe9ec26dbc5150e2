// Stand-in server, listing detail part: building projects, and reviews with their average.
package ir.quanevik.stubs

import org.json.JSONObject

/** A review a user left for a target (an agent, say). */
data class Review(
    val id: Int,
    val targetType: String,
    val targetId: Int,
    val userId: Int,
    val rating: Int,
    val text: String,
    val dateText: String,
)

internal fun detailRoutes(call: Call): JSONObject? {
    val state = call.state
    return when {
        call.get && call.path.startsWith("/api/projects/") -> {
            val slug = call.path.removePrefix("/api/projects/")
            val p = state.projects.firstOrNull { it.optString("slug") == slug }
                ?: throw ApiError(404, "پروژه پیدا نشد.", "NOT_FOUND")
            json("project" to JSONObject(p.toString().replace("{base}", call.server.baseUrl)))
        }
        call.get && call.path == "/api/reviews" -> {
            val type = call.query["targetType"].orEmpty()
            val id = call.query["targetId"]?.toIntOrNull()
            val list = state.reviews.filter { it.targetType == type && it.targetId == id }.sortedByDescending { it.id }
            json(
                "items" to list.map { r ->
                    json("id" to r.id, "rating" to r.rating, "text" to r.text.ifBlank { null },
                        "authorName" to (state.user(r.userId)?.name ?: "کاربر"), "dateText" to r.dateText)
                },
                "average" to if (list.isEmpty()) 0.0 else list.map { it.rating }.average(),
                "total" to list.size,
            )
        }
        call.post && call.path == "/api/reviews" -> {
            val u = call.user()
            val b = call.body
            val type = b.str("targetType").orEmpty()
            val id = b.int("targetId")
            val rating = b.int("rating") ?: 0
            if (type != "agent" || state.user(id)?.role != "agent") throw ApiError(404, "مورد نظر پیدا نشد.", "NOT_FOUND")
            if (rating !in 1..5) throw ApiError(422, "امتیاز باید بین ۱ تا ۵ باشد.", "BAD_RATING")
            if (id == u.id) throw ApiError(422, "نمی‌توانید برای خودتان نظر بنویسید.", "SELF_REVIEW")
            val r = Review((state.reviews.maxOfOrNull { it.id } ?: 0) + 1, type, id!!, u.id, rating,
                b.str("text").orEmpty().trim(), persianDigits(java.time.LocalDate.now().toString()))
            state.reviews += r
            json("id" to r.id)
        }
        else -> null
    }
}
