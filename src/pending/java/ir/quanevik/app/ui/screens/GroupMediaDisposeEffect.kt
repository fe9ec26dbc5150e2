package ir.quanevik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState

@Composable
private fun GroupMediaDisposeEffect(rowsState: MutableState<List<ChatMediaRow>>) {
    // With key Unit the effect never restarts, so onDispose runs only when this leaves
    // composition, reading the rows current then.
    DisposableEffect(Unit) {
        onDispose {
            // Stop playback when the playing voice belongs to this tab's rows
            val u = ChatVoicePlayer.playingUrl
            // Row URLs are trimmed before comparing, but playingUrl is compared unchanged.
            if (u != null && rowsState.value.any { it.url?.trim() == u }) {
                ChatVoicePlayer.stopAndRemember()
            }
        }
    }
}
