/*
 * Shows the search spinner only while searching, and otherwise removes it from the layout.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View

private fun updateSearchProgress(fragment: AddBooksFragment, isSearching: Boolean) {
    fragment.binding.progressSearch.visibility =
        if (isSearching) View.VISIBLE else View.GONE
}
