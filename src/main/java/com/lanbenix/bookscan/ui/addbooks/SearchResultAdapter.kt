/*
 * Shows book search matches as RecyclerView rows with title, author, an add button and a source
 * colour bar. Submitted ResultItem lists are diffed through DiffCallback, and changed rows are
 * rebound by ViewHolder.bind. Tapping add passes the match to onAdd only for rows not flagged
 * alreadyInList.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.databinding.ItemSearchResultBinding
import com.lanbenix.bookscan.model.FuzzyMatcher

class SearchResultAdapter(
    private val onAdd: (FuzzyMatcher.BookMatch) -> Unit
) : ListAdapter<SearchResultAdapter.ResultItem, SearchResultAdapter.ViewHolder>(DiffCallback()) {

    /**
     * alreadyInList defaults to false, which leaves a result addable unless the caller marks it.
     */
    data class ResultItem(
        val match: FuzzyMatcher.BookMatch,
        val alreadyInList: Boolean = false
    )

    inner class ViewHolder(private val binding: ItemSearchResultBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ResultItem) {
            binding.tvTitle.text = item.match.title
            binding.tvAuthor.text = item.match.author.ifBlank { "Unknown author" }

            binding.btnAdd.apply {
                // Recycled holders get their enabled state and listener reset on each bind, and
                // the listener rechecks the flag as well.
                isEnabled = !item.alreadyInList
                text = if (item.alreadyInList) "Added" else "Add"
                setOnClickListener {
                    if (!item.alreadyInList) onAdd(item.match)
                }
            }

            // Source bar colour
            val colorRes = if (item.match.source == "gutenberg") R.color.source_gutenberg
                           else R.color.source_other
            // Only the exact source "gutenberg" gets its own colour; every other value uses
            // source_other.
            binding.viewSourceBar.setBackgroundColor(
                ContextCompat.getColor(binding.root.context, colorRes)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSearchResultBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class DiffCallback : DiffUtil.ItemCallback<ResultItem>() {
        /**
         * Rows are matched by title plus author, so flipping alreadyInList alone counts as a
         * content change and rebinds that row.
         */
        override fun areItemsTheSame(oldItem: ResultItem, newItem: ResultItem) =
            oldItem.match.title == newItem.match.title && oldItem.match.author == newItem.match.author
        override fun areContentsTheSame(oldItem: ResultItem, newItem: ResultItem) = oldItem == newItem
    }
}
