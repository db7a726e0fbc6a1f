/*
 * Sets the bar and its label to the same value, so 42 shows as "42%".
 */
package com.lanbenix.bookscan.ui.addbooks

private fun updateDownloadPercent(fragment: AddBooksFragment, percent: Int) {
    fragment.binding.progressDownload.progress = percent
    fragment.binding.tvDownloadPercent.text = "$percent%"
}
