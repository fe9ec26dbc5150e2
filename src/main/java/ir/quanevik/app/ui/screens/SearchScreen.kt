/*
 * Runs property search with all of its state held as URL-style query parameters. parseParams and
 * toQuery convert between a query string and a map, and toParams and filtersOf convert between
 * that map and SearchFilters. SearchScreen builds the map from the submitted words, deal, filters
 * and drawn area, and an effect keyed on the resulting string reruns Repository.search on every
 * change. FiltersSheet edits a draft that replaces the live filters only on apply. SearchMap
 * reuses the same query, adds the visible bounds, loads markers and price-per-meter cells, and
 * turns a drawn outline into the area.
 */
package ir.quanevik.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.AppPrefs
import ir.quanevik.app.data.Category
import ir.quanevik.app.data.PropertyCard
import ir.quanevik.app.data.Repository
import ir.quanevik.app.data.ScrollMemory
import ir.quanevik.app.data.UiPrefs
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.ui.components.AppIcons
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.FormToggle
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.MapBounds
import ir.quanevik.app.ui.components.MapMarker
import ir.quanevik.app.ui.components.MediaThumbnail
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.PropertyCard
import ir.quanevik.app.ui.components.PropertyListSkeleton
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.components.TileMap
import ir.quanevik.app.ui.components.digitsOnly
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.faGrouped
import ir.quanevik.app.ui.components.mapLatLng
import ir.quanevik.app.ui.components.mapOffset
import ir.quanevik.app.ui.components.rememberKeptListState
import ir.quanevik.app.ui.components.rememberMapState
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy800
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The null value means no deal filter and is selected while deal is null; the other values become
 * the deal parameter.
 */
private val DEALS = listOf(
    DealFilter(null, "همه"),
    DealFilter("sale", "خرید"),
    DealFilter("rent", "رهن و اجاره"),
    DealFilter("presale", "پیش‌فروش"),
)

/**
 * City chips stored as city and province. The result header adds the province only when the chosen
 * city is one of these.
 */
internal val CITIES = listOf(
    CityOption("تهران", "تهران"),
    CityOption("مشهد", "خراسان رضوی"),
    CityOption("اصفهان", "اصفهان"),
    CityOption("شیراز", "فارس"),
    CityOption("تبریز", "آذربایجان شرقی"),
    CityOption("کرج", "البرز"),
)

/**
 * Sort keys with their labels. newest is the default that toParams omits and filtersOf restores.
 */
private val SORTS = listOf("newest" to "جدیدترین", "cheapest" to "ارزان‌ترین", "expensive" to "گران‌ترین", "largest" to "بزرگ‌ترین")

/**
 * Shown as the single list item while results are still null.
 */
internal val searchSkeletonItem: @Composable LazyItemScope.() -> Unit = {
    PropertyListSkeleton(count = 3, modifier = Modifier.padding(horizontal = 20.dp))
}

internal val searchEmptyItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        title = "آگهی\u200cای پیدا نشد",
        message = "فیلترها را تغییر دهید یا عبارت دیگری را جستجو کنید.",
    )
}

/** A query string ("a=1&b=x") as a map; a part without "=" is the words to search for. */
internal fun parseParams(query: String): Map<String, String> =
    query.split('&').filter { it.isNotBlank() }.associate { part ->
        val key = if ('=' in part) part.substringBefore('=') else "q"
        // A part without '=' keeps its whole text as the value, because substringAfter returns the
        // input when the delimiter is absent; for example, "park&city=x" gives q=park and city=x.
        // "a=b=c" gives a to "b=c", and a repeated key keeps its last value. '+' decodes to a
        // space, and a malformed percent escape makes URLDecoder throw.
        key to URLDecoder.decode(part.substringAfter('='), "UTF-8")
    }

/** The map as a query string; blank values are left out. */
internal fun toQuery(params: Map<String, String>): String =
    params.filterValues { it.isNotBlank() }.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

