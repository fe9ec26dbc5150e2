/*
 * Draws a pannable, zoomable map from Web Mercator image tiles, using a MapState's lat, lng and
 * zoom as the only camera. Gestures and zoom buttons write that state. Tiles and pins read it
 * inside absoluteOffset lambdas, so a move re-places them without recomposing them. Tiles are
 * fetched at an integer tileZoom, which snapTileZoom updates as state.zoom changes, and are drawn
 * scaled by 2^(zoom − tileZoom) in between. A debounced collector reports the visible bounds once
 * the camera settles, and mapOffset and mapLatLng give overlays the same projection.
 */
package ir.quanevik.app.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.ImageRequest
import ir.quanevik.app.data.AppConfig
import ir.quanevik.app.ui.theme.BrandGradients
import ir.quanevik.app.ui.theme.Blue500
import ir.quanevik.app.ui.theme.Cyan400
import ir.quanevik.app.ui.theme.Navy800
import ir.quanevik.app.ui.theme.Navy900
import ir.quanevik.app.ui.theme.Navy950
import ir.quanevik.app.ui.theme.TextMuted
import ir.quanevik.app.ui.theme.TextPrimary
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

// مرکز پیش‌فرض (تهران)
const val DEFAULT_LAT = 35.6997
const val DEFAULT_LNG = 51.3381

/**
 * Zoom range enforced by zoomAround, the zoom buttons and the tile-zoom rounding; tile indices at
 * zoom 18 still fit the Int shift used for the tile mask.
 */
const val MAP_MIN_ZOOM = 4f
const val MAP_MAX_ZOOM = 18f
/**
 * Base size of one tile at zoom 0; at density 2 it gives tileBasePx = 256, so the whole world at
 * zoom z is 256·2^z px.
 */
private val TILE_DP = 128.dp

/** تبدیل طول جغرافیایی به مختصات X جهان (وب مرکاتور). */
private fun lngToWorldX(lng: Double, worldSize: Double): Double = (lng + 180.0) / 360.0 * worldSize

/**
 * Forward Mercator for latitude: world y grows downward, so lat 0 maps to worldSize/2 and northern
 * latitudes map to smaller y.
 */
private fun latToWorldY(lat: Double, worldSize: Double): Double {
    // ±85.05112878° is the standard Web Mercator cutoff where the projected world becomes square;
    // beyond it tan/cos would run toward infinity.
    val clamped = lat.coerceIn(-85.05112878, 85.05112878)
    val rad = clamped * PI / 180.0
    val y = ln(tan(rad) + 1.0 / cos(rad))
    return (1.0 - y / PI) / 2.0 * worldSize
}

/**
 * Inverse of lngToWorldX; it does not wrap, so x outside 0..worldSize yields a longitude outside
 * ±180 unless the caller clamps it.
 */
private fun worldXToLng(x: Double, worldSize: Double): Double = x / worldSize * 360.0 - 180.0

/**
 * Inverse of latToWorldY: y = 0 gives about +85.05°, y = worldSize about −85.05°, and y =
 * worldSize/2 gives 0°.
 */
private fun worldYToLat(y: Double, worldSize: Double): Double {
    val n = PI - 2.0 * PI * y / worldSize
    return Math.toDegrees(atan(sinh(n)))
}

/** اندازه‌ی کل جهان به پیکسل در زوم داده‌شده. */
private fun worldSizeAt(zoom: Float, tileBasePx: Float): Double =
    tileBasePx * 2.0.pow(zoom.toDouble())

/**
 * remember has no keys, so the lat, lng and zoom arguments only seed the state on first
 * composition; later values are ignored.
 */
@Composable
fun rememberMapState(
    lat: Double = DEFAULT_LAT,
    lng: Double = DEFAULT_LNG,
    zoom: Float = 12f,
): MapState = remember { MapState(lat, lng, zoom) }

