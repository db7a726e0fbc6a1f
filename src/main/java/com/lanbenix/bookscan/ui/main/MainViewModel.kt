/*
 * Holds the main screen's state for book lists and sends list, selection and CSV import actions to
 * a BookRepository built from the app database. Repository flows become StateFlows in
 * viewModelScope, and the selection is an in-memory set of list ids that the delete, copy and
 * export helpers read. Write actions launch coroutines and return nothing to the caller, while the
 * suspend export and import functions return their data.
 */
package com.lanbenix.bookscan.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.data.db.BookListEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val db = (application as BookScanApp).database
    private val repository = BookRepository(db, db.bookListDao(), db.bookDao())

    /**
     * Until the first emission this holds an empty list. Nothing collects it: the selection
     * actions read its value, so it is collected from the start.
     */
    val lists = repository.allLists
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Unlike lists, this stops collecting five seconds after its last subscriber leaves and shows
     * an empty list until the repository emits.
     */
    val listsWithCounts = repository.allListsWithCounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedListIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedListIds: StateFlow<Set<Long>> = _selectedListIds.asStateFlow()

    fun createList(name: String) {
        viewModelScope.launch {
            repository.insertList(name.trim())
        }
    }

    fun deleteList(list: BookListEntity) {
        viewModelScope.launch {
            repository.deleteList(list)
        }
    }

    /**
     * Builds a new set because changing the stored set in place would leave the StateFlow value
     * equal to itself, so nothing would emit. Toggling id 3 twice gives back the original set.
     */
    fun toggleListSelection(id: Long) {
        val current = _selectedListIds.value.toMutableSet()
        if (current.contains(id)) current.remove(id) else current.add(id)
        _selectedListIds.value = current
    }

    fun clearSelection() {
        _selectedListIds.value = emptySet()
    }

    val selectedListEntities: List<BookListEntity>
        get() = lists.value.filter { _selectedListIds.value.contains(it.id) }

    /**
     * Selected ids that are not yet in the cached lists are skipped. Deletes run one after
     * another, and the selection is cleared only after all of them finish.
     */
    fun deleteSelectedLists() {
        viewModelScope.launch {
            val selected = lists.value.filter { _selectedListIds.value.contains(it.id) }
            selected.forEach { repository.deleteList(it) }
            clearSelection()
        }
    }

    /**
     * Reads the lists fresh from the repository instead of the cached StateFlow, then loads the
     * books of each selected list one query at a time.
     */
    suspend fun getSelectedListsWithBooks(): List<Pair<BookListEntity, List<BookEntity>>> {
        val allLists = repository.getAllListsOnce()
        return allLists.filter { _selectedListIds.value.contains(it.id) }.map { list ->
            list to repository.getBooksForListOnce(list.id)
        }
    }

    suspend fun getAllListsWithBooks(): List<Pair<BookListEntity, List<BookEntity>>> {
        val allLists = repository.getAllListsOnce()
        return allLists.map { list ->
            list to repository.getBooksForListOnce(list.id)
        }
    }

    fun copySelectedList(newName: String) {
        // Copies whichever id the set gives first. With nothing selected it returns without
        // launching.
        val selectedId = _selectedListIds.value.firstOrNull() ?: return
        viewModelScope.launch {
            repository.copyList(selectedId, newName.trim())
            clearSelection()
        }
    }

    data class ImportResult(val listsCreated: Int, val listsMerged: Int, val booksAdded: Int)

    data class ImportRow(
        val listName: String,
        val title: String,
        val author: String,
        val isbn: String,
        val year: Int,
        val source: String
    )

    /**
     * Handles rows in order. listCache keys on the exact name, so each distinct name is looked up
     * or created once per call and counted only that first time. Rows for an existing "A" twice
     * and a new "B" give listsMerged 1 and listsCreated 1.
     */
    suspend fun importFromCsv(rows: List<ImportRow>): ImportResult {
        var listsCreated = 0
        var listsMerged = 0
        var booksAdded = 0
        val listCache = mutableMapOf<String, Long>()

        for (row in rows) {
            if (row.listName.isBlank()) continue

            // Reuse an existing list with the same name, otherwise create it
            val listId = listCache.getOrPut(row.listName) {
                val existing = repository.getListByName(row.listName)
                if (existing != null) {
                    listsMerged++
                    existing.id
                } else {
                    // The id returned by insertList is the block's last value, so it is cached as
                    // the list id.
                    listsCreated++
                    repository.insertList(row.listName)
                }
            }

            if (row.title.isNotBlank()) {
                // A book whose title and author already exist in the target list is skipped and
                // not counted. A row with a blank title can still create its list.
                val isDuplicate = repository.bookExistsInList(listId, row.title, row.author)
                if (!isDuplicate) {
                    repository.insertBook(
                        BookEntity(
                            listId = listId,
                            title = row.title,
                            author = row.author,
                            isbn = row.isbn,
                            source = row.source,
                            year = row.year
                        )
                    )
                    booksAdded++
                }
            }
        }
        return ImportResult(listsCreated, listsMerged, booksAdded)
    }

    fun getBookCountFlow(listId: Long) = repository.getBookCountForList(listId)
}
