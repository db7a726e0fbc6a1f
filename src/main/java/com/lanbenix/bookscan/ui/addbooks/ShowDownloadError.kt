/*
 * Shows a long toast with the failure text prefixed; a null error shows nothing.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.widget.Toast

internal fun showDownloadError(fragment: AddBooksFragment, error: String?) {
    error?.let {
        Toast.makeText(fragment.requireContext(), "Download failed: $it", Toast.LENGTH_LONG).show()
    }
}