/** تغییر زوم حول نقطه‌ی کانونی، به‌طوری که نقطه‌ی زیر انگشت جابه‌جا نشود. */
private fun zoomAround(
    state: MapState,
    targetZoom: Float,
    focusX: Float,
    focusY: Float,
    viewW: Int,
    viewH: Int,
    tileBasePx: Float,
) {
    // Keeps the geographic point under (focusX, focusY) at the same screen offset from the view
    // centre while the zoom changes.
    val z0 = state.zoom
    val z1 = targetZoom.coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)
    // An unchanged zoom, including a clamped request at a limit, leaves the centre alone.
    if (z1 == z0) return
    // Before the view is measured there is no valid focus offset, so only the zoom is set and the
    // centre stays.
    if (viewW == 0 || viewH == 0) { state.zoom = z1; return }
    // Offsets of the focus from the view centre, in screen px; for example, a pinch 100 px right
    // of centre gives dx = 100.
    val dx = focusX - viewW / 2f
    val dy = focusY - viewH / 2f
    val w0 = worldSizeAt(z0, tileBasePx)
    val cx0 = lngToWorldX(state.lng, w0)
    val cy0 = latToWorldY(state.lat, w0)
    val focusLng = worldXToLng(cx0 + dx, w0)
    // The y is clamped to the world so a focus above or below the map edge resolves to the
    // latitude limit instead of an invalid value.
    val focusLat = worldYToLat((cy0 + dy).coerceIn(0.0, w0), w0)
    state.zoom = z1
    val w1 = worldSizeAt(z1, tileBasePx)
    // The new centre is the focus's position at the new zoom minus the same screen offset, so with
    // dx = 100 the focus stays 100 px right of centre.
    state.lng = worldXToLng(lngToWorldX(focusLng, w1) - dx, w1).coerceIn(-180.0, 180.0)
    state.lat = worldYToLat((latToWorldY(focusLat, w1) - dy).coerceIn(0.0, w1), w1)
}

/**
 * @param crosshair true ⇒ حالت انتخاب نشانگر: مارکر ثابت وسط، و نقشه pan می‌شود.
 * @param interactive false ⇒ نقشه‌ی ایستا/نمایشی (بدون دست‌زدن)؛ مارکرها همچنان رندر می‌شوند.
 * @param markers پین‌های روی نقشه (در حالت crosshair نمایش داده نمی‌شوند).
 * @param onCameraIdle پس از توقف حرکت دوربین، مرزهای ناحیه‌ی دیده‌شده را دریافت می‌کند.
 */
