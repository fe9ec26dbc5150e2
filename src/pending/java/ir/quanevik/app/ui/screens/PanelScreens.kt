package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.SectionTitle
import ir.quanevik.app.ui.theme.textMuted

// ═════════════════════════ Seller panel ═════════════════════════

@Composable
private fun SellerListings(state: HouseState, vm: HouseViewModel) {
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        item { ScreenHeader("پیشخوان") }
        // The header stays above the empty message, and the empty list adds no rows after it.
        if (state.sellerListings.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(top = 60.dp), Alignment.Center) {
                EmptyState(
                    "هنوز آگهی ثبت نکرده‌اید",
                    "اولین آگهی‌تان را ثبت کنید تا خریداران ببیندش.",
                )
            }
        }
        // Keying by id keeps each card's state with its listing when the list reorders. Ids must
        // be unique, since a lazy list rejects duplicate keys.
        items(items = state.sellerListings, key = { it.id }) { p ->
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                // The target is set before navigating so the package screen sees the listing that
                // was tapped.
                PropertyCard(p, { vm.openProperty(p.id) }, onPackage = {
                    vm.setSellerPackageTarget(p.id); vm.navigate(Screen.SellerPackage)
                })
            }
        }
    }
}

@Composable
private fun SellerInquiries(state: HouseState, vm: HouseViewModel) {
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        if (state.sellerInquiries.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(top = 50.dp), Alignment.Center) {
                EmptyState("استعلامی نیست",
                    "وقتی کسی روی آگهی‌های شما درخواست بگذارد، اینجا می‌آید.")
            }
        }
        // No key is given, so rows are tracked by position and any row state shifts if inquiries
        // are reordered.
        items(state.sellerInquiries) { Column(Modifier.padding(horizontal = 16.dp)) { InquiryCard(it, null) } }
    }
}

@Composable
private fun SellerPackages(state: HouseState, vm: HouseViewModel) {
    LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
        item {
            Column(Modifier.padding(horizontal = 20.dp)) {
                SectionTitle("پکیج‌ها", Modifier.fillMaxWidth())
            }
        }
        // Only this message changes when there are no packages, and the section title stays.
        if (state.sellerPackages.isEmpty()) item {
            Box(Modifier.fillMaxWidth().padding(20.dp), Alignment.Center) {
                Text("فعلاً پکیجی برای فروش تعریف نشده.",
                    color = textMuted, fontSize = 12.sp)
            }
        }
        items(state.sellerPackages) { pk ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                SellerPackageCard(pk) { vm.buySellerPackage(pk) }
            }
        }
    }
}