/** The filters as query parameters, defaults left out. */
internal fun SearchFilters.toParams(): Map<String, String> = mapOf(
    "type" to type.orEmpty(), "city" to city, "district" to district.trim(),
    "minPrice" to digitsOnly(minPrice), "maxPrice" to digitsOnly(maxPrice),
    "minArea" to digitsOnly(minArea), "maxArea" to digitsOnly(maxArea),
    "beds" to beds?.toString().orEmpty(), "baths" to baths?.toString().orEmpty(), "parking" to parking?.toString().orEmpty(),
    "elevator" to if (elevator) "1" else "", "storage" to if (storage) "1" else "", "balcony" to if (balcony) "1" else "",
    "tour" to if (tour) "1" else "", "featured" to if (featured) "1" else "",
    "sort" to if (sort != "newest") sort else "",
).filterValues { it.isNotBlank() }

/**
 * Reverses toParams. Missing text fields become empty, and non-numeric counts become null, so
 * beds=x gives null. Flags are true only for exactly "1", and sort falls back to newest.
 * "category" is read as the type when "type" is absent.
 */
internal fun filtersOf(p: Map<String, String>) = SearchFilters(
    type = p["type"] ?: p["category"], city = p["city"].orEmpty(), district = p["district"].orEmpty(),
    minPrice = p["minPrice"].orEmpty(), maxPrice = p["maxPrice"].orEmpty(),
    minArea = p["minArea"].orEmpty(), maxArea = p["maxArea"].orEmpty(),
    beds = p["beds"]?.toIntOrNull(), baths = p["baths"]?.toIntOrNull(), parking = p["parking"]?.toIntOrNull(),
    elevator = p["elevator"] == "1", storage = p["storage"] == "1", balcony = p["balcony"] == "1",
    tour = p["tour"] == "1", featured = p["featured"] == "1", sort = p["sort"] ?: "newest",
)

/**
 * جستجو — عبارت، نوع معامله، شهر، برگهٔ فیلترها، نتایج و حالت نقشه. [start] is the query string the
 * search opens with; null starts from the last filters kept in [UiPrefs] (or the city chosen in
 * settings). [onChange] hears the current query string, so a return to this entry restores it.
 */