@Composable
fun TileMap(
    state: MapState,
    modifier: Modifier = Modifier,
    markers: List<MapMarker> = emptyList(),
    crosshair: Boolean = false,
    interactive: Boolean = true,
    onMarkerClick: (MapMarker) -> Unit = {},
    onCameraIdle: (MapBounds) -> Unit = {},
) {
    val density = LocalDensity.current
    // Tile size in px for the current density; all world coordinates below are in these px.
    val tileBasePx = with(density) { TILE_DP.toPx() }
    val context = LocalContext.current
    val tileReferer = AppConfig.tileReferer
    // The builder is shared by every tile request and rebuilt only when the context or configured
    // referer changes.
    val tileRequestBuilder = remember(context, tileReferer) {
        ImageRequest.Builder(context).httpHeaders(
            NetworkHeaders.Builder().set("Referer", AppConfig.tileReferer).build()
        )
    }

    // View size from onSizeChanged; 0 until first layout, which every projection step treats as
    // "not measured yet".
    var viewW by remember { mutableIntStateOf(0) }
    var viewH by remember { mutableIntStateOf(0) }

    // شمارنده‌ی خطاهای بارگذاری کاشی؛ با اولین بارگذاری موفق صفر می‌شود
    var tileErrors by remember { mutableIntStateOf(0) }

    // The integer zoom whose tiles are fetched, starting at state.zoom rounded and clamped to
    // 4..18; it lags state.zoom, and the gap is covered by scale.
    val tileZoomState = remember { mutableIntStateOf(state.zoom.roundToInt().coerceIn(MAP_MIN_ZOOM.toInt(), MAP_MAX_ZOOM.toInt())) }
    val tileZoom by tileZoomState
    LaunchedEffect(Unit) {
        // A newer zoom cancels a snap still waiting out its debounce.
        snapshotFlow { state.zoom }.collectLatest { z -> snapTileZoom(z, tileZoomState) }
    }

    // رویداد توقف دوربین: پس از ۲۵۰ میلی‌ثانیه بی‌حرکتی، مرزهای ناحیه‌ی دیده‌شده گزارش می‌شود.
    // The latest callback is read when reporting, so a caller's new lambda is used without a restart.
    val currentOnCameraIdle by rememberUpdatedState(onCameraIdle)
    // All five values are packed into one list so any of them changing restarts the 250 ms
    // debounce.
    LaunchedEffect(Unit) {
        snapshotFlow { listOf(state.lat, state.lng, state.zoom.toDouble(), viewW.toDouble(), viewH.toDouble()) }
            .debounce(250)
            .collect {
                // An unmeasured view has no bounds to report, so that emission is dropped.
                if (viewW == 0 || viewH == 0) return@collect
                // Bounds use the world at the exact zoom, so half the view in px converts directly
                // to world px without tile scaling.
                val world = tileBasePx * 2.0.pow(state.zoom.toDouble())
                val cx = lngToWorldX(state.lng, world)
                val cy = latToWorldY(state.lat, world)
                // South comes from cy plus half the height because world y grows downward; west
                // and east are not clamped, so near the antimeridian they can pass ±180.
                currentOnCameraIdle(
                    MapBounds(
                        south = worldYToLat((cy + viewH / 2.0).coerceIn(0.0, world), world),
                        north = worldYToLat((cy - viewH / 2.0).coerceIn(0.0, world), world),
                        west = worldXToLng(cx - viewW / 2.0, world),
                        east = worldXToLng(cx + viewW / 2.0, world),
                        zoom = state.zoom.roundToInt().coerceIn(MAP_MIN_ZOOM.toInt(), MAP_MAX_ZOOM.toInt()),
                    )
                )
            }
    }

    // Stretch of the fetched tiles toward the live zoom; for example, zoom 12.4 with tileZoom 12
    // gives 2^0.4 ≈ 1.32.
    val scale = 2.0.pow((state.zoom - tileZoom).toDouble()).toFloat()

    val gestures = if (interactive) {
        // Keyed on Unit, so the handler stays installed across recompositions; viewW and viewH are
        // state reads, so it sees their current values.
        Modifier.pointerInput(Unit) {
            detectTransformGestures(panZoomLock = false) { centroid, pan, gestureZoom, _ ->
                if (gestureZoom != 1f) {
                    // A pinch factor converts to zoom levels by log2: doubling the finger spread
                    // adds exactly 1 zoom.
                    val target = state.zoom + ln(gestureZoom) / ln(2f)
                    zoomAround(state, target, centroid.x, centroid.y, viewW, viewH, tileBasePx)
                }
                if (pan != Offset.Zero) {
                    // Recomputed from the live zoom instead of the tileZoom state, so a pan during
                    // a pending snap still uses a scale that matches state.zoom.
                    val liveTileZoom = state.zoom.roundToInt().coerceIn(MAP_MIN_ZOOM.toInt(), MAP_MAX_ZOOM.toInt())
                    val liveScale = 2.0.pow((state.zoom - liveTileZoom).toDouble()).toFloat()
                    val liveWorld = tileBasePx * 2.0.pow(liveTileZoom)
                    // Screen px are divided by the scale to get world px at liveTileZoom; a 66 px
                    // drag at scale 1.32 moves the centre 50 world px, opposite to the finger.
                    val newCx = lngToWorldX(state.lng, liveWorld) - pan.x / liveScale
                    val newCy = latToWorldY(state.lat, liveWorld) - pan.y / liveScale
                    state.lng = worldXToLng(newCx, liveWorld).coerceIn(-180.0, 180.0)
                    // The centre's y is clamped to the world so dragging past the poles stops at
                    // the latitude limit.
                    state.lat = worldYToLat(newCy.coerceIn(0.0, liveWorld), liveWorld)
                }
            }
        }.pointerInput(Unit) {
            // دابل‌تَپ = بزرگ‌نمایی در محل تَپ
            detectTapGestures(onDoubleTap = { tap ->
                zoomAround(state, state.zoom + 1f, tap.x, tap.y, viewW, viewH, tileBasePx)
            })
        }
    } else Modifier

    // A clip with zero radius still clips, so tiles placed outside the view are cut at its
    // rectangle.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(0.dp))
            .background(Navy950)
            .onSizeChanged { viewW = it.width; viewH = it.height }
            .then(gestures),
        contentAlignment = Alignment.TopStart,
    ) {
        // چیدمان لایه‌ی کاشی‌ها و پین‌ها همیشه چپ‌به‌راست است تا با مختصات محاسبه‌شده هم‌خوان بماند.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(Modifier.fillMaxSize()) {
            // Nothing is laid out until the size is known, because the grid and offsets divide the
            // view around its centre.
            if (viewW > 0 && viewH > 0) {
                val tileSizePx = tileBasePx * scale
                // Tiles per row minus one at tileZoom, e.g. tileZoom 3 gives 7, so valid indices
                // are 0..7.
                val mask = (1 shl tileZoom) - 1
                // derivedStateOf recomputes whenever the position or size it reads changes, but
                // readers of grid are invalidated only when the result differs from the previous
                // TileGrid, so the loop below recomposes when the tile range changes, not on every
                // pixel of panning.
                val grid by remember(tileZoom, tileBasePx) {
                    derivedStateOf {
                        val world = tileBasePx * 2.0.pow(tileZoom)
                        val sc = 2.0.pow((state.zoom - tileZoom).toDouble())
                        val cx = lngToWorldX(state.lng, world)
                        val cy = latToWorldY(state.lat, world)
                        // The first visible tile, minus one as a margin, so partly visible edge
                        // tiles are already composed during a drag.
                        val firstX = floor((cx - viewW / 2.0 / sc) / tileBasePx).toInt() - 1
                        val firstY = floor((cy - viewH / 2.0 / sc) / tileBasePx).toInt() - 1
                        // Visible tiles across plus 3; with the inclusive loop below this spans
                        // the left margin, the visible tiles and spare tiles on the right.
                        val countX = (viewW / (tileBasePx * sc)).toInt() + 3
                        val countY = (viewH / (tileBasePx * sc)).toInt() + 3
                        TileGrid(firstX, firstY, countX, countY)
                    }
                }
                // Both ranges are inclusive; rows outside 0..mask are skipped because there is no
                // map above or below the poles.
                for (ty in grid.firstY..(grid.firstY + grid.countY)) {
                    if (ty < 0 || ty > mask) continue
                    for (tx in grid.firstX..(grid.firstX + grid.countX)) {
                        // Column index wrapped into 0..mask so the map repeats sideways; for
                        // example, with mask 7, tx = −1 becomes 7.
                        val wrappedTx = ((tx % (mask + 1)) + (mask + 1)) % (mask + 1)
                        // کلید پایدار برای هر کاشی
                        key(tileZoom, wrappedTx, ty) {
                            // درخواست هر کاشی از سازنده‌ی مشترک (با هدر Referer) ساخته می‌شود.
                            val request = remember(tileRequestBuilder, tileZoom, wrappedTx, ty) {
                                // One request per tile, remembered under the wrapped index so
                                // panning does not rebuild requests for tiles that stay visible.
                                tileRequestBuilder
                                    .data(MapTiles.url(tileZoom, wrappedTx, ty))
                                    .build()
                            }
                            AsyncImage(
                                model = request,
                                contentDescription = null,
                                modifier = Modifier
                                    .absoluteOffset {
                                        val world = tileBasePx * 2.0.pow(tileZoom)
                                        val sc = 2.0.pow((state.zoom - tileZoom).toDouble())
                                        val cx = lngToWorldX(state.lng, world)
                                        val cy = latToWorldY(state.lat, world)
                                        // Uses the unwrapped tx, so a wrapped copy is drawn beside
                                        // the main world instead of on top of it.
                                        val x = (tx.toDouble() * tileBasePx - cx) * sc + viewW / 2.0
                                        val y = (ty.toDouble() * tileBasePx - cy) * sc + viewH / 2.0
                                        IntOffset(x.roundToInt(), y.roundToInt())
                                    }
                                    .size(with(density) { tileSizePx.toDp() }),
                                onSuccess = { if (tileErrors > 0) tileErrors = 0 },
                                onError = {
                                    tileErrors += 1
                                    if (tileErrors == 1) {
                                        // فقط اولین خطا لاگ می‌شود تا لاگ پر نشود
                                        Log.w(
                                            "TileMap",
                                            "کاشی نقشه بار نشد: ${MapTiles.url(tileZoom, wrappedTx, ty)}",
                                            it.result.throwable,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }

                // Pins share the tiles' projection, so their offsets follow pans and pinches in
                // the placement phase like the tiles.
                if (!crosshair) {
                    // در حالت crosshair پین‌ها نمایش داده نمی‌شوند؛ مرکز نقشه موقعیت انتخابی است.
                    markers.forEach { m ->
                        key(m.lat, m.lng, m.count) {
                            // The lambda offset puts the box's corner on the point; the fixed
                            // offset then moves the 80 dp box left by half its width to centre it
                            // horizontally, and up by 34 dp.
                            Box(
                                modifier = Modifier
                                    .absoluteOffset {
                                        val world = tileBasePx * 2.0.pow(tileZoom)
                                        val sc = 2.0.pow((state.zoom - tileZoom).toDouble())
                                        val cx = lngToWorldX(state.lng, world)
                                        val cy = latToWorldY(state.lat, world)
                                        val x = (lngToWorldX(m.lng, world) - cx) * sc + viewW / 2.0
                                        val y = (latToWorldY(m.lat, world) - cy) * sc + viewH / 2.0
                                        IntOffset(x.roundToInt(), y.roundToInt())
                                    }
                                    .absoluteOffset(x = (-40).dp, y = (-34).dp)
                                    .width(80.dp),
                                contentAlignment = Alignment.Center,
                            ) { MapPin(m, onClick = { onMarkerClick(m) }) }
                        }
                    }
                }
            }
        }
        }

        // راهنمای خطای بارگذاری کاشی — پس از چند خطا نمایش داده می‌شود و با بار شدن موفق یک کاشی پنهان می‌شود
        if (tileErrors >= 6) {
            // The banner's wording depends on AppConfig.tileConfigured.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Navy900.copy(alpha = 0.92f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = if (AppConfig.tileConfigured)
                        "نقشه بار نشد — سرویس کاشی در دسترس نیست.\nمدیر سایت باید آدرس سرویس نقشه را در تنظیمات به‌روز کند."
                    else
                        "نقشه پیکربندی نشده — مدیر باید کلید API می‌مپس را در تنظیمات سایت وارد کند.",
                    color = TextPrimary,
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        // نشانگر ثابت وسط نقشه برای انتخاب موقعیت
        if (crosshair) {
            // The centre dot marks state.lat/state.lng, which is the point a pan moves, so the
            // picked position is always the camera centre.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Blue500.copy(alpha = 0.22f))
                        .border(2.dp, Color.White, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(10.dp).clip(CircleShape).background(BrandGradients.primary))
                }
            }
        }

        if (interactive) {
            // کنترل‌های بزرگ‌نمایی
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the zoom changes, so the view centre is the fixed point; tileZoom and the
                // idle report follow through their collectors.
                ZoomButton("+") {
                    state.zoom = (state.zoom + 1f).coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)
                }
                ZoomButton("−") {
                    state.zoom = (state.zoom - 1f).coerceIn(MAP_MIN_ZOOM, MAP_MAX_ZOOM)
                }
            }
        }

        // انتساب داده‌های نقشه
        Text(
            text = "© می‌مپس · OpenStreetMap",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Navy950.copy(alpha = 0.65f))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            color = TextMuted,
            fontSize = 9.sp,
        )
    }
}

