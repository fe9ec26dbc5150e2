package ir.quanevik.app.data

import android.util.Log
import java.net.URI
import java.util.Locale

const val CHAT_UNSUPPORTED_TEXT = "پیام پشتیبانی‌نشده — برای دیدن، اپ را به‌روز کنید."

const val CHAT_MAX_LISTINGS: Int = 5

// نوع‌های پیامی که اپ می‌شناسد
val CHAT_KNOWN_KINDS: Set<String> = setOf(
  "text", "image", "voice", "location", "file",
  "listings",
  "system",
  "poll",
)

// ایموجی‌های ثابتِ واکنش
val CHAT_REACTION_EMOJIS: List<String> = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "👏", "🔥")

// ───── هشدار کلاهبرداری — الگوها ─────
private val SCAM_CARD = Regex("\\d{16}")
private val SCAM_SHEBA = Regex("شبا|\\bIR\\s?\\d{2}", RegexOption.IGNORE_CASE)
private val SCAM_ADVANCE = Regex("بیعانه")
private val SCAM_TRANSFER = Regex("(ودیعه|پیش\\s*پرداخت|پول)[^\\n]{0,12}(بریز|واریز|کارت به کارت)")
private val SCAM_CARD_TO_CARD = Regex("کارت\\s*به\\s*کارت")
private val SCAM_LINK = Regex("(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)

private const val CHAT_MODELS_TAG = "ChatModels"

// هاستِ خودِ اپ (با حروف کوچک)؛ اگر خوانده نشود رشتهٔ خالی
private val ownHost: String by lazy {
  try {
    java.net.URI("https://chat-platform.example").host?.lowercase() ?: ""
  } catch (e: Exception) {
    Log.w(CHAT_MODELS_TAG, "آدرس پایه ناخوانا بود: https://chat-platform.example", e)
    ""
  }
}

// ───── پیش‌نمایش کوتاهِ پیام بر اساس نوع ─────
fun chatPreviewOf(kind: String, text: String, attachmentName: String? = null): String {
  // Any other kind shows the update notice.
  return when (kind) {
    "system", "text" -> text.take(120)
    "image" -> "تصویر"
    "voice" -> "پیام صوتی"
    "location" -> "موقعیت مکانی"
    "listings" -> "آگهی پیشنهادی"
    // فایل — با نام اگر موجود
    "file" -> if (attachmentName.isNullOrBlank()) "فایل" else "فایل: $attachmentName"
    // نظرسنجی: خودِ پرسش در پیش‌نمایش؛ خالی ⇒ فقط عنوان
    "poll" -> if (text.isNotBlank()) "نظرسنجی: ${text.take(100)}" else "نظرسنجی"
    else -> CHAT_UNSUPPORTED_TEXT
  }
}

fun chatPreviewOf(m: ChatMessage): String {
  // Deleted messages hide both their kind and their text.
  if (m.deleted) return "پیام حذف‌شده"
  return chatPreviewOf(m.kind, m.text, m.attachmentName)
}

// اگر متنِ نقل‌قول خالی بود، پیش‌نمایش بر اساس نوعِ پیام ساخته می‌شود.
fun chatPreviewOf(q: ReplyQuote): String {
  // Non-blank quote text is returned whole, without the 120-character cut.
  if (q.text.isNotBlank()) return q.text
  return chatPreviewOf(q.kind, "", null)
}

// ارقام فارسی و عربی را به ارقام لاتین برمی‌گرداند
private fun toEnDigitsLocal(input: String): String {
  val fa = "۰۱۲۳۴۵۶۷۸۹"; val ar = "٠١٢٣٤٥٦٧٨٩"
  return input.map { c ->
    val fi = fa.indexOf(c); val ai = ar.indexOf(c)
    when { fi >= 0 -> ('0' + fi); ai >= 0 -> ('0' + ai); else -> c }
  }.joinToString("")
}

/** هاستِ یک لینک با حروف کوچک؛ برای لینکِ ناخوانا null. */
private fun hostOf(raw: String): String? {
  // لینکِ بدون scheme (www.) پیشوند https:// می‌گیرد تا URI هاست را برگرداند.
  return try {
    java.net.URI(if (raw.startsWith("www.", true)) "https://$raw" else raw).host?.lowercase()
  } catch (e: Exception) {
    Log.d(CHAT_MODELS_TAG, "لینک ناخوانا در متن پیام: $raw (${e.message})")
    null
  }
}

/**
 * هشدارهای مستقل — هر سیگنال فقط یک بار:
 * شماره‌کارت ۱۶رقمی، شبا، درخواست بیعانه، درخواست واریز/کارت‌به‌کارت،
 * و لینک بیرونی (لینک‌های دامنهٔ خودِ اپ و زیردامنه‌هایش هشدار نمی‌گیرند).
 */
fun chatScamHits(text: String): List<ScamHit> {
  if (text.isBlank()) return emptyList()
  // Persian and Arabic digits become Latin first, so the card and sheba patterns also catch
  // numbers typed with Persian digits.
  val t = toEnDigitsLocal(text)
  // Keyed by signal so each warning appears once, in the order checked.
  val hits = LinkedHashMap<String, ScamHit>()
  // فاصله/خط‌تیره/نقطه/ZWNJ حذف می‌شوند تا شماره‌کارتِ جداشده هم شناخته شود.
  val compact = t.replace(Regex("[\\s\\-.\u200C]"), "")
  // This check runs on the compacted text, where "1234 5678-9012 3456" collapses to 16 digits; any
  // longer digit run also matches.
  if (SCAM_CARD.containsMatchIn(compact)) hits["card"] = ScamHit("card", "شمارهٔ کارت بانکی")
  if (SCAM_SHEBA.containsMatchIn(t)) hits["sheba"] = ScamHit("sheba", "شمارهٔ شبا")
  if (SCAM_ADVANCE.containsMatchIn(t)) hits["advance"] = ScamHit("advance", "درخواست بیعانه")
  if (SCAM_TRANSFER.containsMatchIn(t) || SCAM_CARD_TO_CARD.containsMatchIn(t)) hits["transfer"] =
      ScamHit("transfer", "درخواست واریز وجه")
  for (r in SCAM_LINK.findAll(t)) {
    // Links that fail to parse or have no host never trigger a warning.
    val host = hostOf(r.value) ?: continue
    // A subdomain counts only after a dot, so a host that merely ends in the same letters stays
    // external. An empty ownHost makes every link external.
    val own = ownHost.isNotEmpty() && (host == ownHost || host.endsWith("." + ownHost))
    if (!own) { hits["link"] = ScamHit("link", "لینک بیرونی"); break }
  }
  return hits.values.toList()
}