@Composable
fun SearchScreen(
    start: String?,
    token: String?,
    categories: List<Category>,
    onBack: () -> Unit,
    onPropertyClick: (String) -> Unit,
    onLogin: () -> Unit,
    onChange: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once for this entry. A given start string wins, then the last kept filters from
    // UiPrefs, then just the city from settings. The stored filters come from kept below, which
    // has no q or polygon, so a start from UiPrefs restores filters and deal but no words or drawn
    // area.
    val initial = remember {
        start?.let(::parseParams)
            ?: UiPrefs.lastSearchFilters(ctx)?.let { o -> o.keys().asSequence().associateWith { o.optString(it) } }
            ?: mapOf("city" to AppPrefs.getString(ctx, AppPrefs.KEY_CITY).orEmpty())
    }
    // text follows every keystroke, while words changes only on submit. Only words enters the
    // query, so typing alone starts no search.
    var text by remember { mutableStateOf(initial["q"].orEmpty()) }
    var words by remember { mutableStateOf(text) }
    var deal by remember { mutableStateOf(initial["deal"]) }
    var filters by remember { mutableStateOf(filtersOf(initial)) }
    // polygon has the form "lat,lng;lat,lng;…". A pair without exactly two numbers is dropped, and
    // fewer than three usable points leave no area; for example, "35.7,51.4;35.8,51.5" gives null.
    var area by remember {
        mutableStateOf(initial["polygon"]?.split(';')?.mapNotNull { p ->
            p.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 }?.let { GeoPoint(it[0], it[1]) }
        }?.takeIf { it.size >= 3 })
    }
    // The map or list view is restored from view=map in the start string.
    var onMap by remember { mutableStateOf(initial["view"] == "map") }
    var showFilters by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(UiPrefs.searchHistory(ctx)) }
    // null means a search is running, which shows the skeleton; an empty list means nothing was
    // found.
    var results by remember { mutableStateOf<List<PropertyCard>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The result message of saving this search, cleared by every new search.
    var note by remember { mutableStateOf<String?>(null) }

    // kept holds the filters plus deal with blanks removed, and it is what gets stored as the last
    // filters.
    val kept = (filters.toParams() + mapOf("deal" to deal.orEmpty())).filterValues { it.isNotBlank() }
    // Words and area are added only to the query, with the area written in the same format the
    // polygon parsing above reads. toQuery drops them when blank.
    val params = kept + mapOf("q" to words.trim(), "polygon" to area?.joinToString(";") { "${it.lat},${it.lng}" }.orEmpty())
    val query = toQuery(params)
    // Runs after every successful recomposition and reports the query plus view=map while the map
    // shows. view stays out of query, so switching views does not rerun the search.
    SideEffect { onChange(toQuery(params + ("view" to if (onMap) "map" else ""))) }
    // Keyed on the query string, so any change cancels a running search and starts a new one. It
    // first stores kept, then clears results, error and note so the skeleton shows.
    LaunchedEffect(query) {
        UiPrefs.setLastSearchFilters(ctx, JSONObject(kept))
        results = null; error = null; note = null
        val found = Repository.search(query)
        // A null result is treated as a failed search and shown as an error instead of results.
        if (found == null) error = "جستجو انجام نشد؛ اتصال را بررسی و دوباره تلاش کنید." else results = found
    }

    // Submitting also copies q into the field, so a tapped history chip fills the box. Submitting
    // the same trimmed words again leaves query unchanged, so no new search runs.
    fun submit(q: String) {
        text = q; words = q.trim()
        // The untrimmed text is what goes into history, and the list is then reread from UiPrefs.
        UiPrefs.rememberQuery(ctx, q)
        history = UiPrefs.searchHistory(ctx)
    }

    fun save() {
        // Without a token, saving opens login and returns.
        val t = token ?: return onLogin()
        // The name joins the words, deal label, category name and city with " · ", skipping
        // missing parts; for example, words "park", deal rent and city تهران give "park · رهن و
        // اجاره · تهران". If every part is missing, the all-listings name is used.
        val name = listOfNotNull(
            words.trim().ifBlank { null }, DEALS.firstOrNull { it.value == deal && deal != null }?.label,
            categories.firstOrNull { it.slug == filters.type }?.name, filters.city.ifBlank { null },
        ).joinToString(" · ").ifBlank { "همهٔ آگهی‌ها" }
        scope.launch {
            // The saved search carries the current query, words and area included, but not the
            // view.
            val r = Api.saveSearch(t, name, query)
            note = if (r.ok) "جستجو ذخیره شد؛ آگهی‌های تازه را در جستجوهای ذخیره‌شده ببینید." else r.error
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader("جستجو", onBack)
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(navy800).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping the icon submits, just like the keyboard's search action.
                    Icon(AppIcons.search, "جستجو", tint = textMuted, modifier = Modifier.size(18.dp).clickable { submit(text) })
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        singleLine = true,
                        textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                        cursorBrush = SolidColor(cyan400),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { submit(text) }),
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        decorationBox = { inner ->
                            if (text.isEmpty()) Text("شهر، محله یا عنوان آگهی…", color = textMuted, fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                val count = filters.activeCount
                // The chip is highlighted and shows the count only when some filter is active.
                SelectChip(if (count > 0) "فیلترها (${fa(count)})" else "فیلترها", count > 0, Modifier.padding(start = 8.dp)) { showFilters = true }
                SelectChip(if (onMap) "فهرست" else "نقشه", false, Modifier.padding(start = 6.dp)) { onMap = !onMap }
            }
            // Recent searches are listed only while the field is blank.
            if (text.isBlank() && history.isNotEmpty()) {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("جستجوهای اخیر", color = textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Clears the stored history and empties the local copy without rereading it.
                    Text("پاک کردن", color = cyan400, fontSize = 12.sp, modifier = Modifier.clickable { UiPrefs.clearSearchHistory(ctx); history = emptyList() })
                }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(history) { q ->
                        Row(Modifier.clip(RoundedCornerShape(12.dp)).background(navy800), verticalAlignment = Alignment.CenterVertically) {
                            Text(q, color = textPrimary, fontSize = 12.sp, modifier = Modifier.clickable { submit(q) }.padding(start = 12.dp, top = 8.dp, bottom = 8.dp))
                            Text("×", color = textMuted, fontSize = 14.sp, modifier = Modifier.clickable {
                                // Removes one query, then reloads the list from UiPrefs.
                                UiPrefs.forgetQuery(ctx, q); history = UiPrefs.searchHistory(ctx)
                            }.padding(horizontal = 10.dp, vertical = 6.dp))
                        }
                    }
                }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(DEALS) { d -> SelectChip(d.label, d.value == deal) { deal = d.value } }
            }
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // An empty city means all cities. Picking a city changes filters and therefore the
                // query.
                item { SelectChip("همهٔ شهرها", filters.city.isBlank()) { filters = filters.copy(city = "") } }
                items(CITIES) { c -> SelectChip(c.city, c.city == filters.city) { filters = filters.copy(city = c.city) } }
            }
            // Tapping this line drops the drawn area, which changes the query and reruns the
            // search.
            if (area != null) {
                Text(
                    "فقط داخل محدودهٔ رسم‌شده  ×", color = cyan400, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).clickable { area = null },
                )
            }
            if (onMap) {
                // The map gets the same query, so its markers follow the words, filters and area.
                SearchMap(query, area, { area = it }, onPropertyClick, Modifier.weight(1f).padding(top = 8.dp))
            } else {
                LazyColumn(
                    Modifier.fillMaxWidth().weight(1f),
                    state = rememberKeptListState(ScrollMemory.SEARCH, results != null),
                    contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The province is added only for cities listed in CITIES; any other
                            // city shows the count alone.
                            val city = CITIES.firstOrNull { it.city == filters.city }
                            Text(
                                results?.let { "${fa(it.size)} آگهی" + (city?.let { c -> " در ${c.city}، ${c.province}" } ?: "") } ?: "در حال جستجو…",
                                color = textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f),
                            )
                            Text("ذخیرهٔ این جستجو", color = cyan400, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.clickable { save() })
                        }
                        note?.let { Text(it, color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
                    }
                    // results is a delegated property, which Kotlin cannot smart-cast, so it is
                    // copied to a local before the checks. The error!! below is needed for the
                    // same reason.
                    val list = results
                    // An error takes precedence. After that, a null list shows the skeleton, an
                    // empty one shows the empty message, and otherwise cards are keyed by id,
                    // which must be unique.
                    when {
                        error != null -> item { Text(error!!, color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(24.dp)) }
                        list == null -> item(content = searchSkeletonItem)
                        list.isEmpty() -> item(content = searchEmptyItem)
                        else -> items(list, key = { it.id }) { PropertyCard(it, onPropertyClick, Modifier.padding(horizontal = 16.dp)) }
                    }
                }
            }
        }
        // Applying replaces filters, which changes the query and reruns the search, then closes
        // the sheet.
        if (showFilters) FiltersSheet(filters, categories, { filters = it; showFilters = false }) { showFilters = false }
    }
}

