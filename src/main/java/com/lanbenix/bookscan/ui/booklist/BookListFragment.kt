/*
 * Lists the books of one list from BookListViewModel and lets the user open one, add books, or
 * select several to copy or delete. BookAdapter reports taps and long presses: a long press starts
 * the contextual action mode and toggles the book, and later taps toggle while the mode is open
 * but navigate otherwise. The view model's selectedBookIds flow is the single source of the
 * selection; its collector pushes it into the adapter, retitles the mode and finishes the mode
 * when the set empties. Finishing the mode, however it happens, clears the selection in turn, and
 * actionMode being non-null is what marks selection as active.
 */
package com.lanbenix.bookscan.ui.booklist

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.databinding.FragmentBookListBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The books of one list, newest first. The toolbar title is the list's name, from the
 * destination's "{listName}" label.
 */
class BookListFragment : Fragment() {

    private var _binding: FragmentBookListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, where _binding is set to null.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so the list id and the selection outlive a recreated view.
     */
    private val viewModel: BookListViewModel by viewModels()
    /**
     * Created in onViewCreated, before the collectors that call submitList and set selectedIds
     * start.
     */
    private lateinit var adapter: BookAdapter

    /**
     * Non-null exactly while the contextual bar is shown; it is set from startSupportActionMode
     * and reset in onDestroyActionMode.
     */
    private var actionMode: ActionMode? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBookListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = BookAdapter(
            onItemClick = { book ->
                if (actionMode != null) {
                    // While the mode is open a tap changes the selection instead of opening the
                    // book.
                    viewModel.toggleBookSelection(book.id)
                } else {
                    findNavController().navigate(
                        BookListFragmentDirections.actionBookListFragmentToBookInfoFragment(book.id)
                    )
                }
            },
            onItemLongClick = { book ->
                if (actionMode == null) {
                    // Only the first long press starts the mode; later long presses only toggle
                    // their book.
                    actionMode = (requireActivity() as AppCompatActivity)
                        .startSupportActionMode(actionModeCallback)
                }
                viewModel.toggleBookSelection(book.id)
            }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The label is needed because inside apply, adapter means the RecyclerView's own
            // property.
            adapter = this@BookListFragment.adapter
        }

        binding.fab.setOnClickListener {
            // The list id is passed on so the add screen stores its books in this list.
            findNavController().navigate(
                BookListFragmentDirections.actionBookListFragmentToAddBooksFragment(viewModel.listId)
            )
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The empty text and the list swap visibility, so exactly one of them shows.
            viewModel.books.collectLatest { books ->
                binding.tvEmpty.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
                binding.recyclerView.visibility = if (books.isEmpty()) View.GONE else View.VISIBLE
                // submitList diffs against the previous list, matching rows by id and comparing
                // their contents by equality.
                adapter.submitList(books)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Setting selectedIds rebinds every row, so the checked cards follow the set.
            viewModel.selectedBookIds.collectLatest { ids ->
                adapter.selectedIds = ids
                // An empty selection ends the action mode.
                if (ids.isEmpty()) {
                    actionMode?.finish()
                } else {
                    // One book takes the singular string; more pass the count, e.g. 3 selected
                    // books format the plural string with 3.
                    actionMode?.title = if (ids.size == 1) {
                        getString(R.string.items_selected_single)
                    } else {
                        getString(R.string.items_selected_multiple, ids.size)
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Selection actions
    // -------------------------------------------------------------------------

    /** One "title — author" line per selected book. */
    private fun copySelectedToClipboard() {
        // With no books behind the current ids, nothing is copied and the mode stays open.
        val books = viewModel.getSelectedBooks()
        if (books.isEmpty()) return
        val text = books.joinToString("\n") { "${it.title} — ${it.author}" }
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The app's name is the clip's label and the joined lines are its text.
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        val message = if (books.size == 1) {
            getString(R.string.items_copied_single)
        } else {
            getString(R.string.items_copied_multiple, books.size)
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        // Finishing the mode also clears the selection through onDestroyActionMode.
        actionMode?.finish()
    }

    private fun confirmDeleteSelected() {
        // The count is read when the dialog opens, for its message only.
        val count = viewModel.selectedBookIds.value.size
        val message = if (count == 1) {
            getString(R.string.delete_books_confirm_single)
        } else {
            getString(R.string.delete_books_confirm_multiple, count)
        }
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteSelectedBooks()
                // Cancel leaves the mode and the selection as they are; only a confirmed delete
                // ends the mode.
                actionMode?.finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.cab_selection, menu)
            // Export works on whole lists, from the main screen.
            menu.findItem(R.id.action_export_csv)?.isVisible = false
            return true
        }

        // Returning false tells the mode the menu did not change, since it stays as
        // onCreateActionMode built it.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Returning true marks the click as handled; other items are left unhandled.
            return when (item.itemId) {
                R.id.action_copy -> {
                    copySelectedToClipboard()
                    true
                }
                R.id.action_delete -> {
                    confirmDeleteSelected()
                    true
                }
                else -> false
            }
        }

        // Runs however the mode ends, so the selection is always cleared with it.
        override fun onDestroyActionMode(mode: ActionMode) {
            // Reset first, so taps after the mode ends navigate again.
            actionMode = null
            viewModel.clearSelection()
        }
    }

    override fun onDestroyView() {
        // Ending the mode here also clears the selection, before the views it acts on are gone.
        actionMode?.finish()
        super.onDestroyView()
        _binding = null
    }
}
