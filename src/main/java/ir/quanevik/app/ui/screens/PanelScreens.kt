/*
 * Renders the seller panel: a dashboard strip, three section chips and the open section's list,
 * all driven by remembered state holders. Those holders are handed to the loading and action
 * helpers, which write results back into them, and recomposition picks the results up. Changing
 * the route reruns the reload for the new section. Lead notes load in their own effect, keyed on
 * the open lead and a tick counter. The gateway return is checked against the server before the
 * panel refreshes. The share and assign dialogs sit outside the main column and close by clearing
 * their state.
 */
package ir.quanevik.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ir.quanevik.app.data.ActiveSubscription
import ir.quanevik.app.data.Api
import ir.quanevik.app.data.Billing
import ir.quanevik.app.data.BuyItem
import ir.quanevik.app.data.BuyOutcome
import ir.quanevik.app.data.DashboardStats
import ir.quanevik.app.data.Lead
import ir.quanevik.app.data.MyListing
import ir.quanevik.app.data.PackagesView
import ir.quanevik.app.data.PanelMapper
import ir.quanevik.app.data.PaymentReturn
import ir.quanevik.app.data.Plan
import ir.quanevik.app.data.optIntOrNull
import ir.quanevik.app.data.optStr
import ir.quanevik.app.data.str
import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.FormTextField
import ir.quanevik.app.ui.components.GhostButton
import ir.quanevik.app.ui.components.GlassCard
import ir.quanevik.app.ui.components.InfoChip
import ir.quanevik.app.ui.components.PrimaryButton
import ir.quanevik.app.ui.components.SectionTitle
import ir.quanevik.app.ui.components.SelectChip
import ir.quanevik.app.ui.components.digitsOnly
import ir.quanevik.app.ui.components.fa
import ir.quanevik.app.ui.components.faGrouped
import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.dangerRose
import ir.quanevik.app.ui.theme.navy900
import ir.quanevik.app.ui.theme.successGreen
import ir.quanevik.app.ui.theme.textMuted
import ir.quanevik.app.ui.theme.textPrimary
import ir.quanevik.app.ui.theme.textSecondary
import kotlinx.coroutines.launch
import org.json.JSONObject

// ═════════════════════════ Seller panel ═════════════════════════

/** The panel's sections, in tab order: route and label. */
private val PANEL_SECTIONS = listOf("listings" to "آگهی‌ها", "leads" to "استعلام‌ها", "packages" to "پکیج‌ها")

/**
 * The seller panel (Screen.MyListings): the dashboard over three sections — my listings with their
 * actions, leads, and plans and credits — all filled by [loadPanel].
 */
