/*
 * Draws the app's text pages and its blog: PageScreen shows a page held by AppContent, BlogScreen
 * lists posts fetched from the server, and BlogPostScreen shows one post. Page and post bodies
 * both go through contentBlocks, which adds heading, paragraph and bullet rows into the caller's
 * LazyColumn. The two shared item lambdas give the loading row and the help hint one definition,
 * used as whole LazyColumn items. Each screen keeps its own state and chooses between content, a
 * loading row, and a not-found or error message.
 */
package ir.quanevik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppContent
import ir.quanevik.app.data.ContentBlock
import ir.quanevik.app.data.parseContent
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import org.json.JSONObject

/**
 * The spinner sits in a full-width box padded 40dp on every side, so the loading row is at least
 * 28 + 2×40 = 108dp tall.
 */
internal val contentLoadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
        // The 2.5dp stroke is thinner than the Material default, which suits the small 28dp size.
        CircularProgressIndicator(modifier = Modifier.size(28.dp), color = cyan400, strokeWidth = 2.5.dp)
    }
}

/** The explicit 20sp line height keeps this longer text evenly spaced when it wraps. */
internal val helpHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "راهنمای این موضوع — شاید جوابتان همین\u200cجا باشد:", modifier = Modifier.fillMaxWidth().padding(horizontal = 22.dp),
        color = textMuted, fontSize = 11.sp, lineHeight = 20.sp,
    )
}

/** A page body's blocks: headings, paragraphs and bullets. */
private fun LazyListScope.contentBlocks(body: String) {
    // Each parsed block becomes one lazy item. The items have no key, so they are tracked by
    // position.
    items(parseContent(body)) { b ->
        val m = Modifier.fillMaxWidth().padding(horizontal = 22.dp)
        when (b) {
            is ContentBlock.Heading -> Text(b.text, m.padding(top = 10.dp), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            is ContentBlock.Paragraph -> Text(b.text, m, color = textSecondary, fontSize = 14.sp, lineHeight = 24.sp)
            is ContentBlock.Bullet -> Text("• ${b.text}", m.padding(start = 8.dp), color = textSecondary, fontSize = 14.sp, lineHeight = 24.sp)
        }
    }
}

/** Screen.Page: one of the app's content pages (about, terms, privacy, help) from AppContent. */
@Composable
fun PageScreen(route: String, onBack: () -> Unit, contentPadding: PaddingValues) {
    // Starts as true when AppContent already holds this route, so a cached page shows without a
    // spinner and no load runs.
    var loaded by remember { mutableStateOf(AppContent.page(route) != null) }
    // loaded becomes true once ensureLoaded returns, whatever it found. A route still missing then
    // falls to the not-found item instead of a spinner.
    LaunchedEffect(route) { if (!loaded) { AppContent.ensureLoaded(); loaded = true } }
    // Read again on the recomposition that the change to loaded triggers, so a freshly loaded page
    // appears then.
    val page = AppContent.page(route)
    Column(Modifier.fillMaxSize()) {
        // The header title stays empty until the page exists.
        ScreenHeader(page?.title ?: "", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                page != null -> {
                    // Only the help route gets the hint above its body.
                    if (route == "help") item(content = helpHintItem)
                    contentBlocks(page.body)
                }
                !loaded -> item(content = contentLoadingItem)
                else -> item { EmptyState("صفحه پیدا نشد", "این صفحه در دسترس نیست.") }
            }
        }
    }
}

/** Screen.Blog: the posts, newest first. */
@Composable
fun BlogScreen(onBack: () -> Unit, onOpen: (String) -> Unit, contentPadding: PaddingValues) {
    // null means the posts are still loading.
    var posts by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The Unit key fetches once each time the screen enters composition.
    LaunchedEffect(Unit) {
        val r = Api.blogPosts()
        val arr = r.body?.optJSONArray("posts")
        // A successful response without a posts array gives an empty list, and entries that are
        // not JSON objects are dropped. On failure, error takes the server's message.
        if (r.ok) posts = (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) } else error = r.error
    }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("وبلاگ", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val list = posts
            when {
                // error is checked before posts.
                error != null -> item { EmptyState("وبلاگ در دسترس نیست", error!!) }
                list == null -> item(content = contentLoadingItem)
                else -> items(list) { p ->
                    GlassCard(Modifier.fillMaxWidth().padding(horizontal = 20.dp).clickable { onOpen(p.optString("slug")) }, radius = 18.dp) {
                        // A missing field shows as empty text, because optString returns an empty
                        // string for it.
                        Text(p.optString("title"), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(p.optString("summary"), color = textSecondary, fontSize = 12.sp, lineHeight = 20.sp)
                        Text(p.optString("dateText"), color = textMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** Screen.BlogPost: one post's text. */
@Composable
fun BlogPostScreen(slug: String, onBack: () -> Unit, contentPadding: PaddingValues) {
    var post by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on slug, so opening another post fetches again.
    LaunchedEffect(slug) {
        val r = Api.blogPost(slug)
        // Success here means the post object is present, whatever r.ok says. A missing post sets
        // error to the server's message or a fallback.
        post = r.body?.optJSONObject("post")
        if (post == null) error = r.error ?: "نوشته پیدا نشد."
    }
    // Copied to a local val so the null check in the when smart-casts, which a delegated var does
    // not allow.
    val p = post
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(p?.optString("title") ?: "وبلاگ", onBack)
        LazyColumn(contentPadding = contentPadding, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when {
                error != null -> item { EmptyState("نوشته در دسترس نیست", error!!) }
                p == null -> item(content = contentLoadingItem)
                else -> {
                    // The date row comes first, then the body's blocks.
                    item { Text(p.optString("dateText"), Modifier.padding(horizontal = 22.dp), color = textMuted, fontSize = 11.sp) }
                    contentBlocks(p.optString("body"))
                }
            }
        }
    }
}
