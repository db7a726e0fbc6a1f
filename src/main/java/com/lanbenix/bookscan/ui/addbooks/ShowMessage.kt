/*
 * Shows a non-null message as a short toast, then has the view model clear it; null does nothing.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.widget.Toast

private fun showMessage(fragment: AddBooksFragment, message: String?) {
    message?.let {
        Toast.makeText(fragment.requireContext(), it, Toast.LENGTH_SHORT).show()
        fragment.viewModel.clearMessage()
    }
}
