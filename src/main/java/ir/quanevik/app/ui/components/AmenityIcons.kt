/*
 * Resolves amenity keys to a small set of shared icon vectors, so many keys reuse one drawing.
 * Each icon is built only on first access through lazy. The key table is lazy too, and its first
 * use forces construction of every icon it references, not just the one requested. Afterwards each
 * lookup is a single map read that returns a cached instance.
 */
package ir.quanevik.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps amenity names to 24×24 ImageVectors.
 * Lookup trims and lowercases the name; unknown names fall back to [check].
 */
object AmenityIcons {
    /**
     * The only public icon; forName returns this same instance for every key that finds no entry.
     */
    val check by lazy { amenityIcon("Check", "M9 16.17L4.83 12l-1.42 1.41L9 19 21 7l-1.41-1.41z") }
    /**
     * Each path is drawn in the 24-unit viewport that amenityIcon sets up, filled white.
     */
    private val water by lazy { amenityIcon("Water", "M12 2c-3 4.5-6 7.9-6 11a6 6 0 0012 0c0-3.1-3-6.5-6-11z") }
    private val flame by lazy { amenityIcon("Flame", "M13.5 0.67s0.74 2.65 0.74 4.8c0 2.06-1.35 3.73-3.41 3.73-2.07 0-3.63-1.67-3.63-3.73l0.03-0.36C5.21 7.51 4 10.62 4 14c0 4.42 3.58 8 8 8s8-3.58 8-8C20 8.61 17.41 3.8 13.5 0.67zM11.71 19c-1.78 0-3.22-1.4-3.22-3.14 0-1.62 1.05-2.76 2.81-3.12 1.77-0.36 3.6-1.21 4.62-2.58 0.39 1.29 0.59 2.65 0.59 4.04 0 2.65-2.15 4.8-4.8 4.8z") }
    private val snow by lazy { amenityIcon("Snow", "M11 2h2v6.6l2.3-2.3 1.4 1.4L13 11.4V13h1.6l3.7-3.7 1.4 1.4-2.3 2.3H22v2h-4.6l2.3 2.3-1.4 1.4L14.6 15H13v1.6l3.7 3.7-1.4 1.4L13 19.4V22h-2v-2.6l-2.3 2.3-1.4-1.4L11 16.6V15H9.4l-3.7 3.7-1.4-1.4L6.6 15H2v-2h4.6L4.3 10.7l1.4-1.4L9.4 13H11v-1.6L7.3 7.7l1.4-1.4L11 8.6z") }
    private val shield by lazy { amenityIcon("Shield", "M12 2l8 3v6c0 5-3.4 9.4-8 11-4.6-1.6-8-6-8-11V5z") }
    private val kitchen by lazy { amenityIcon("Kitchen", "M4 3h16v6H4zm0 8h16v10H4zm3 2v6h2v-6zm-1-8v2h2V5z") }
    private val building by lazy { amenityIcon("Building", "M4 2h10v20H4zm12 6h4v14h-4zM6 5h2v2H6zm4 0h2v2h-2zM6 9h2v2H6zm4 0h2v2h-2zM6 13h2v2H6zm4 0h2v2h-2z") }
    private val car by lazy { amenityIcon("Car", "M18.92 6.01C18.72 5.42 18.16 5 17.5 5h-11c-0.66 0-1.21 0.42-1.42 1.01L3 12v8c0 0.55 0.45 1 1 1h1c0.55 0 1-0.45 1-1v-1h12v1c0 0.55 0.45 1 1 1h1c0.55 0 1-0.45 1-1v-8l-2.08-5.99zM6.5 16c-0.83 0-1.5-0.67-1.5-1.5S5.67 13 6.5 13s1.5 0.67 1.5 1.5S7.33 16 6.5 16zm11 0c-0.83 0-1.5-0.67-1.5-1.5s0.67-1.5 1.5-1.5 1.5 0.67 1.5 1.5-0.67 1.5-1.5 1.5zM5 11l1.5-4.5h11L19 11H5z") }
    private val gym by lazy { amenityIcon("Gym", "M20.57 14.86L22 13.43 20.57 12 17 15.57 8.43 7 12 3.43 10.57 2 9.14 3.43 7.71 2 5.57 4.14 4.14 2.71 2.71 4.14l1.43 1.43L2 7.71l1.43 1.43L2 10.57 3.43 12 7 8.43 15.57 17 12 20.57 13.43 22l1.43-1.43L16.29 22l2.14-2.14 1.43 1.43 1.43-1.43-1.43-1.43L22 16.29z") }
    private val light by lazy { amenityIcon("Light", "M9 21h6v-1H9zm3-19a7 7 0 00-4 12.7V17h8v-2.3A7 7 0 0012 2z") }
    private val sun by lazy { amenityIcon("Sun", "M12 7a5 5 0 100 10 5 5 0 000-10zM11 1h2v3h-2zM11 20h2v3h-2zM3.5 4.9l1.4-1.4 2.1 2.1-1.4 1.4zM17 5.6l2.1-2.1 1.4 1.4-2.1 2.1zM1 11h3v2H1zM20 11h3v2h-3zM3.5 19.1l2.1-2.1 1.4 1.4-2.1 2.1zM17 18.4l1.4-1.4 2.1 2.1-1.4 1.4z") }
    private val tree by lazy { amenityIcon("Tree", "M12 2l5 8h-3l4 6H6l4-6H7z M11 16h2v6h-2z") }
    private val sofa by lazy { amenityIcon("Sofa", "M4 10V7a3 3 0 013-3h10a3 3 0 013 3v3a2 2 0 00-2 2v2H6v-2a2 2 0 00-2-2zm-1 3h18a1 1 0 011 1v4h-2v2h-2v-2H6v2H4v-2H2v-4a1 1 0 011-1z") }
    private val bed by lazy { amenityIcon("Bed", "M7 13a3 3 0 100-6 3 3 0 000 6zm12-6h-8v7H3V5H1v15h2v-3h18v3h2v-9a4 4 0 00-4-4z") }
    private val door by lazy { amenityIcon("Door", "M5 2h14v20H5zm10 9a1.2 1.2 0 100 2.4A1.2 1.2 0 0015 11z") }
    private val wifi by lazy { amenityIcon("Wifi", "M1 9l2 2c4.97-4.97 13.03-4.97 18 0l2-2C16.93 2.93 7.07 2.93 1 9zm8 8l3 3 3-3c-1.65-1.66-4.34-1.66-6 0zm-4-4l2 2c2.76-2.76 7.24-2.76 10 0l2-2C15.14 9.14 8.87 9.14 5 13z") }
    private val bolt by lazy { amenityIcon("Bolt", "M7 2v11h3v9l7-12h-4l4-8z") }
    private val phone by lazy { amenityIcon("Phone", "M6.62 10.79c1.44 2.83 3.76 5.14 6.59 6.59l2.2-2.2c0.27-0.27 0.67-0.36 1.02-0.24 1.12 0.37 2.33 0.57 3.57 0.57 0.55 0 1 0.45 1 1V20c0 0.55-0.45 1-1 1-9.39 0-17-7.61-17-17 0-0.55 0.45-1 1-1h3.5c0.55 0 1 0.45 1 1 0 1.25 0.2 2.45 0.57 3.57 0.11 0.35 0.03 0.74-0.25 1.02l-2.2 2.2z") }
    private val home by lazy { amenityIcon("Home", "M10 20v-6h4v6h5v-8h3L12 3 2 12h3v8z") }

