/*
 * Converts parsed chat API JSON objects into the app's chat models: conversations, peers, group
 * senders, ticket badges, listings, reactions, user references, seen users, polls and messages.
 * Each public function reads one JSONObject and needs no shared state, so the functions can be
 * called in any order. message builds the largest model by nesting a reply quote, listings via
 * toListing, reactions, mentions and poll. Ids of zero or below are treated as absent throughout,
 * so they become null fields or the item is dropped.
 */
package ir.quanevik.app.data

import org.json.JSONObject

/** مپ‌کردن JSON خام API چت به مدل‌های داخلی. */
object ChatMapper {

    /** یک شیء listing خام را به ChatListing تبدیل می‌کند؛ شناسهٔ نامعتبر → null. */
    private fun JSONObject.toListing(): ChatListing? {
        val id = optInt("id")
        // optInt yields 0 when the id is missing or not numeric, so such listings are rejected
        // here too; callers use mapNotNull, so a rejected listing simply disappears from the list.
        if (id <= 0) return null
        return ChatListing(
            id = id,
            slug = str("slug"),
            title = str("title", "آگهی"),
            price = optLongOrNull("price"),
            deposit = optLongOrNull("deposit"),
            rent = optLongOrNull("rent"),
            dealType = str("dealType", "sale"),
            cover = optStr("cover") ?: optStr("coverImage"),
            available = if (has("available")) optBoolean("available") else true,
            feedback = optStr("feedback"),
        )
    }

    /** JSON عدد می‌تواند null یا 0 (=نامشخص) باشد؛ هر دو → null. */
    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (!has(key) || isNull(key)) null else optLong(key).takeIf { it > 0 }

    /**
     * The conversation id is not validated, so a missing id maps to 0. peerVerified is true if
     * either of the two flags is set. The badge is read from the same object, so ticket fields sit
     * directly on the conversation.
     */
    fun conversation(o: JSONObject) = Conversation(
        id = o.optInt("id"),
        peerId = o.optInt("peerId").takeIf { it > 0 },
        peerName = o.optStr("peerName"),
        peerAvatar = o.optStr("peerAvatar"),
        unread = o.optInt("unread"),
        lastMessageAt = o.optStr("lastMessageAt"),
        lastMessage = o.optStr("lastMessage"),
        lastMessageKind = o.optStr("lastMessageKind"),
        peerRole = o.optStr("peerRole"),
        peerAgencyName = o.optStr("peerAgencyName"),
        pinned = o.optBoolean("pinned"),
        archived = o.optBoolean("archived"),
        peerUnread = o.optInt("peerUnread"),
        peerLastSeenAt = o.optStr("peerLastSeenAt"),
        peerBlocked = o.optBoolean("peerBlocked"),
        muted = o.optBoolean("muted"),
        peerVerified = o.optBoolean("peerVerified") || o.optBoolean("peerVerifiedBadge"),
        pinnedMessage = o.optStr("pinnedMessage"),
        peerRoleLabel = o.optStr("peerRoleLabel"),
        peerIsSupport = o.optBoolean("peerIsSupport"),
        ticketBadge = ticketBadge(o),
        isGroup = o.optBoolean("isGroup"),
        memberCount = o.optInt("memberCount"),
    )

    /**
     * Unlike Conversation.id, the peer id becomes null when it is 0 or negative.
     */
    fun peer(o: JSONObject) = ChatPeer(
        id = o.optInt("id").takeIf { it > 0 },
        name = o.optStr("name"),
        role = o.optStr("role"),
        roleLabel = o.optStr("roleLabel"),
        avatar = o.optStr("avatar"),
        isSupport = o.optBoolean("isSupport"),
        lastSeenAt = o.optStr("lastSeenAt"),
        unread = o.optInt("unread"),
        blocked = o.optBoolean("blocked"),
    )

