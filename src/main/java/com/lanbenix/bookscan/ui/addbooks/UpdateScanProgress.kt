/*
 * Shows the label and animated progress for a scan stage; views that are absent are skipped.
 */
package com.lanbenix.bookscan.ui.addbooks

private fun updateScanProgress(fragment: AddBooksFragment, stage: Int) {
    fragment.binding.tvStatus?.text = fragment.stageLabel(stage)
    fragment.binding.progressScan?.setProgressCompat(stage, true)
}
