/*
 * Gathers the app's icons behind one object, with no shared state beyond constants. The custom
 * icons are built from path strings by two private builders. vector fills white on a fixed 24-unit
 * viewport at 24dp. strokeVector traces white with round caps and joins, taking the viewport, dp
 * size and line width as arguments. The remaining icons forward to Material Rounded and
 * AutoMirrored icons. Every property is a getter, so each read of a custom icon parses its path
 * again and builds a new ImageVector. fromName lowercases its argument and returns category for
 * null or unmatched names.
 */
package ir.quanevik.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.*
import androidx.compose.material.icons.rounded.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * آیکون‌های برنامه به‌صورت ImageVector سفیدِ درون‌ساخت؛ بعضی پُر و بعضی خطی.
 */
object AppIcons {
    // ── نوع ملک ───────────────────────────────────────────────────────────
    val category: ImageVector
        get() = vector(
            "HouseCategory",
            "M12 3 2 9.5V21h20V9.5zm-7 16v-8h14v8h-3v-5h-8v5zM5 10l7-4 7 4z"
        )

    // ── معامله ────────────────────────────────────────────────────────────
    val deal: ImageVector
        get() = vector(
            "DealHandshake",
            "M12 2 3 10.5V21h18V10.5zm-1 2v7.5l-4.4 3 .9 1.3L6 14.8V10zm2 0h2v5.5h1.9l-3.7-2.8zm2 0h2v5.2l3.8 2.9.9-1.3L13 12.5z"
        )

    // ── معامله درون کاشی ──────────────────────────────────────────────────
    val dealTile: ImageVector
        get() = vector(
            "DealTile",
            "M4 4h16v16H4zm8 2L6 10.5V20h12v-9.5zm-1 2v7.5l-4.4 3 .9 1.3L10 14.8V10zm2 0h2v5.5h1.9l-3.7-2.8zm2 0h2v5.2l3.8 2.9.9-1.3L15 12.5z"
        )

    // ── چت/گفتگو ───────────────────────────────────────────────────────────
    val chat: ImageVector
        get() = vector(
            "DealChat",
            "M21 5v11H7l-5 5V5z"
        )

    // ── نشان تأییدشده ─────────────────────────────────────────────────────
    val verified: ImageVector
        get() = vector(
            "DealVerified",
            "M12 2 4 5v6.1C4 16.1 7.2 20 12 21c4.8-1 8-4.9 8-9.9V5zm-1.6 13.6-3.2-3.2 1.4-1.4 1.8 1.8 4.2-4.2 1.4 1.4z"
        )

    // ── آگهی همراه سرنخ ───────────────────────────────────────────────────
    val listingWithLead: ImageVector
        get() = vector(
            "DealListingLead",
            "M4 5h14v10H4zm2 8V7h10v6zm11 0v10h6V13zm1 2h4v6H18v-6z"
        )

    // ── قلم یادداشت خصوصی ─────────────────────────────────────────────────
    val noteEdit: ImageVector
        get() = vector(
            "PrivateNote",
            "M18.4 4.6 19.4 3.6a2 2 0 0 1 2.8 0l1.2 1.2a2 2 0 0 1 0 2.8L22.4 8.6zM7 18.6 2.5 20l1.4-4.5L16.8 3.6l3 3zM2.5 22h19v-2h-19z"
        )

    // ── آیکون‌های خطی ─────────────────────────────────────────────────────
    val map: ImageVector
        get() = strokeVector(
            "MapRoute",
            "M3 6 9 3l6 3 6-3v15l-6 3-6-3-6 3z M9 3v15 M15 6v15",
            24f,
            24f,
            24f,
            24f,
            2f
        )

    /**
     * A stroke icon whose viewport and dp size are both 24, so one path unit is one dp and the 2f
     * width draws a 2dp line. Each M in the string starts a separate subpath, and all of them are
     * traced with the same stroke.
     */
    val clock: ImageVector
        get() = strokeVector(
            "ClockRing",
            "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z M12 7v6l4 2",
            24f,
            24f,
            24f,
            24f,
            2f
        )

    /**
     * Unlike the other stroke icons, the dp size (25.68) is larger than the 24-unit viewport, so
     * every path coordinate and the stroke width scale by 25.68 / 24 = 1.07. The icon takes
     * 25.68dp unless the caller sizes it.
     */
    val tick: ImageVector
        get() = strokeVector(
            "SoftTick",
            "M4.5 12.6 9.2 17 19.5 7.1",
            24f,
            24f,
            25.68f,
            25.68f,
            TICK_STROKE
        )

