/*
 * Supplies fixed sample listings, categories and home-screen sections held in memory for the app's
 * screens. Six property cards are declared once and reused. The home feed filters them for its
 * featured section and lists all of them as latest. detail looks a card up by id and wraps it in a
 * PropertyDetail whose other fields are the same constants for every listing. LIVE_BASE is the
 * single prefix for every URL built here, so changing it moves the cover, tour and attachment
 * links together.
 */
package ir.quanevik.app.data

/**
 * As an object, its vals are created once, on first access, and are initialized top to bottom.
 * homeSections must therefore stay below properties and categories, because it reads both while it
 * is being built.
 */
object MockData {

    /**
     * detail appends /tour/ and the card slug to this base to build tour links. For card 2 that
     * gives LIVE_BASE, then /tour/, then that card's slug. The sample attachment and realCover are
     * built on the same base.
     */
    const val LIVE_BASE = "https://listings.example"

    /**
     * This is private, so callers reach it only through the coverImage of card 1, the one card
     * that passes it.
     */
    private val realCover = "$LIVE_BASE/uploads/2026/07/1b2fe39ae7f1a5d8.webp"

    /**
     * The order of this list matters. The latest section shows cards in this order, and detail's
     * fallback and similar list both follow it. Ids must stay unique, because detail keeps only
     * the first match. priceLines is a list so the rent card, id 2, can carry two lines. Card 3
     * sets priceIsContact to true, and its single line is a text prompt rather than an amount.
     */
    val properties: List<PropertyCard> = listOf(
        PropertyCard(
            id = 1, slug = "گیشا",
            title = "گیشا ۱۸۵ متر ۳ خواب نوساز، فول مشاعات، چسب پارک",
            dealType = "sale",
            priceLines = listOf("۹۲٬۰۰۰٬۰۰۰٬۰۰۰ تومان"),
            priceIsContact = false, areaBuilt = 185, bedrooms = 3, bathrooms = 2,
            city = "تهران", district = "گیشا",
            coverImage = realCover, featured = true, has360 = true,
            label = "new", labelText = "جدید",
        ),
        PropertyCard(
            id = 2,
            slug = "سعادت-آباد-۱۲۰",
            title = "سعادت\u200cآباد، ۱۲۰ متر، ۲ خواب، بازسازی\u200cشده",
            dealType = "rent",
            priceLines = listOf("ودیعه ۸۰۰٬۰۰۰٬۰۰۰ ت", "اجاره ۳۵٬۰۰۰٬۰۰۰ ت"),
            priceIsContact = false,
            areaBuilt = 120,
            bedrooms = 2,
            bathrooms = 1,
            city = "تهران",
            district = "سعادت\u200cآباد",
            featured = true,
            has360 = true,
            label = "below_market",
            labelText = "زیر قیمت",
        ),
        PropertyCard(
            id = 3,
            slug = "فرمانیه-پنت\u200cهاوس",
            title = "پنت\u200cهاوس فرمانیه با ویو ابدی و استخر اختصاصی",
            dealType = "sale",
            priceLines = listOf("تماس بگیرید"),
            priceIsContact = true,
            areaBuilt = 340,
            bedrooms = 4,
            bathrooms = 3,
            city = "تهران",
            district = "فرمانیه",
            featured = true,
            has360 = true,
        ),
        PropertyCard(
            id = 4,
            slug = "ولنجک-رهن-کامل",
            title = "ولنجک، ۹۵ متر، رهن کامل، برج نوساز",
            dealType = "mortgage",
            priceLines = listOf("رهن کامل ۱٬۴۰۰٬۰۰۰٬۰۰۰ ت"),
            priceIsContact = false,
            areaBuilt = 95,
            bedrooms = 2,
            bathrooms = 1,
            city = "تهران",
            district = "ولنجک",
            label = "urgent",
            labelText = "فروش فوری",
        ),
        PropertyCard(
            id = 5,
            slug = "کرج-گوهردشت",
            title = "گوهردشت کرج، ۱۴۰ متر، ۳ خواب، سند تک\u200cبرگ",
            dealType = "sale",
            priceLines = listOf("۱۲٬۵۰۰٬۰۰۰٬۰۰۰ تومان"),
            priceIsContact = false,
            areaBuilt = 140,
            bedrooms = 3,
            bathrooms = 2,
            city = "کرج",
            district = "گوهردشت",
        ),
        PropertyCard(
            id = 6,
            slug = "اصفهان-مرداویج",
            title = "مرداویج اصفهان، ۱۶۰ متر، ویو پارک",
            dealType = "sale",
            priceLines = listOf("۸٬۹۰۰٬۰۰۰٬۰۰۰ تومان"),
            priceIsContact = false,
            areaBuilt = 160,
            bedrooms = 3,
            bathrooms = 2,
            city = "اصفهان",
            district = "مرداویج",
            featured = true,
        ),
    )

    /**
     * These counts are fixed literals and are not derived from properties, which holds only six
     * cards. This same list object is passed as the items of the home categories section.
     */
    val categories: List<Category> = listOf(
        Category("apartment", "آپارتمان", count = 1_284),
        Category("villa", "ویلا", count = 312),
        Category("land", "زمین", count = 176),
        Category("shop", "مغازه", count = 208),
        Category("office", "اداری", count = 143),
        Category("garden", "باغ", count = 87),
    )

