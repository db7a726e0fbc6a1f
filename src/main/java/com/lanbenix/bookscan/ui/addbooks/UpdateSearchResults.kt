/*
 * Hands the results to the adapter and decides whether the no-results message shows.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.View

private fun updateSearchResults(fragment: AddBooksFragment, results: List<SearchResultAdapter.ResultItem>) {
    fragment.adapter.submitList(results)
    // The message needs an empty list, non-blank query text and no search still running.
    fragment.binding.tvNoResults.visibility =
        if (results.isEmpty() && fragment.binding.etSearch.text?.isNotBlank() == true
            && !fragment.viewModel.isSearching.value
        ) View.VISIBLE
        else View.GONE
}
