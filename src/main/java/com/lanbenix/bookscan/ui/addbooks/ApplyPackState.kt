/*
 * Sets the pack status text and download button from an installed/downloading flag pair, then
 * enables or disables the fragment's features through setFeaturesEnabled.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View
import com.lanbenix.bookscan.R

private fun applyPackState(fragment: AddBooksFragment, packState: Pair<Boolean, Boolean>) {
    val (packInstalled, isDownloading) = packState
    fragment.binding.tvPackStatus.text = if (packInstalled) {
        fragment.getString(R.string.language_pack_ready)
    } else {
        "Language pack not installed"
    }
    // The button shows only when the pack is missing and the view model reports no download
    // running.
    fragment.binding.btnDownloadPack.visibility =
        if (!packInstalled && !fragment.viewModel.isDownloading.value) View.VISIBLE else View.GONE
    fragment.setFeaturesEnabled(packInstalled, isDownloading)
}
