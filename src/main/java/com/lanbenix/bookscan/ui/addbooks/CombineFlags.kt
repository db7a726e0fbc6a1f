/*
 * Packs the installed and downloading flags into one pair, installed first.
 */
package com.lanbenix.bookscan.ui.addbooks

private fun combineFlags(packInstalled: Boolean, isDownloading: Boolean): Pair<Boolean, Boolean> {
    return packInstalled to isDownloading
}