    /**
     * Keys are expected to be numeric user ids. For input with keys "12" and "x", the result holds
     * only 12. Null input gives an empty map.
     */
    fun senders(o: JSONObject?): Map<Int, GroupSender> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<Int, GroupSender>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // A key that does not parse as an Int, or a value that is not an object, is skipped
            // rather than failing the whole map.
            val id = k.toIntOrNull() ?: continue
            val s = o.optJSONObject(k) ?: continue
            out[id] = GroupSender(
                s.optStr("name") ?: "کاربر",
                s.optStr("avatar"),
                s.optBoolean("isAdmin"),
                s.optStr("roleLabel"),
                s.optBoolean("left"),
            )
        }
        return out
    }

    /** نشان تیکت خام را استخراج می‌کند؛ اگر تیکت پشتیبانی نباشد NONE برمی‌گرداند. */
    fun ticketBadge(o: JSONObject?): TicketBadge {
        // optBoolean is false for a missing flag, so the badge fields are only read when
        // isSupportTicket is explicitly true.
        if (o == null || !o.optBoolean("isSupportTicket")) return TicketBadge.NONE
        // The code falls back from ticketCodeFa to ticketCode, so either field can supply the
        // displayed code.
        return TicketBadge(
            isSupportTicket = true,
            number = o.optIntOrNull("ticketNumber"),
            codeFa = o.optStr("ticketCodeFa") ?: o.optStr("ticketCode"),
            status = o.optStr("ticketStatus"),
            statusLabel = o.optStr("ticketStatusLabel"),
            categoryLabel = o.optStr("ticketCategoryLabel"),
        )
    }

    fun listing(o: JSONObject): ChatListing? = o.toListing()

    fun reaction(o: JSONObject): ChatReaction? {
        // A reaction without an emoji returns null and is dropped.
        val emoji = o.optStr("emoji") ?: return null
        // The count is clamped to at least 1, so a missing count (0) becomes 1.
        return ChatReaction(emoji, o.optInt("count").coerceAtLeast(1), o.optBoolean("mine"))
    }

    fun userRef(o: JSONObject): ChatUserRef? {
        // A missing or non-positive userId makes the reference null.
        val id = o.optInt("userId").takeIf { it > 0 } ?: return null
        return ChatUserRef(id, o.optStr("name") ?: "کاربر")
    }

    fun seenUser(o: JSONObject): ChatSeenUser? {
        val id = o.optInt("userId").takeIf { it > 0 } ?: return null
        return ChatSeenUser(id, o.optStr("name") ?: "کاربر", o.optStr("avatarUrl"), o.optStr("at"))
    }

    /** نظرسنجی خام را به مدل داخلی تبدیل می‌کند؛ null یعنی پیام نظرسنجی نیست. */
    fun poll(o: JSONObject?): ChatPoll? {
        if (o == null) return null
        // A poll without a positive id is treated as no poll at all.
        val id = o.optInt("id").takeIf { it > 0 } ?: return null
        val options = o.optJSONArray("options")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // A negative vote count is clamped to 0. An array entry that is not an object
                    // is skipped.
                    ChatPollOption(it.str("text"), it.optInt("votes").coerceAtLeast(0), it.optBoolean("mine"))
                }
            }
        } ?: emptyList()
        // voters keeps two cases apart. It is null when the key is missing or JSON null. It is an
        // empty list when the key is present but not an array.
        return ChatPoll(
            id = id,
            question = o.str("question"),
            options = options,
            totalVoters = o.optInt("totalVoters").coerceAtLeast(0),
            multi = o.optBoolean("multi"),
            anonymous = o.optBoolean("anonymous"),
            closed = o.optBoolean("closed"),
            createdBy = o.optIntOrNull("createdBy"),
            canClose = o.optBoolean("canClose"),
            voters = if (o.has("voters") && !o.isNull("voters"))
                o.optJSONArray("voters")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        arr.optJSONObject(i)?.let { v ->
                            val uid = v.optInt("userId")
                            // A voter without a positive userId is dropped, and a missing name
                            // gets the default label.
                            if (uid <= 0) null
                            else ChatPollVoter(v.optInt("choice"), uid, v.optStr("name") ?: "کاربر")
                        }
                    }
                } ?: emptyList()
            else null,
        )
    }

    /**
     * The message id is not validated. The code prefers attachmentUrl over attachment and defaults
     * kind to "text". Mentions keep only positive ids, so an array like [5, 0, -2] yields [5]. A
     * missing array gives an empty list.
     */
    fun message(o: JSONObject) = ChatMessage(
        id = o.optInt("id"),
        mine = o.optBoolean("mine"),
        senderId = o.optInt("senderId").takeIf { it > 0 },
        kind = o.optStr("kind") ?: "text",
        text = o.str("text"),
        attachment = o.optStr("attachmentUrl") ?: o.optStr("attachment"),
        at = o.optStr("at"),
        replyTo = o.optJSONObject("replyTo")?.let {
            // A quote is built only when replyTo is a JSON object. Its non-positive senderId
            // becomes null, as on the message itself.
            ReplyQuote(
                id = it.optInt("id"),
                mine = it.optBoolean("mine"),
                kind = it.optStr("kind") ?: "text",
                text = it.str("text"),
                senderId = it.optInt("senderId").takeIf { x -> x > 0 },
                senderName = it.optStr("senderName"),
            )
        },
        lat = o.optDoubleOrNull("lat"),
        lng = o.optDoubleOrNull("lng"),
        edited = o.optBoolean("edited"),
        attachmentName = o.optStr("attachmentName"),
        attachmentSize = o.optLongOrNull("attachmentSize"),
        groupKey = o.optStr("groupKey"),
        forwarded = o.optBoolean("forwarded"),
        pinnedAt = o.optStr("pinnedAt"),
        listings = o.optJSONArray("listings")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.toListing() }
        } ?: emptyList(),
        reactions = o.optJSONArray("reactions")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { e ->
                    val emoji = e.optStr("emoji") ?: return@let null
                    // Same rule as reaction(): a missing emoji drops the entry and the count is
                    // clamped to at least 1.
                    ChatReaction(emoji, e.optInt("count").coerceAtLeast(1), e.optBoolean("mine"))
                }
            }
        } ?: emptyList(),
        deleted = o.optBoolean("deleted"),
        mentions = o.optJSONArray("mentions")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optInt(i, 0).takeIf { it > 0 } }
        } ?: emptyList(),
        poll = poll(o.optJSONObject("poll")),
        scheduledAt = o.optStr("scheduledAt"),
        scheduledAtText = o.optStr("scheduledAtText"),
        seenCount = o.optIntOrNull("seenCount"),
    )
}
