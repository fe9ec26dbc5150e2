// Stand-in server, account part: notifications and read marks, saved searches (checked, delete),
// signed-in sessions and revoking them, phone verification by SMS code, and the blog.
package ir.quanevik.stubs

import java.security.SecureRandom
import java.time.Instant
import kotlin.math.absoluteValue
import org.json.JSONObject

private val SAVED = Regex("/api/saved-searches/(\\d+)/(checked|delete)")
private val NOTICE_READ = Regex("/api/notifications/(\\d+)/read")
private val REVOKE = Regex("/api/sessions/(\\d+)/revoke")
private val random = SecureRandom()

/** A session's id, stable for its token. */
private fun sessionId(token: String) = token.hashCode().absoluteValue

internal fun accountRoutes(call: Call): JSONObject? {
    val state = call.state
    val path = call.path
    return when {
        call.get && path == "/api/notifications" -> call.user().let { u ->
            json("items" to state.notices.filter { it.userId == u.id }.sortedByDescending { it.id }.map { n ->
                val parts = n.href?.trim('/')?.split('/').orEmpty()
                json(
                    "id" to n.id, "title" to n.title, "body" to n.body, "read" to n.read,
                    "target" to parts.firstOrNull()?.let { screen ->
                        val arg = parts.getOrNull(1)
                        json("screen" to screen, "id" to arg?.toIntOrNull(), "slug" to arg?.takeIf { it.toIntOrNull() == null })
                    },
                )
            })
        }
        call.post && NOTICE_READ.matches(path) -> call.user().let { u ->
            val id = NOTICE_READ.find(path)!!.groupValues[1].toInt()
            val n = state.notices.firstOrNull { it.id == id && it.userId == u.id } ?: throw ApiError(404, "اعلان پیدا نشد.", "NOT_FOUND")
            n.read = true
            json("ok" to true)
        }
        call.get && path == "/api/saved-searches" -> call.user().let { u ->
            json("items" to state.savedSearches.filter { it.userId == u.id }.map { s ->
                val query = s.params.split('&').filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') }
                val items = call.server.search(query).objects("items")
                val fresh = items.count { i -> (state.listing(i.optInt("id"))?.createdAt ?: "") > s.checkedAt }
                json("id" to s.id, "name" to s.name, "params" to s.params, "newCount" to fresh)
            })
        }
        call.post && SAVED.matches(path) -> call.user().let { u ->
            val (id, action) = SAVED.find(path)!!.destructured
            val s = state.savedSearches.firstOrNull { it.id == id.toInt() && it.userId == u.id }
                ?: throw ApiError(404, "جستجو پیدا نشد.", "NOT_FOUND")
            if (action == "checked") s.checkedAt = Instant.ofEpochMilli(state.now()).toString() else state.savedSearches.remove(s)
            json("ok" to true)
        }
        call.get && path == "/api/sessions" -> call.user().let { u ->
            json("items" to state.sessions.filter { it.value == u.id }.keys.map { t ->
                json("id" to sessionId(t), "current" to (t == call.token), "platform" to "android", "appVersion" to state.latestVersion)
            })
        }
        call.post && REVOKE.matches(path) -> call.user().let { u ->
            val id = REVOKE.find(path)!!.groupValues[1].toInt()
            val t = state.sessions.entries.firstOrNull { it.value == u.id && sessionId(it.key) == id }?.key
                ?: throw ApiError(404, "نشست پیدا نشد.", "NOT_FOUND")
            if (t == call.token) throw ApiError(422, "برای خروج از همین دستگاه از «خروج از حساب» استفاده کنید.", "CURRENT_SESSION")
            state.sessions.remove(t)
            json("ok" to true)
        }
        call.post && path == "/api/me/verify-phone" -> call.user().let { u ->
            val code = "%06d".format(random.nextInt(1_000_000))
            state.verifyCodes[u.id] = code
            // No text message is sent: the six-digit code is only printed to standard output under
            // a stub SMS tag, so whoever tests the flow reads it from the server's console.
            println("[stub sms] ${u.phone}: کد تأیید شما $code")
            json("ok" to true)
        }
        call.post && path == "/api/me/verify-phone/confirm" -> call.user().let { u ->
            val code = latinDigits(call.body.str("code").orEmpty().trim())
            if (state.verifyCodes[u.id] == null || state.verifyCodes[u.id] != code) throw ApiError(422, "کد وارد شده نادرست است.", "BAD_CODE")
            state.verifyCodes.remove(u.id)
            u.verified = true
            json("ok" to true)
        }
        call.get && path == "/api/blog" -> json("posts" to state.posts.map { p ->
            json("slug" to p.optString("slug"), "title" to p.optString("title"), "summary" to p.optString("summary"), "dateText" to p.optString("dateText"))
        })
        call.get && path.startsWith("/api/blog/") -> {
            val slug = path.removePrefix("/api/blog/")
            json("post" to (state.posts.firstOrNull { it.optString("slug") == slug } ?: throw ApiError(404, "نوشته پیدا نشد.", "NOT_FOUND")))
        }
        else -> null
    }
}