@Composable
fun MyListingsScreen(
    token: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onEdit: (Int) -> Unit,
    onRoute: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current
    // The selected section; the chips set it, and because the reload effect is keyed on it, every
    // switch reloads that section.
    var route by remember { mutableStateOf("listings") }
    // Starts true so the progress bar shows before the first load finishes.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val dashboard = remember { mutableStateOf<DashboardStats?>(null) }
    val listings = remember { mutableStateOf<List<MyListing>>(emptyList()) }
    val leads = remember { mutableStateOf<List<Lead>>(emptyList()) }
    val stages = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val counts = remember { mutableStateOf<Map<String, Int?>>(emptyMap()) }
    val walletBalance = remember { mutableStateOf<Long?>(null) }
    val packages = remember { mutableStateOf<PackagesView?>(null) }
    // Id of the one listing whose tour request is in flight; that row's tour action is disabled
    // while it matches.
    val tourBusyId = remember { mutableStateOf<Int?>(null) }
    val tourMessage = remember { mutableStateOf<String?>(null) }
    // When true, a shortcut to buy tour credit appears beside the tour message.
    val tourNeedsCredit = remember { mutableStateOf(false) }
    // The (id, title) of the listing whose share or assign dialog is open; null keeps the dialog
    // closed.
    var sharing by remember { mutableStateOf<Pair<Int, String>?>(null) }
    var assigning by remember { mutableStateOf<Pair<Int, String>?>(null) }
    // One notes panel is open at a time, so the lead cards share these.
    val leadBusyId = remember { mutableStateOf<Int?>(null) }
    val openNotesId = remember { mutableStateOf<Int?>(null) }
    val awaitingStage = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val notesError = remember { mutableStateOf<String?>(null) }
    val notes = remember { mutableStateOf<List<LeadNote>>(emptyList()) }
    val notesLoading = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    // A counter bumped to make the notes effect reload the same open lead, since an unchanged id
    // alone would not restart it.
    val notesTick = remember { mutableIntStateOf(0) }
    // Handed to the packages section and its plan actions; this screen never reads it.
    val payWithWallet = remember { mutableStateOf(false) }
    val purchaseMessage = remember { mutableStateOf<String?>(null) }
    // Only picks the colour of the purchase message, green once settled.
    val settled = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }

    // Rebuilt on every recomposition with the current route, but the state holders are remembered,
    // so each rebuild writes into the same state.
    val reload = PanelHostReload(route, token, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages)
    // Keyed on the route: a tab switch cancels any load still running and starts one for the new
    // section.
    LaunchedEffect(route) { reload.run() }

    // Restarts when a different lead's notes open or the tick moves; a null id means no notes
    // panel is open, so nothing loads.
    LaunchedEffect(openNotesId.value, notesTick.intValue) {
        val id = openNotesId.value ?: return@LaunchedEffect
        notesLoading.value = true
        // Notes are replaced with whatever parsed, which is an empty list on failure; an error is
        // only set, never cleared here.
        val r = Api.leadNotes(token, id)
        notes.value = r.body?.objectsOf("items")?.map {
            // Entries that are not JSON objects were already dropped by objectsOf.
            LeadNote(it.optInt("id"), it.str("text"), it.optBoolean("auto"), it.optStr("atText"), it.optStr("author"))
        }.orEmpty()
        if (!r.ok) notesError.value = r.error
        notesLoading.value = false
    }
    // A stage change lands with the reloaded leads; its note is then on the server.
    LaunchedEffect(leads.value) {
        // One-shot: after a stage change is awaited, the next new leads list clears the flag and
        // bumps the tick, so the notes reload and include the note the server added.
        if (awaitingStage.value) { awaitingStage.value = false; notesTick.intValue++ }
    }

    // Back from the gateway (pelak724://pay): the server says how the purchase ended.
    LaunchedEffect(PaymentReturn.pendingPaymentId) {
        // A non-positive id means no payment is waiting to be checked.
        val id = PaymentReturn.pendingPaymentId
        if (id <= 0) return@LaunchedEffect
        // Cleared first so the same payment is not checked twice when this effect restarts.
        PaymentReturn.clear()
        checking.value = true
        // In the screen's scope: clearing the id restarts this effect, which would cancel the check.
        scope.launch { verifyAndRefresh({ scope.launch { reload.run() } }, id, token, purchaseMessage, settled, checking) }
    }

    // Starts a purchase: a pending outcome resets the settled colour and tells the user the
    // gateway opened, a failure shows its error, and any other outcome leaves the message as it
    // was.
    fun buy(item: BuyItem) {
        scope.launch {
            when (val o = Billing.buy(context as Activity, token, item)) {
                is BuyOutcome.Pending -> {
                    settled.value = false
                    purchaseMessage.value = "درگاه پرداخت باز شد؛ پس از پرداخت به برنامه برمی‌گردید."
                }
                is BuyOutcome.Failed -> purchaseMessage.value = o.error
                else -> Unit
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        ScreenHeader("پیشخوان", onBack)
        // The strip appears only once the dashboard has loaded at least once.
        dashboard.value?.let { DashboardStrip(it, walletBalance.value, onRoute) }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal-width chips; the one whose route matches the current route is selected.
            PANEL_SECTIONS.forEach { (r, label) -> SelectChip(label, r == route, Modifier.weight(1f)) { route = r } }
        }
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = cyan400)
        error.value?.let { Text(it, color = dangerRose, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) }
        (if (checking.value) "در حال بررسی پرداخت…" else purchaseMessage.value)?.let {
            Text(it, color = if (settled.value) successGreen else textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp))
        }
        tourMessage.value?.let { m ->
            Row(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(m, color = dangerRose, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Clears the message and switches to packages, which also reloads that section
                // through the route effect.
                if (tourNeedsCredit.value) PanelAction("خرید اعتبار تور") { tourMessage.value = null; route = "packages" }
            }
        }
        // Weight gives the open section all the height left under the header rows.
        Box(Modifier.weight(1f)) {
            when (route) {
                "listings" -> SellerListings(listings.value) { p ->
                    MyListingRow(
                        p, tourBusyId.value == p.id,
                        onEdit = EditAction(onEdit, p), onOpen = OpenAction(onOpen, p),
                        onBump = BumpAction({ id ->
                            scope.launch { bumpAndLoadPanel(token, id, route, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages) }
                        }, p),
                        onAssign = AssignAction({ id, title -> assigning = id to title }, p),
                        onShare = ShareAction({ id, title -> sharing = id to title }, p),
                        onRequestTour = RequestTourAction({ id ->
                            tourBusyId.value = id
                            scope.launch {
                                requestTour(token, id, tourBusyId, route, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages, tourMessage, tourNeedsCredit)
                            }
                        }, p),
                    )
                }
                "leads" -> SellerInquiries(leads.value, stages.value, counts.value) { lead ->
                    GlassCard(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        with(
                            LeadCardContent(
                                lead,
                                { phone -> context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) },
                                { id, stage ->
                                    leadBusyId.value = id
                                    scope.launch {
                                        PanelHostLeadStage(token, id, stage, leadBusyId, route, loading, error, dashboard, listings, leads, stages, counts, walletBalance, packages).run()
                                    }
                                },
                                stages.value, token, scope, leadBusyId.value, haptics, openNotesId, awaitingStage,
                                draft, notesError, notes, notesLoading, sending, notesTick,
                            ),
                        ) { Render() }
                    }
                }
                else -> SellerPackages(
                    packages.value, if (packages.value?.canBuy == true) ({ plan, _ -> buy(BuyItem.Plan(plan.id, plan.name)) }) else null,
                    payWithWallet,
                ) { kind -> buy(BuyItem.Credit(kind, 1)) }
            }
        }
    }
    // Composed outside the column; each dialog closes by resetting its state to null.
    sharing?.let { (id, title) -> ShareListingDialog(token, id, title) { sharing = null } }
    assigning?.let { (id, title) -> AssignListingDialog(token, id, title) { assigning = null } }
}

