package com.lanbenix.bookscan.ui.addbooks

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri

internal class InlineScanBitmapLoader(private val fragment: AddBooksFragment) {
    // First frame of a video or the decoded image; null when the source can't be read
    fun load(uri: Uri, isVideo: Boolean): Bitmap? = try {
        if (isVideo) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(fragment.requireContext(), uri)
                // Takes the frame at time 0 µs, which may be null when none can be retrieved there.
                retriever.getFrameAtTime(0L)
            } finally { retriever.release() }
        } else {
            // A null stream yields null, and use closes the stream after decoding.
            fragment.requireContext().contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        }
    } catch (e: Exception) {
        null
    }
}