    /**
     * The featured section keeps cards whose featured flag is true. Ids 1, 2, 3 and 6 set it
     * explicitly, while ids 4 and 5 rely on the PropertyCard default. The latest section passes
     * the whole properties list in declaration order, not sorted by any date. The stat figures are
     * literals that are unrelated to the six cards. Each section has a distinct string id, and the
     * two Properties sections are told apart by both id and kind.
     */
    val homeSections: List<HomeSection> = listOf(
        HomeSection.Hero(
            id = "hero",
            title = "ملک ایده\u200cآل خود را پیدا کنید",
            subtitle = "بیش از ۲۲۰۰ آگهی با تور مجازی ۳۶۰ درجه",
        ),
        HomeSection.Categories(id = "categories", title = "دسته\u200cبندی\u200cها", items = categories),
        HomeSection.Properties(
            id = "featured",
            kind = "featured",
            title = "آگهی\u200cهای منتخب",
            items = properties.filter { it.featured },
        ),
        HomeSection.Stats(
            id = "stats",
            title = "سامانه نمونه در یک نگاه",
            items = listOf(
                StatItem("properties", "آگهی فعال", 2_214),
                StatItem("agencies", "آژانس املاک", 148),
                StatItem("agents", "مشاور", 632),
            ),
        ),
        HomeSection.Properties(id = "latest", kind = "latest", title = "جدیدترین آگهی\u200cها", items = properties),
        HomeSection.Cta(
            id = "cta",
            title = "ملک خود را رایگان آگهی کنید",
            subtitle = "در چند دقیقه آگهی\u200cتان را ثبت کنید و هزاران خریدار آن را ببینند.",
            buttonText = "ثبت آگهی",
        ),
    )

    /**
     * This relies on properties being non-empty, because with an empty list first() throws
     * NoSuchElementException. Only some fields come from the card. referenceCode is 1000 plus the id,
     * so id 3 gives "IH-1003". images is empty unless coverImage is set, which only id 1 has.
     * virtualTourUrl is set only when has360. similar takes the first three other cards in list
     * order, so id 1 gives 2, 3 and 4.
     */
    fun detail(id: Int): PropertyDetail {
        // شناسهٔ ناشناخته به اولین آگهی برمی‌گردد
        val card = properties.firstOrNull { it.id == id } ?: properties.first()
        // Every field not read from card is the same for every id, including features, agent,
        // priceHistory, poi and the coordinates.
        return PropertyDetail(
            card = card,
            description = "این واحد در یکی از بهترین موقعیت\u200cهای ${card.district ?: card.city} قرار دارد؛ " +
                "نورگیر، دنج و با دسترسی عالی به مترو، مراکز خرید و فضای سبز. " +
                "ساختمان دارای لابی مجلل، نگهبانی ۲۴ ساعته و آسانسور اختصاصی است. " +
                "تمام مشاعات بازسازی شده و واحد آماده\u0654 تحویل فوری است.",
            typeName = "آپارتمان",
            referenceCode = "IH-${1000 + card.id}",
            images = listOfNotNull(card.coverImage),
            features = listOf(
                Feature("آسانسور"),
                Feature("پارکینگ"),
                Feature("انباری"),
                Feature("بالکن"),
                Feature("لابی"),
                Feature("نگهبانی"),
                Feature("سیستم گرمایش از کف"),
                Feature("کولر گازی"),
            ),
            address = "${card.city}، ${card.district}، خیابان اصلی",
            yearBuilt = 1402,
            floorNumber = 4,
            floors = 7,
            unitsPerFloor = 1,
            documentType = "تک\u200cبرگ",
            direction = "شمالی-جنوبی",
            virtualTourUrl = if (card.has360) "$LIVE_BASE/tour/${card.slug}" else null,
            agent = Agent(
                id = 1,
                name = "مشاور نمونه",
                phone = "۰۹۰۰۰۰۰۰۰۰۰",
                agencyName = "املاک سامانه نمونه",
            ),
            similar = properties.filter { it.id != card.id }.take(3),
            hasElevator = true,
            parkingSpaces = 1,
            hasStorage = true,
            floorPlans = listOf(
                FloorPlan("پلان طبقه\u0654 تیپ", areaBuilt = card.areaBuilt, bedrooms = card.bedrooms, image = null),
            ),
            attachments = listOf(Attachment(title = "سند تک\u200cبرگ (تصویر)", url = "$LIVE_BASE/uploads/sample.pdf")),
            priceHistory = listOf(
                PricePoint("۱۴۰۵/۰۳/۱۲", 88_000_000_000L, null, null),
                PricePoint("۱۴۰۵/۰۵/۰۱", 90_500_000_000L, null, null),
                PricePoint("۱۴۰۵/۰۷/۲۰", 92_000_000_000L, null, null),
            ),
            poi = listOf(
                Poi("ایستگاه مترو", "۴۵۰ متر"),
                Poi("مدرسه", "۳۰۰ متر"),
                Poi("پارک", "۱۲۰ متر"),
                Poi("مرکز خرید", "۹۰۰ متر"),
                Poi("بیمارستان", "۱.۲ کیلومتر"),
            ),
            neighborhood = Neighborhood(card.district ?: "محله", 5, 4, 3),
            customFields = listOf(
                CustomField("نوع سازه", "اسکلت فلزی"),
                CustomField("نما", "سنگ و کامپوزیت"),
                CustomField("سیستم سرمایش", "داکت اسپلیت"),
            ),
            lat = 35.7219,
            lng = 51.3347,
        )
    }
}