/**
 * The panel's one loader: the dashboard and wallet balance, then the open section's lists
 * ([route]: listings, leads or packages). A failed call sets [error] and leaves what was shown.
 */
internal suspend fun loadPanel(
    route: String,
    token: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    dashboard: MutableState<DashboardStats?>,
    listings: MutableState<List<MyListing>>,
    leads: MutableState<List<Lead>>,
    stages: MutableState<List<Pair<String, String>>>,
    counts: MutableState<Map<String, Int?>>,
    walletBalance: MutableState<Long?>,
    packages: MutableState<PackagesView?>,
) {
    // Both requests run one after the other on the caller's coroutine; loading stays true until
    // both have answered.
    loading.value = true
    val d = Api.panel(token)
    // Dashboard and wallet change only on a successful reply with a body, so a failure keeps the
    // last values on screen.
    d.body?.takeIf { d.ok }?.let {
        dashboard.value = PanelMapper.dashboard(it)
        // JSONObject.isNull is true for a missing key as well as for a JSON null, so either case
        // shows the balance as unknown.
        walletBalance.value = if (it.isNull("walletBalance")) null else it.optLong("walletBalance")
    }
    // Only the open section is fetched; any route other than leads or packages loads the listings.
    val r = when (route) {
        "leads" -> Api.leads(token).also { r ->
            r.body?.takeIf { r.ok }?.let { o ->
                leads.value = o.objectsOf("items").map(PanelMapper::lead)
                // Stages keep the server's order as (value, label) pairs, which the inquiries
                // header shows in that order.
                stages.value = o.objectsOf("stages").map { it.str("value") to it.str("label") }
                // A missing counts object becomes an empty map, so every stage chip then shows
                // zero.
                val c = o.optJSONObject("counts") ?: JSONObject()
                counts.value = c.keys().asSequence().associateWith { c.optIntOrNull(it) }
            }
        }
        "packages" -> Api.packages(token).also { r ->
            r.body?.takeIf { r.ok }?.let { o ->
                val credits = o.optJSONObject("credits") ?: JSONObject()
                // Missing credits or prices objects become empty ones, so those fields read as 0.
                val prices = o.optJSONObject("prices") ?: JSONObject()
                packages.value = PackagesView(
                    plans = o.objectsOf("plans").map(PanelMapper::plan),
                    tourCredits = credits.optInt("tour"),
                    bumpCredits = credits.optInt("bump"),
                    bumpUnitPrice = prices.optLong("bump"),
                    tourUnitPrice = prices.optLong("tour"),
                    canBuy = o.optBoolean("canBuy"),
                    subscriptions = o.objectsOf("subscriptions").map {
                        ActiveSubscription(it.optStr("planName"), it.optStr("endsAtText"), it.optIntOrNull("daysLeft"))
                    },
                    currencyLabel = o.str("currencyLabel", "تومان"),
                )
            }
        }
        else -> Api.myListings(token).also { r ->
            r.body?.takeIf { r.ok }?.let { o ->
                listings.value = o.objectsOf("items").map { ListingOwners.set(it.optInt("id"), it.optStr("ownerName")); PanelMapper.listing(it) }
            }
        }
    }
    // The dashboard's error wins over the section's; for example, if the panel call succeeds and
    // the leads call fails, the leads error is shown.
    error.value = if (!d.ok) d.error else r.error
    loading.value = false
}