    /**
     * Keys must be stored lowercase and hyphenated, because forName only trims and lowercases its
     * input. For example, "  Pool " becomes "pool" and matches, but "floor heating" does not match
     * "floor-heating". Grouping is by shared drawing rather than by meaning: "package" uses the
     * flame icon and "fire" uses the shield icon. Changing one icon therefore restyles every key
     * mapped to it. If a key were repeated in mapOf, its last value would silently win.
     */
    private val BY_NAME: Map<String, ImageVector> by lazy { mapOf(
        "pool" to water, "jacuzzi" to water, "water" to water,
        "sauna" to flame, "heating" to flame, "fireplace" to flame,
        "radiator" to flame, "floor-heating" to flame, "boiler" to flame,
        "package" to flame,
        "cooling" to snow, "ac" to snow, "split" to snow,
        "fan-coil" to snow, "fan" to snow, "hood" to snow,
        "security" to shield, "cctv" to shield, "camera" to shield,
        "alarm" to shield, "guard" to shield, "fire" to shield,
        "lock" to shield, "security-door" to shield, "smart-lock" to shield,
        "kitchen" to kitchen, "cabinets" to kitchen, "utensils" to kitchen,
        "fridge" to kitchen, "oven" to kitchen, "microwave" to kitchen,
        "washer" to kitchen,
        "elevator" to building, "storage" to building, "warehouse" to building,
        "building" to building, "stairs" to building, "trash-chute" to building,
        "parking" to car,
        "gym" to gym, "dumbbell" to gym, "sport" to gym,
        "light" to light, "window" to light,
        "sun" to sun, "view" to sun, "landscape" to sun,
        "tree" to tree, "garden" to tree, "yard" to tree,
        "roof-garden" to tree, "balcony" to tree, "terrace" to tree, "gazebo" to tree,
        "sofa" to sofa, "furnished" to sofa, "lobby" to sofa,
        "meeting-hall" to sofa, "hall" to sofa, "tv" to sofa,
        "master-room" to bed,
        "door" to door, "remote-door" to door, "video-intercom" to door, "intercom" to door,
        "wifi" to wifi, "router" to wifi, "satellite" to wifi, "antenna" to wifi,
        "power" to bolt, "generator" to bolt,
        "phone-line" to phone,
        "home" to home, "smart-home" to home
    ) }

    /**
     * Null stays null through the safe calls and misses the map. "  WiFi" becomes "wifi" and finds
     * the wifi icon, while "garage" has no entry and returns check. Kotlin's lowercase() does not
     * depend on the device locale, so the same input resolves the same way everywhere.
     */
    fun forName(name: String?): ImageVector = BY_NAME[name?.trim()?.lowercase()] ?: check
}
