package ir.quanevik.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.quanevik.app.ui.components.EmptyState
import ir.quanevik.app.ui.components.PropertyListSkeleton

internal val searchSkeletonItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    PropertyListSkeleton(count = 3, modifier = Modifier.padding(horizontal = 20.dp))
}

internal val searchEmptyItem: @Composable() (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
        title = "آگهی\u200cای پیدا نشد",
        subtitle = "فیلترها را تغییر دهید یا عبارت دیگری را جستجو کنید.",
    )
}