/**
 * A missing array gives an empty list, and entries that are not objects are skipped, not failed
 * on.
 */
private fun JSONObject.objectsOf(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()

/** Counts and credits at a glance; the wallet and shared listings open from here. */
@Composable
private fun DashboardStrip(d: DashboardStats, walletBalance: Long?, onRoute: (String) -> Unit) {
    // Scrolls sideways because the chips and actions can be wider than the screen.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        InfoChip("آگهی‌ها: ${fa(d.listings)} (${fa(d.published)} منتشر)")
        InfoChip("استعلام تازه: ${fa(d.newLeads)}", color = cyan400)
        InfoChip("اعتبار تور: ${fa(d.tourCredits)}")
        InfoChip("اعتبار نردبان: ${fa(d.bumpCredits)}")
        // Shown only when a plan name is present; the days left are added only when known.
        d.subscriptionPlan?.let { InfoChip("اشتراک: $it" + (d.subscriptionDaysLeft?.let { n -> " · ${fa(n)} روز" } ?: ""), color = successGreen) }
        // Shows a dash until a balance arrives, and opens the wallet route either way.
        PanelAction("کیف پول: ${walletBalance?.let { faGrouped(it) } ?: "—"}") { onRoute("wallet") }
        PanelAction("فایل‌های مشترک") { onRoute("collaborations") }
    }
}

/**
 * A disabled action turns muted and ignores clicks; the tinted background stays the same.
 */
