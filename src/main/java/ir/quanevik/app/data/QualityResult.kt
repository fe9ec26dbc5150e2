/*
 * Holds a scored quality check; any unknown level string gets the incomplete label.
 */
package ir.quanevik.app.data

data class QualityResult(val score: Int, val rules: List<QualityRule>, val nextSteps: List<String>, val level: String) {
    val levelLabel: String get() = when (level) {
        "excellent" -> "عالی"
        "good" -> "خوب"
        "fair" -> "متوسط"
        else -> "ناقص"
    }
}
