/*
 * Switches the download panel's label text between the downloading and installing strings.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View
import com.lanbenix.bookscan.R

private fun updateDownloadLabel(fragment: AddBooksFragment, isInstalling: Boolean) {
    fragment.binding.tvDownloadLabel.setText(
        if (isInstalling) R.string.installing_language_pack
        else R.string.downloading_language_pack
    )
    fragment.binding.tvDownloadPercent.visibility =
        if (isInstalling) View.GONE else View.VISIBLE
    // While installing, the bar is indeterminate and the percent text is hidden; while
    // downloading, the bar is determinate and the percent is shown.
    fragment.binding.progressDownload.isIndeterminate = isInstalling
}
