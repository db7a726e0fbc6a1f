/*
 * Hides the scan panel once loading has ended, but only while the panel is visible, and cancels
 * and clears the fragment's scan animator first.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View

internal class ScanPanelHider(private val fragment: AddBooksFragment) {
    fun hideIfIdle(loading: Boolean) {
        if (!loading && fragment.binding.scanPanel?.visibility == View.VISIBLE) {
            fragment.scanAnimator?.cancel(); fragment.scanAnimator = null
            fragment.binding.scanPanel?.visibility = View.GONE
        }
    }
}