    /**
     * Built with vector, not strokeVector, so the closed outline is filled white rather than
     * traced. It has no stroke width even though it sits among the stroke icons.
     */
    val spark: ImageVector
        get() = vector(
            "NewSpark",
            "M12 2 3.5 13.2H11L9 22l12-13h-8.1z"
        )

    // ── عناصر رابط ────────────────────────────────────────────────────────
    val add: ImageVector
        get() = strokeVector("AddCross", "M12 5v14M5 12h14", 24f, 24f, 24f, 24f, 2f)

    /**
     * A filled icon whose path holds several subpaths, each ending in z. All of them go into one
     * node list and share the single white fill that vector sets.
     */
    val camera: ImageVector
        get() = vector(
            "Camera",
            "M9.5 4h5l1.4 2H20a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h4.1zm2.5 4.5a5.5 5.5 0 1 0 0 11 5.5 5.5 0 0 0 0-11zm0 2a3.5 3.5 0 1 1 0 7 3.5 3.5 0 0 1 0-7z"
        )

    /**
     * Also on the fixed 24-unit grid at 24dp. vector takes no size arguments, so every filled icon
     * here defaults to that size.
     */
    val photoGallery: ImageVector
        get() = vector(
            "PhotoGallery",
            "M4 5h16v11H4zM6 14l4.3-5 4.2 5 2.1-2.2L20 14v-5H6v5zM7.5 19h9v1.5h-9z"
        )

    /**
     * The two curves are never closed with z. strokeVector sets no fill, so only the traced line
     * shows.
     */
    val leaf: ImageVector
        get() = strokeVector(
            "Leaf",
            "M20 4C10 4 5 10 5 19M20 4c0 9-5 14-14 14",
            24f,
            24f,
            24f,
            24f,
            2f
        )

    /**
     * A filled icon. The outer outline and the circle after the z are separate subpaths of one
     * path, painted by the same white brush.
     */
    val gear: ImageVector
        get() = vector(
            "Gear",
            "M10.3 2h3.4l.42 2.27c.58.21 1.13.53 1.6.92l2.19-.74 1.7 2.95-1.64 1.55a5.6 5.6 0 0 1 0 1.62l1.64 1.55-1.7 2.95-2.19-.74c-.47.39-1.02.71-1.6.92L13.7 20h-3.4l-.42-2.27a6.4 6.4 0 0 1-1.6-.92l-2.19.74-1.7-2.95 1.64-1.55a5.6 5.6 0 0 1 0-1.62L4.59 8.38l1.7-2.95 2.19.74c.47-.39 1.02-.71 1.6-.92zM12 9a3 3 0 1 0 0 6 3 3 0 0 0 0-6"
        )

    // ── دسته‌بندی ─────────────────────────────────────────────────────────
    val mapPin: ImageVector
        get() = strokeVector(
            "MapPin",
            "M12 2a7 7 0 0 1 7 7c0 5.25-7 13-7 13S5 14.25 5 9a7 7 0 0 1 7-7zm0 4.5a2.5 2.5 0 1 0 0 5 2.5 2.5 0 0 0 0-5",
            24f,
            24f,
            24f,
            24f,
            2f
        )

    /**
     * Stroked at 2 viewport units, like the other 24-unit stroke icons. The round caps and joins
     * come from strokeVector, not from the path string.
     */
    val wrench: ImageVector
        get() = strokeVector(
            "Wrench",
            "M16 8.5a3.5 3.5 0 0 1-4.85 3.22L6 17.87 4.13 16 9.3 11.57A3.5 3.5 0 0 1 13.5 6.65l-2 2.05 2.3 2.3 2.05-2.05A3.5 3.5 0 0 1 16 8.5",
            24f,
            24f,
            24f,
            24f,
            2f
        )

