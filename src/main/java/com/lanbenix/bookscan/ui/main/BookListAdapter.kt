package com.lanbenix.bookscan.ui.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.bookscan.data.db.BookListEntity
import com.lanbenix.bookscan.databinding.ItemBookListBinding

/**
 * RecyclerView adapter for book lists.
 *
 * Each row shows the list name and its book count. Callers wrap BookListEntity in
 * ListItem(entity, count) before submitting.
 */
class BookListAdapter(
    private val onItemClick: (BookListEntity) -> Unit,
    private val onItemLongClick: (BookListEntity) -> Unit
) : ListAdapter<BookListAdapter.ListItem, BookListAdapter.ViewHolder>(DiffCallback()) {

    /** Wrapper that pairs a list entity with its current book count for display. */
    data class ListItem(val entity: BookListEntity, val bookCount: Int)

    /**
     * Selection lives outside ListItem, so DiffUtil never sees it change; every row is rebound
     * instead to refresh its checked state.
     */
    var selectedIds: Set<Long> = emptySet()
        set(value) { field = value; notifyItemRangeChanged(0, itemCount) }

    inner class ViewHolder(private val binding: ItemBookListBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ListItem) {
            binding.tvListName.text = item.entity.name
            binding.tvBookCount.text = when (item.bookCount) {
                0 -> "No books"
                1 -> "1 book"
                else -> "${item.bookCount} books"
            }
            // This only shows because onCreateViewHolder makes the root checkable.
            binding.root.isChecked = item.entity.id in selectedIds
            // Listeners are replaced on every bind, so a recycled holder always reports the item
            // it currently shows.
            binding.root.setOnClickListener { onItemClick(item.entity) }
            binding.root.setOnLongClickListener {
                onItemLongClick(item.entity)
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemBookListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Set once per holder here rather than in bind, since it never varies by item.
        binding.root.isCheckable = true
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Compares list items.
     * [areItemsTheSame] checks identity (ID); [areContentsTheSame] compares the whole item,
     * including bookCount, so that a count change triggers a row rebind.
     */
    class DiffCallback : DiffUtil.ItemCallback<ListItem>() {
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
            oldItem.entity.id == newItem.entity.id

        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean =
            oldItem == newItem
    }
}