/** برگهٔ فیلترها: پیش‌نویسی از [current] که «نمایش نتایج» آن را به جستجو می‌دهد. */
@Composable
private fun FiltersSheet(current: SearchFilters, categories: List<Category>, onApply: (SearchFilters) -> Unit, onDismiss: () -> Unit) {
    // A draft copied once from current. Edits stay here until apply, and dismissing drops them.
    var f by remember { mutableStateOf(current) }
    // System back closes the sheet instead of leaving the search screen.
    BackHandler(onBack = onDismiss)
    // A tap on the dimmed backdrop dismisses the sheet.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        // The empty clickable without indication consumes taps on the panel so they never reach
        // the backdrop's dismiss. The panel is capped at 640dp and scrolls.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 640.dp).clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(navy900)
                .clickable(interactionSource = null, indication = null) {}.verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("فیلترها", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The null option means any type and is selected while type is null.
            ChipRow("نوع ملک", listOf<Pair<String?, String>>(null to "همه") + categories.map { it.slug to it.name }, f.type) { f = f.copy(type = it) }
            FormTextField("محله", f.district, { f = f.copy(district = it) }, "مثلاً ونک")
            // Range fields keep raw text; non-digits are stripped only when toParams builds the
            // query.
            RangeFields("قیمت (تومان)", f.minPrice, f.maxPrice, { f = f.copy(minPrice = it) }) { f = f.copy(maxPrice = it) }
            RangeFields("متراژ (متر)", f.minArea, f.maxArea, { f = f.copy(minArea = it) }) { f = f.copy(maxArea = it) }
            // Shared options for the three count rows: null for any, then the values 1 to 4.
            val counts = listOf<Pair<Int?, String>>(null to "همه") + (1..4).map { it to "${fa(it)}+" }
            ChipRow("خواب", counts, f.beds) { f = f.copy(beds = it) }
            ChipRow("حمام", counts, f.baths) { f = f.copy(baths = it) }
            ChipRow("پارکینگ", counts, f.parking) { f = f.copy(parking = it) }
            FormToggle("آسانسور", f.elevator) { f = f.copy(elevator = it) }
            FormToggle("انباری", f.storage) { f = f.copy(storage = it) }
            FormToggle("بالکن", f.balcony) { f = f.copy(balcony = it) }
            FormToggle("تور مجازی ۳۶۰", f.tour) { f = f.copy(tour = it) }
            FormToggle("فقط آگهی‌های ویژه", f.featured) { f = f.copy(featured = it) }
            ChipRow("مرتب‌سازی", SORTS, f.sort) { f = f.copy(sort = it) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PrimaryButton("نمایش نتایج", loading = false, modifier = Modifier.weight(1f)) { onApply(f) }
                // Reset keeps the city, which the chips outside the sheet choose. Like other
                // edits, it changes only the draft until apply.
                GhostButton("پاک کردن همه") { f = SearchFilters(city = f.city) }
            }
        }
    }
}

