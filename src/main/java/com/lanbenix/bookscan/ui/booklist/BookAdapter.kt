package com.lanbenix.bookscan.ui.booklist

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.databinding.ItemBookBinding

/**
 * RecyclerView adapter for the books of one list: title, author and the book icon, with the
 * selection shown as the checked state of each row's card.
 */
class BookAdapter(
    private val onItemClick: (BookEntity) -> Unit,
    private val onItemLongClick: (BookEntity) -> Unit
) : ListAdapter<BookEntity, BookAdapter.ViewHolder>(DiffCallback()) {

    /** Selection lives outside the items, so every row is rebound when it changes. */
    var selectedIds: Set<Long> = emptySet()
        set(value) { field = value; notifyItemRangeChanged(0, itemCount) }

    inner class ViewHolder(private val binding: ItemBookBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(book: BookEntity) {
            binding.tvTitle.text = book.title
            binding.tvAuthor.text = book.author.ifBlank { "Unknown author" }
            binding.root.isChecked = book.id in selectedIds
            binding.root.setOnClickListener { onItemClick(book) }
            binding.root.setOnLongClickListener {
                onItemLongClick(book)
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemBookBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        binding.root.isCheckable = true
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class DiffCallback : DiffUtil.ItemCallback<BookEntity>() {
        override fun areItemsTheSame(oldItem: BookEntity, newItem: BookEntity): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: BookEntity, newItem: BookEntity): Boolean =
            oldItem == newItem
    }
}