@Composable
private fun PanelAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        label, color = if (enabled) cyan400 else textMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(cyan400.copy(alpha = 0.1f))
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp),
    )
}

/** One of my listings: status, price, who it is assigned to, and its actions. */
@Composable
private fun MyListingRow(
    p: MyListing,
    tourBusy: Boolean,
    onEdit: () -> Unit,
    onOpen: () -> Unit,
    onBump: () -> Unit,
    onAssign: () -> Unit,
    onShare: () -> Unit,
    onRequestTour: () -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Only the published status is shown in green.
            InfoChip(p.statusText, color = if (p.status == "published") successGreen else textSecondary)
        }
        Text(
            (p.priceLines + listOfNotNull(p.city, p.district, p.createdAtText.takeIf { it.isNotEmpty() })).joinToString(" · "),
            color = textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
        )
        p.rejectionReason?.let { Text(it, color = dangerRose, fontSize = 12.sp) }
        // The owner label comes from ListingOwners, filled by the loader and by the assign dialog.
        ListingOwners.labelOf(p.id)?.let { Text("واگذار به: $it", color = textMuted, fontSize = 11.sp) }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PanelAction("ویرایش", onClick = onEdit)
            PanelAction("مشاهده", onClick = onOpen)
            if (p.canBump) PanelAction("نردبان", onClick = onBump)
            else Text(if (p.bumpCooldownSeconds > 0) "نردبان بعدی: ${fa(p.bumpCooldownSeconds / 3600 + 1)} ساعت دیگر" else "نردبان: بدون اعتبار", color = textMuted, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterVertically))
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PanelAction("واگذاری", onClick = onAssign)
            PanelAction("همکاری", onClick = onShare)
            // Checked in order: an existing tour, then any requested status, and only then the
            // request action, which is disabled while a request is in flight.
            when {
                p.has360 -> InfoChip("تور ۳۶۰ دارد", color = successGreen)
                p.virtualTourStatus != null -> InfoChip("تور ۳۶۰: درخواست ثبت شد")
                else -> PanelAction("درخواست تور ۳۶۰", enabled = !tourBusy, onClick = onRequestTour)
            }
        }
    }
}

@Composable
private fun SellerListings(listings: List<MyListing>, row: @Composable (MyListing) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        // The empty state is a separate item, so the keyed items below stay valid when the list is
        // empty.
        if (listings.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), Alignment.Center) {
                EmptyState(
                    "هنوز آگهی ثبت نکرده‌اید",
                    "اولین آگهی‌تان را ثبت کنید تا خریداران ببیندش.",
                )
            }
        }
        // Keyed by listing id, so rows keep their state when the list reloads in another order.
        items(items = listings, key = { it.id }) { p ->
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                row(p)
            }
        }
    }
}

@Composable
private fun SellerInquiries(
    leads: List<Lead>,
    stages: List<Pair<String, String>>,
    counts: Map<String, Int?>,
    card: @Composable (Lead) -> Unit,
) {
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        if (stages.isNotEmpty()) item {
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A stage missing from counts, or with a null count, shows zero.
                stages.forEach { (value, label) -> InfoChip("$label ${fa(counts[value] ?: 0)}") }
            }
        }
        if (leads.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(top = 50.dp), Alignment.Center) {
                EmptyState("استعلامی نیست",
                    "وقتی کسی روی آگهی‌های شما درخواست بگذارد، اینجا می‌آید.")
            }
        }
        // Unkeyed, so card state follows the position in the list, not the lead.
        items(leads) { Column(Modifier.padding(horizontal = 16.dp)) { card(it) } }
    }
}