/**
 * Emits a label and a chip row into the caller's column. A chip is selected when its value equals
 * selected, so a null option matches a null selection.
 */
@Composable
private fun <T> ChipRow(label: String, options: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    Text(label, color = textSecondary, fontSize = 12.sp)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(options) { (value, text) -> SelectChip(text, value == selected) { onPick(value) } }
    }
}

/**
 * Two equal-width numeric fields laid out left to right, one for the minimum and one for the
 * maximum.
 */
@Composable
private fun RangeFields(label: String, min: String, max: String, onMin: (String) -> Unit, onMax: (String) -> Unit) {
    Text(label, color = textSecondary, fontSize = 12.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.weight(1f)) { FormTextField(null, min, onMin, "از", ltr = true, keyboardType = KeyboardType.Number) }
        Box(Modifier.weight(1f)) { FormTextField(null, max, onMax, "تا", ltr = true, keyboardType = KeyboardType.Number) }
    }
}

/**
 * حالت نقشه: پین آگهی‌های نمای فعلی ([query] با کادر نقشه)، لایهٔ حرارتی قیمت هر متر و رسم محدوده
 * با انگشت، که [onArea] آن را به جستجو می‌دهد.
 */
@Composable
private fun SearchMap(
    query: String,
    area: List<GeoPoint>?,
    onArea: (List<GeoPoint>?) -> Unit,
    onPropertyClick: (String) -> Unit,
    modifier: Modifier,
) {
    val state = rememberMapState()
    val density = LocalDensity.current
    // Null until the map first reports an idle camera, so both loading effects wait for it.
    var bounds by remember { mutableStateOf<MapBounds?>(null) }
    var markers by remember { mutableStateOf(emptyList<MapMarker>()) }
    // Listing details keyed by slug, looked up when a single marker is tapped.
    var points by remember { mutableStateOf(emptyMap<String, MapPoint>()) }
    // The count for the current view; its label appears after the first successful load.
    var total by remember { mutableStateOf<Int?>(null) }
    var picked by remember { mutableStateOf<MapPoint?>(null) }
    var heatOn by remember { mutableStateOf(false) }
    var heat by remember { mutableStateOf<HeatLayer?>(null) }
    val drawMode = remember { mutableStateOf(false) }
    val drawPoints = remember { mutableStateListOf<Offset>() }
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // drawHandler is remembered only once, so it reaches the latest onArea through this updated
    // state.
    val currentOnArea by rememberUpdatedState(onArea)
    val drawHandler = remember {
        // When a stroke ends, its screen points are converted to coordinates with the current view
        // size and passed on. The stroke is then cleared and draw mode ends either way.
        DrawGestureHandler(drawPoints, {
            // An outline needs three points; a shorter stroke is dropped.
            if (drawPoints.size >= 3) currentOnArea(drawPoints.map { p ->
                mapLatLng(state, p, viewSize.width, viewSize.height, density).let { (lat, lng) -> GeoPoint(lat, lng) }
            })
            drawPoints.clear()
            drawMode.value = false
        }, drawMode, with(density) { 8.dp.toPx() })
    }

    // Reloads on every camera stop and every query change. The bounds parameters come first, with
    // the search query appended after "&". On a failed response the previous markers, points and
    // total stay.
    LaunchedEffect(bounds, query) {
        val b = bounds ?: return@LaunchedEffect
        val r = Api.mapMarkers(b.toQuery() + "&" + query)
        val body = r.body?.takeIf { r.ok } ?: return@LaunchedEffect
        // A marker without a count is treated as a single listing.
        markers = body.objects("markers").map { m ->
            MapMarker(m.optString("id"), m.optDouble("lat"), m.optDouble("lng"), m.optString("label"), m.optInt("count", 1), m.optStr("slug"))
        }
        // A repeated slug keeps its last item, and a missing priceLines array gives an empty list.
        points = body.objects("items").associate { o ->
            val lines = o.optJSONArray("priceLines") ?: JSONArray()
            o.optString("slug") to MapPoint(
                o.optString("slug"), o.optString("title"), (0 until lines.length()).map { lines.optString(it) },
                o.optIntOrNull("bedrooms"), o.optIntOrNull("areaBuilt"), o.optStr("coverImage"), o.optBoolean("has360"),
            )
        }
        total = body.optInt("total")
    }
    // Cells load only while the layer is on. Turning it off skips the request, and the drawing
    // code hides the last layer rather than clearing it.
    LaunchedEffect(bounds, query, heatOn) {
        val b = bounds?.takeIf { heatOn } ?: return@LaunchedEffect
        val body = Api.heatCells(b.toQuery() + "&" + query).body ?: return@LaunchedEffect
        heat = HeatLayer(
            body.objects("cells").map { HeatCell(it.optDouble("lat"), it.optDouble("lng"), it.optString("name"), it.optLong("perMeter"), it.optInt("count")) },
            body.optLong("min"), body.optLong("max"),
        )
    }

    val low = successGreen
    val high = dangerRose
    val line = cyan400
    // The measured size feeds the conversion from stroke points to coordinates in drawHandler.
    Box(modifier.fillMaxSize().onSizeChanged { viewSize = it }) {
        TileMap(
            state, Modifier.fillMaxSize(), markers,
            onMarkerClick = { m -> if (m.count > 1) state.moveTo(m.lat, m.lng, state.zoom + 2f) else picked = m.slug?.let(points::get) },
            onCameraIdle = { bounds = it },
        )
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width.toInt()
            val h = size.height.toInt()
            // Each cell is drawn as a translucent 36dp circle, coloured between the low and high
            // ends by its ratio within the layer.
            heat?.takeIf { heatOn }?.let { layer ->
                layer.cells.forEach { c ->
                    drawCircle(lerp(low, high, layer.ratio(c.perMeter)).copy(alpha = 0.4f), 36.dp.toPx(), mapOffset(state, c.lat, c.lng, w, h, this))
                }
            }
            // A committed area is projected again on every draw so it follows pan and zoom. While
            // there is none, the live stroke is drawn instead.
            val outline = area?.map { mapOffset(state, it.lat, it.lng, w, h, this) } ?: drawPoints.toList()
            // A line needs at least two points, and only a committed area is closed into a
            // polygon.
            if (outline.size > 1) {
                val path = Path().apply { moveTo(outline[0].x, outline[0].y); outline.drop(1).forEach { lineTo(it.x, it.y) }; if (area != null) close() }
                drawPath(path, line.copy(alpha = 0.15f))
                drawPath(path, line, style = Stroke(2.dp.toPx()))
            }
        }
        // This overlay exists only in draw mode; outside it, gestures reach TileMap.
        if (drawMode.value) {
            Box(Modifier.fillMaxSize().semantics { contentDescription = "محدودهٔ جستجو را روی نقشه بکشید" }.pointerInput(Unit, drawHandler))
        }
        Column(Modifier.align(Alignment.TopStart).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SelectChip(if (drawMode.value) "لغو رسم" else "رسم محدوده", drawMode.value) {
                drawMode.value = !drawMode.value
                // Entering draw mode discards the old stroke and the current area, which changes
                // the query.
                if (drawMode.value) { drawPoints.clear(); onArea(null) }
            }
            SelectChip("قیمت هر متر", heatOn) { heatOn = !heatOn }
            total?.let { Text("${fa(it)} آگهی در این نما", color = textPrimary, fontSize = 11.sp, modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(navy900).padding(horizontal = 10.dp, vertical = 6.dp)) }
        }
        // The legend lists up to five cells, those with the highest price per meter.
        heat?.takeIf { heatOn && it.cells.isNotEmpty() }?.let { layer ->
            Column(
                Modifier.align(Alignment.BottomEnd).padding(10.dp).clip(RoundedCornerShape(12.dp)).background(navy900.copy(alpha = 0.92f)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text("تومان برای هر متر", color = textSecondary, fontSize = 10.sp)
                layer.cells.sortedByDescending { it.perMeter }.take(5).forEach { c ->
                    Text("${c.name}: ${faGrouped(c.perMeter)}", color = lerp(low, high, layer.ratio(c.perMeter)), fontSize = 11.sp)
                }
            }
        }
        picked?.let { p ->
            Row(
                Modifier.align(Alignment.BottomCenter).padding(12.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(navy900)
                    .clickable { onPropertyClick(p.slug) }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MediaThumbnail(p.coverImage, 210f, p.slug.length, RoundedCornerShape(12.dp), Modifier.size(64.dp))
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(p.title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    p.priceLines.firstOrNull()?.let { Text(it, color = cyan400, fontSize = 12.sp) }
                    // Missing area or bedrooms, and the tour label for a listing without one, are
                    // left out of the detail line.
                    Text(
                        listOfNotNull(p.areaBuilt?.let { "${fa(it)} متر" }, p.bedrooms?.let { "${fa(it)} خواب" }, "تور ۳۶۰°".takeIf { p.has360 }).joinToString(" · "),
                        color = textMuted, fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * A missing key gives an empty list, and entries that are not objects are skipped.
 */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
