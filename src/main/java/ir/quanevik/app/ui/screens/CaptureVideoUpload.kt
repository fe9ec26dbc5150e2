/*
 * Forwards a possibly null video Uri to uploadVideoUri with the token, draft and shared upload and
 * error state, moving the Uri to the last argument.
 */
package ir.quanevik.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.ListingDraft

suspend fun captureVideoUpload(
    uri: Uri?, context: Context, token: String, draft: ListingDraft,
    videoUploading: MutableState<Boolean>, uploadError: MutableState<String?>
) = uploadVideoUri(context, token, draft, videoUploading, uploadError, uri)
