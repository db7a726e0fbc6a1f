/*
 * Holds the state for one book list screen. It reads the list id and name from saved navigation
 * state and streams that list's books from the repository as a StateFlow. It also keeps a separate
 * set of selected book ids for selection mode. Each selection change replaces the whole set. Bulk
 * deletion matches the selection against the current book snapshot before it clears the selection.
 */
package com.lanbenix.bookscan.ui.booklist

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.AppDatabase
import com.lanbenix.bookscan.data.db.BookEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BookListViewModel(application: Application, savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {
    private val db: AppDatabase = (application as BookScanApp).database
    private val repository = BookRepository(db, db.bookListDao(), db.bookDao())

    /**
     * A missing id falls back to 0, and the repository is still queried with that id.
     */
    val listId: Long = savedStateHandle.get<Long>("listId") ?: 0L
    val listName: String = savedStateHandle.get<String>("listName") ?: ""

    /**
     * The upstream query stays active for 5 seconds after the last collector leaves, so a brief
     * configuration change reuses it. Until the first emission, readers see an empty list.
     */
    val books: StateFlow<List<BookEntity>> = repository.getBooksForList(listId).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // Selection mode state
    private val _selectedBookIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedBookIds: StateFlow<Set<Long>> = _selectedBookIds.asStateFlow()

    fun toggleBookSelection(bookId: Long) {
        // This builds a new set instead of mutating the current one, because a StateFlow skips an
        // assignment that is equal to its current value.
        val currentSelection = _selectedBookIds.value.toMutableSet()
        if (currentSelection.contains(bookId)) {
            currentSelection.remove(bookId)
        } else {
            currentSelection.add(bookId)
        }
        _selectedBookIds.value = currentSelection
    }

    fun clearSelection() {
        _selectedBookIds.value = emptySet()
    }

    fun getSelectedBooks(): List<BookEntity> {
        // Selected ids with no matching book in the current snapshot are dropped.
        return books.value.filter { _selectedBookIds.value.contains(it.id) }
    }

    fun deleteBook(book: BookEntity) {
        viewModelScope.launch {
            repository.deleteBook(book)
        }
    }

    fun deleteSelectedBooks() {
        viewModelScope.launch {
            val selected = getSelectedBooks()
            selected.forEach { repository.deleteBook(it) }
            // The selection is cleared only after every delete call returns. If one delete throws,
            // the remaining books are skipped and the selection is left unchanged.
            clearSelection()
        }
    }
}
