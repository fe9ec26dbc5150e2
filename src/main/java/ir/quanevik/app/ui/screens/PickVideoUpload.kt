/*
 * Hands a possibly null video Uri, token, draft and shared upload and error state to
 * uploadVideoUri, with the Uri moved last.
 */
package ir.quanevik.app.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import ir.quanevik.app.data.ListingDraft

suspend fun pickVideoUpload(
    uri: Uri?, context: Context, token: String, draft: ListingDraft,
    videoUploading: MutableState<Boolean>, uploadError: MutableState<String?>
) = uploadVideoUri(context, token, draft, videoUploading, uploadError, uri)