/**
 * Fixed 38 dp rounded button; the whole box is the click target.
 */
@Composable
private fun ZoomButton(symbol: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Navy900.copy(alpha = 0.92f))
            .border(1.dp, Blue500.copy(alpha = 0.28f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun MapPin(m: MapMarker, onClick: () -> Unit) {
    // A count above 1 draws a round cluster badge whose size grows with the count; otherwise a
    // label with a short stem below it.
    if (m.count > 1) {
        // Grows 1 dp per 8 items, capped at 200: a count of 100 gives 46 dp, and any count of 200
        // or more gives 59 dp.
        val size = (34 + minOf(m.count, 200) / 8).dp
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(BrandGradients.primary)
                .border(2.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(fa(m.count), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    } else {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(11.dp))
                    .background(Navy800)
                    .border(1.dp, Cyan400.copy(alpha = 0.55f), RoundedCornerShape(11.dp))
                    .clickable(onClick = onClick)
                    .padding(horizontal = 9.dp, vertical = 6.dp),
            ) {
                Text(m.label, color = TextPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
            Box(Modifier.size(width = 2.dp, height = 8.dp).background(Cyan400.copy(alpha = 0.55f)))
        }
    }
}

/** نمایش مختصات انتخاب‌شده. */
@Composable
fun LatLngReadout(lat: Double?, lng: Double?, modifier: Modifier = Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        if (lat != null && lng != null) {
            // Locale.ROOT fixes the decimal point and digits before fa processes the text, so the
            // result does not depend on the device locale; longitude is shown first.
            Text(
                "طول ${fa(String.format(Locale.ROOT, "%.5f", lng))}  ·  عرض ${fa(String.format(Locale.ROOT, "%.5f", lat))}",
                color = TextMuted,
                fontSize = 11.sp,
            )
        } else {
            Text("موقعیتی انتخاب نشده", color = TextMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.width(6.dp))
    }
}

/**
 * Where [lat]/[lng] falls, in px from the top-left of a [viewW]×[viewH] view of [state]: the same
 * projection the tiles and pins use, for layers drawn over the map.
 */
fun mapOffset(state: MapState, lat: Double, lng: Double, viewW: Int, viewH: Int, density: Density): Offset {
    // Uses the world at the exact zoom; this equals the tiles' tileZoom world times the scale, so
    // overlay positions line up with the tiles and pins.
    val world = worldSizeAt(state.zoom, with(density) { TILE_DP.toPx() })
    return Offset(
        (lngToWorldX(lng, world) - lngToWorldX(state.lng, world) + viewW / 2.0).toFloat(),
        (latToWorldY(lat, world) - latToWorldY(state.lat, world) + viewH / 2.0).toFloat(),
    )
}

/** The latitude and longitude under [p] in such a view: the inverse of [mapOffset]. */
fun mapLatLng(state: MapState, p: Offset, viewW: Int, viewH: Int, density: Density): Pair<Double, Double> {
    // Inverse of mapOffset; the pair is (lat, lng), and only latitude is clamped, so a point
    // beyond the sides can give a longitude outside ±180.
    val world = worldSizeAt(state.zoom, with(density) { TILE_DP.toPx() })
    val x = lngToWorldX(state.lng, world) + p.x - viewW / 2.0
    val y = latToWorldY(state.lat, world) + p.y - viewH / 2.0
    return worldYToLat(y.coerceIn(0.0, world), world) to worldXToLng(x, world)
}
