package ir.quanevik.app

import android.content.Context
import ir.quanevik.app.data.PropertyDetail
import ir.quanevik.app.ui.screens.ShareCard

// Shares the card of the given property detail together with its link.
suspend fun shareCardShareAction(context: Context, detail: PropertyDetail, url: String) = ShareCard.share(context, detail, url)
