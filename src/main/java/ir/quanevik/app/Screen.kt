package ir.quanevik.app

// Single-back-button navigator destinations.
sealed interface Screen {
    data object Home : Screen
    data object Saved : Screen
    data object MyListings : Screen

    // Chat / messenger
    data object Chats : Screen
    /**
     * Data class equality covers every field, so two Chat entries for the same conversation
     * compare unequal if peer details or the draft differ.
     */
    data class Chat(
        val conversationId: Int,
        val peerName: String?,
        val peerAvatar: String? = null,
        /** Seller's marketing role. */
        val peerRole: String? = null,
        val peerAgencyName: String? = null,
        val peerVerified: Boolean = false,
        val peerId: Int? = null,
        // Text to pre-load into the composer. Empty string = no draft.
        val initialDraft: String = "",
        // A message to open the thread at (a search hit).
        val jumpToMessageId: Int? = null,
    ) : Screen
    data class SupportTicket(val conversationId: Int) : Screen

    /**
     * Detail and Project both carry only a slug, but as separate types they never compare equal,
     * even for the same slug.
     */
    data class Detail(val slug: String) : Screen
    data class Project(val slug: String) : Screen
    data object Agents : Screen

    data object Blog : Screen
    data class BlogPost(val slug: String) : Screen

    data object Login : Screen
    data object MyTours : Screen
    data object Profile : Screen
    // Full-screen search.
    data object Search : Screen
    /**
     * Search entry point pre-loaded with a query (and optional deal type).
     */
    data class SearchWith(val query: String, val deal: String?) : Screen

    /**
     * Support messages screen.
     */
    data object SupportMessages : Screen

    // Generic CMS page viewer.
    data class Page(val route: String) : Screen

    // Listing create/edit form.
    data class ListingForm(val listingId: Int?) : Screen

    // In-screen flow to request a tour.
    data class BookTour(
        val agentId: Int,
        val agentName: String?,
        val propertyId: Int?,
        val propertyTitle: String,
        /** True only when the listing has a 360° tour. */
        val has360: Boolean = false,
    ) : Screen

    // Reviews / ratings of a target.
    data class Reviews(val targetType: String, val targetId: Int, val name: String) : Screen
}