@Composable
private fun SellerPackages(
    view: PackagesView?,
    onBuyPlan: ((Plan, Boolean) -> Unit)?,
    payWithWallet: MutableState<Boolean>,
    onBuyCredit: (String) -> Unit,
) {
    // Falls back to the default currency label until the view has loaded.
    val unit = view?.currencyLabel ?: "تومان"
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                SectionTitle("پکیج‌ها", Modifier.fillMaxWidth())
            }
        }
        // One chip item per active subscription, each added as its own lazy item.
        view?.subscriptions?.forEach { s ->
            item { InfoChip("اشتراک فعال: ${s.planName.orEmpty()} · ${s.endsAtText.orEmpty()}", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = successGreen) }
        }
        // Credit rows appear only after the packages view has loaded; their buy buttons follow
        // canBuy.
        if (view != null) item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(
                    Triple("tour", "اعتبار تور ۳۶۰: ${fa(view.tourCredits)}", view.tourUnitPrice),
                    Triple("bump", "اعتبار نردبان: ${fa(view.bumpCredits)}", view.bumpUnitPrice),
                ).forEach { (kind, label, price) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(label, color = textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        PanelAction("خرید یکی · ${faGrouped(price)} $unit", enabled = view.canBuy) { onBuyCredit(kind) }
                    }
                }
            }
        }
        // The no-plans message shows only for a loaded view, not while it is still null.
        if (view != null && view.plans.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(20.dp), Alignment.Center) {
                Text("فعلاً پکیجی برای فروش تعریف نشده.",
                    color = textMuted, fontSize = 12.sp)
            }
        }
        items(view?.plans.orEmpty()) { pk ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The plan action is remembered per plan and callback, so the card does not get a
                // new action on every recomposition with the same inputs.
                SellerPackageCard(pk, unit, remember(pk, onBuyPlan) { BuyPlanAction(onBuyPlan, pk, payWithWallet) })
            }
        }
    }
}

@Composable
private fun SellerPackageCard(plan: Plan, unit: String, onBuy: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(plan.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        plan.description?.let { Text(it, color = textSecondary, fontSize = 12.sp, lineHeight = 20.sp) }
        // A null listing limit is left out; days and the tour and bump counts are always shown.
        Text(
            listOfNotNull(
                "${fa(plan.durationDays)} روز",
                plan.listingLimit?.let { "تا ${fa(it)} آگهی" },
                "${fa(plan.tourCredits)} تور",
                "${fa(plan.bumpCredits)} نردبان",
            ).joinToString(" · "),
            color = textMuted, fontSize = 11.sp, modifier = Modifier.padding(vertical = 6.dp),
        )
        // The plan's buyable flag is passed to the button along with its price label.
        PrimaryButton("خرید · ${faGrouped(plan.price)} $unit", false, plan.buyable, Modifier.fillMaxWidth(), onBuy)
    }
}

/** Hands a listing to an agent of the same agency, named by their mobile number. */
@Composable
private fun AssignListingDialog(token: String, listingId: Int, title: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.clip(RoundedCornerShape(24.dp)).background(navy900).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("واگذاری آگهی", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(title, color = textMuted, fontSize = 11.sp, maxLines = 2)
            // Input passes through digitsOnly before it is stored in the phone state.
            FormTextField("شمارهٔ موبایل مشاور آژانس", phone, { phone = digitsOnly(it) }, "09xxxxxxxxx", ltr = true, keyboardType = KeyboardType.Phone)
            error?.let { Text(it, color = dangerRose, fontSize = 11.sp) }
            // Enabled only once a phone is entered; busy is shown while the request runs.
            PrimaryButton("واگذار کن", busy, phone.isNotBlank(), Modifier.fillMaxWidth()) {
                busy = true
                scope.launch {
                    val r = Api.assignListing(token, listingId, phone)
                    busy = false
                    // On success the new owner name is recorded so the listing row shows it, and
                    // the dialog closes; on failure it stays open with the error.
                    if (r.ok) { ListingOwners.set(listingId, r.body?.optStr("ownerName")); onDismiss() } else error = r.error
                }
            }
            GhostButton("بستن", Modifier.fillMaxWidth(), onClick = onDismiss)
        }
    }
}
