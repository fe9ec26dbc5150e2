package ir.quanevik.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.quanevik.app.data.AppConfig
import ir.quanevik.app.data.UpdateInstaller

/**
 * Downloads and prepares the release APK via [UpdateInstaller]. On success the prepared
 * [Uri] is stored; on failure the progress is cleared, the error is shown and the update
 * URL is opened in the browser instead.
 */
private suspend fun downloadUpdate(
    context: Context,
    updateProgress: MutableIntState,
    updateReady: MutableState<Uri?>,
    flash: MutableState<String?>,
) {
    // Negative progress reports are stored as -2, so -1 is set only by the failure branch. On
    // Ready, progress keeps its last reported value.
    when (val r = UpdateInstaller.downloadAndPrepare(
        context,
        AppConfig.updateUrl,
        AppConfig.latestVersion,
        { p -> updateProgress.intValue = if (p < 0) -2 else p },
    )) {
        is UpdateInstaller.Outcome.Ready -> updateReady.value = r.uri
        is UpdateInstaller.Outcome.Failed -> {
            // Fall back to opening the update URL in the browser.
            updateProgress.intValue = -1; flash.value = r.message; UpdateInstaller.openInBrowser(context, AppConfig.updateUrl)
        }
    }
}
