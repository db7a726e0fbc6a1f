/*
 * Shows the progress area only while downloading, and shows the download button only when nothing
 * is downloading and the view model reports the pack as not installed.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View

private fun updateDownloadControls(fragment: AddBooksFragment, isDownloading: Boolean) {
    fragment.binding.layoutDownloadProgress.visibility =
        if (isDownloading) View.VISIBLE else View.GONE
    fragment.binding.btnDownloadPack.visibility =
        if (!fragment.viewModel.isPackInstalled.value && !isDownloading) View.VISIBLE else View.GONE
}
