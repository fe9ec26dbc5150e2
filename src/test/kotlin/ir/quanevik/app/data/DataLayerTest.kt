/*
 * Calls Api, AppConfig and Repository against a new StubServer started for each test, with
 * Api.baseUrl pointed at it in start. Replies the stub never sends (server errors, unknown
 * sections) come from withReply, which points Api.baseUrl at a short-lived JDK HttpServer and
 * leaves it there once that server stops; the next test's start sets it again. Each test either
 * changes stub.state first or reads it afterwards to check what the data layer made of the reply.
 */
package ir.quanevik.app.data

import com.sun.net.httpserver.HttpServer
import ir.quanevik.app.ui.components.MapTiles
import ir.quanevik.stubs.StubServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer through Api against the stand-in server, and the error paths it rests on. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var stub: StubServer

    @Before
    fun start() {
        stub = StubServer.start()
        // Api.baseUrl is a global, so every call in the test goes to this test's stub.
        Api.baseUrl = stub.baseUrl
    }

    @After
    fun stop() = stub.stop()

    /** Serves one fixed reply, for the shapes the stand-in never sends. */
    private fun <T> withReply(status: Int, body: String, block: suspend () -> T): T {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length is the byte count, not the character count: the Persian text takes two
            // bytes per letter in UTF-8.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        Api.baseUrl = "http://127.0.0.1:${server.address.port}"
        try {
            // runBlocking waits for the suspend block, and finally stops the server even when the
            // block throws.
            return runBlocking { block() }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun configLoadsFromServer() = runBlocking {
        stub.state.maintenance = true
        stub.state.maintenanceMessage = "به‌روزرسانی سرور"
        // The stub's maintenance fields are set before load, so the loaded config has to reflect
        // them.
        AppConfig.load("test")
        assertTrue(AppConfig.loaded)
        assertTrue(AppConfig.maintenance)
        assertEquals("به‌روزرسانی سرور", AppConfig.maintenanceMessage)
        // Tile URLs follow the loaded config and so begin with the stub's address.
        assertTrue(MapTiles.url(1, 2, 3).startsWith(stub.baseUrl))
    }

    @Test
    fun failedConfigChangesNothing() {
        val loaded = AppConfig.loaded
        val maintenance = AppConfig.maintenance
        val tiles = MapTiles.url(1, 2, 3)
        // The 500 body carries the opposite maintenance flag, so taking anything from a failed
        // reply would change the value checked below.
        withReply(500, """{"error":"خطای داخلی","maintenance":{"active":${!maintenance}}}""") { AppConfig.load("test") }
        assertEquals(loaded, AppConfig.loaded)
        assertEquals(maintenance, AppConfig.maintenance)
        assertEquals(tiles, MapTiles.url(1, 2, 3))
    }

    @Test
    fun serverErrorReachesResult() {
        val r = withReply(422, """{"error":"کد نادرست است.","code":"BAD"}""") { Api.home() }
        assertFalse(r.ok)
        assertEquals(422, r.code)
        assertEquals("کد نادرست است.", r.error)
        // r.body keeps the parsed reply, so fields beyond the error, such as code, can still be
        // read.
        assertEquals("BAD", r.body?.optString("code"))
        // Nothing listens on port 1, so the call fails to connect and the test expects a result
        // that is not ok with a non-blank error.
        Api.baseUrl = "http://127.0.0.1:1"
        val down = runBlocking { Api.home() }
        assertFalse(down.ok)
        assertTrue(down.error!!.isNotBlank())
    }

    @Test
    fun homeMapsServedSections() = runBlocking {
        val sections = Repository.home()!!
        assertTrue(sections.first() is HomeSection.Hero)
        val latest = sections.filterIsInstance<HomeSection.Properties>().first { it.kind == "latest" }
        assertTrue(latest.items.isNotEmpty())
        assertTrue(latest.items.all { it.slug.isNotBlank() && it.priceLines.isNotEmpty() })
        val categories = sections.filterIsInstance<HomeSection.Categories>().single()
        // The category counts add up to the number of listings in the stub.
        assertEquals(stub.state.listings.size, categories.items.sumOf { it.count })
    }

    @Test
    fun unknownHomeSectionsAreSkipped() {
        val sections = withReply(200, """{"sections":[{"type":"banner"},{"type":"hero","title":"سلام"},{"type":"cta"}]}""") { Repository.home() }!!
        // The unknown "banner" section is dropped, while the "cta" section sent with no fields
        // still gives a section, with a default button text.
        assertEquals(listOf("hero", "cta"), sections.map { it.id })
        assertEquals("ثبت آگهی", (sections[1] as HomeSection.Cta).buttonText)
    }

    @Test
    fun searchFiltersListings() = runBlocking {
        val all = Repository.search("")!!
        val city = all.first().city!!
        // The city is URL-encoded because it is Persian text.
        val inCity = Repository.search("city=" + java.net.URLEncoder.encode(city, "UTF-8"))!!
        // The filtered list must be non-empty and shorter than the full one, which holds only
        // while the seed has listings in more than one city.
        assertTrue(inCity.isNotEmpty() && inCity.size < all.size)
        assertTrue(inCity.all { it.city == city })
    }

    @Test
    fun propertyDetailAndMissingSlug() = runBlocking {
        val slug = Repository.search("")!!.first().slug
        val d = Repository.property(slug)!!
        assertEquals(slug, d.card.slug)
        assertTrue(d.description.isNotBlank())
        // The similar listings leave out the listing itself, and an unknown slug gives null.
        assertTrue(d.similar.none { it.slug == slug })
        assertNull(Repository.property("no-such-listing"))
    }
}