    // ── آیکون‌های عمومی (از مجموعهٔ Material) ──────────────────────────────
    val alert: ImageVector get() = Icons.Rounded.ErrorOutline
    /**
     * Compose mirrors AutoMirrored icons when the layout direction is right-to-left. This arrow,
     * chevRight, login, logout and Chat therefore flip on RTL screens, while the plain Rounded
     * icons keep their drawing.
     */
    val arrowForward: ImageVector get() = Icons.AutoMirrored.Rounded.ArrowForward
    val bellDot: ImageVector get() = Icons.Rounded.NotificationImportant
    val check: ImageVector get() = Icons.Rounded.Check
    val chevRight: ImageVector get() = Icons.AutoMirrored.Rounded.KeyboardArrowRight
    val copy: ImageVector get() = Icons.Rounded.ContentCopy
    val doc: ImageVector get() = Icons.Rounded.Description
    val lock: ImageVector get() = Icons.Rounded.Lock
    val login: ImageVector get() = Icons.AutoMirrored.Rounded.Login
    val logout: ImageVector get() = Icons.AutoMirrored.Rounded.Logout
    val pause: ImageVector get() = Icons.Rounded.Pause
    val phone: ImageVector get() = Icons.Rounded.Phone
    val photo: ImageVector get() = Icons.Rounded.Photo
    val play: ImageVector get() = Icons.Rounded.PlayArrow
    val plus: ImageVector get() = Icons.Rounded.Add
    val search: ImageVector get() = Icons.Rounded.Search
    val settings: ImageVector get() = Icons.Rounded.Settings
    val shield: ImageVector get() = Icons.Rounded.Shield
    val support: ImageVector get() = Icons.Rounded.SupportAgent
    val tag: ImageVector get() = Icons.Rounded.Sell
    val trash: ImageVector get() = Icons.Rounded.Delete
    val users: ImageVector get() = Icons.Rounded.Groups
    val Bell: ImageVector get() = Icons.Rounded.Notifications
    /**
     * Chat and chat would both compile to a JVM getter named getChat, which is a platform
     * declaration clash. JvmName gives this getter another JVM name, while Kotlin callers still
     * write Chat. Doc and Shield below use the same pattern.
     */
    @get:JvmName("getChatFilled")
    val Chat: ImageVector get() = Icons.AutoMirrored.Rounded.Chat
    /**
     * Reads doc, so both names return the same Material Description icon.
     */
    @get:JvmName("getDocAlias")
    val Doc: ImageVector get() = doc
    val Home: ImageVector get() = Icons.Rounded.Home
    val Person: ImageVector get() = Icons.Rounded.Person
    /**
     * Reads shield, so both names give the Rounded Shield icon.
     */
    @get:JvmName("getShieldAlias")
    val Shield: ImageVector get() = shield
    val ShieldAlert: ImageVector get() = Icons.Rounded.GppMaybe

    /** The icon a category's server-side name stands for; unknown names get [category]. */
    fun fromName(name: String?): ImageVector = when (name?.lowercase()) {
        "apartment" -> Icons.Rounded.Apartment
        "villa" -> Icons.Rounded.Villa
        "office" -> Icons.Rounded.Business
        "land" -> Icons.Rounded.Landscape
        "shop", "store" -> Icons.Rounded.Storefront
        "garden" -> Icons.Rounded.Park
        else -> category
    }
}

// ── سازندگان درون‌ساخت ────────────────────────────────────────────────────

/** ImageVector تک‌رنگِ پُرِ سفید روی شبکهٔ ۲۴. */
private fun vector(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name, defaultWidth = 24.dp, defaultHeight = 24.dp,
        viewportWidth = 24f, viewportHeight = 24f,
    ).addPath(pathData = addPathNodes(pathData), fill = SolidColor(Color.White)).build()

/** مسیر خطیِ سفید با سر و اتصال گرد (مثلاً برای تیک). */
private fun strokeVector(
    name: String,
    pathData: String,
    viewportWidth: Float,
    viewportHeight: Float,
    widthDp: Float,
    heightDp: Float,
    strokeWidth: Float,
): ImageVector =
    ImageVector.Builder(
        name = name, defaultWidth = widthDp.dp, defaultHeight = heightDp.dp,
        viewportWidth = viewportWidth, viewportHeight = viewportHeight,
    ).addPath(
        pathData = addPathNodes(pathData), stroke = SolidColor(Color.White),
        strokeLineWidth = strokeWidth, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
    ).build()

// مقیاس و ضخامت خط تیک.
private const val TICK_SCALE = 1.069f

/**
 * Stroke width, in viewport units, used only by tick. At tick's 25.68dp over 24 units it draws
 * about 1.4 × 1.07 ≈ 1.5dp, thinner than the 2-unit lines of the other stroke icons.
 */
private const val TICK_STROKE = 1.4f
