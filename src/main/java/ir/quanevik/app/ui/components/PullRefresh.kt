/*
 * Wraps content in a Material3 pull-to-refresh container that fills its bounds and shows a navy
 * and cyan spinner at the top center.
 */
package ir.quanevik.app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ir.quanevik.app.ui.theme.cyan400
import ir.quanevik.app.ui.theme.navy800

/**
 * ظرف «بکشید برای تازه‌سازی»: کشیدن از بالا [onRefresh] را اجرا می‌کند.
 * نشانگر در بالای وسط قرار می‌گیرد.
 */
@Composable
fun RefreshableBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The same remembered state is passed to both the box and its indicator, so the indicator
    // follows the drag distance and survives recomposition.
    val state = rememberPullToRefreshState()
    // The caller owns the refreshing flag: onRefresh only starts the work, and the spinner keeps
    // showing until the caller passes false again.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
        state = state,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = navy800,
                color = cyan400,
            )
        },
        content = content,
    )
}
