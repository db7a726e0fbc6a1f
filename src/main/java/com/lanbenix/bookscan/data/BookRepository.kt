/*
 * Gives callers one class for list and book data by passing calls through to the two DAOs. The
 * Flow-returning members keep emitting as the DAO queries' results change, while the suspend and
 * "Once" methods return a single result. copyList is the only method that combines DAO calls, and
 * it does so inside one database transaction.
 */
package com.lanbenix.bookscan.data

import androidx.room.withTransaction
import com.lanbenix.bookscan.data.db.AppDatabase
import com.lanbenix.bookscan.data.db.BookDao
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.data.db.BookListDao
import com.lanbenix.bookscan.data.db.BookListEntity
import com.lanbenix.bookscan.data.db.ListWithCount
import kotlinx.coroutines.flow.Flow

class BookRepository(
    private val database: AppDatabase,
    private val bookListDao: BookListDao,
    private val bookDao: BookDao
) {

    // ── Book Lists ──────────────────────────────────────────────────────────────

    val allLists: Flow<List<BookListEntity>>
        get() = bookListDao.getAllLists()

    /**
     * Each read of this property calls the DAO again, so two reads give two separate Flow objects.
     */
    val allListsWithCounts: Flow<List<ListWithCount>>
        get() = bookListDao.getAllListsWithCounts()

    suspend fun insertList(name: String): Long {
        return bookListDao.insert(BookListEntity(name = name))
    }

    suspend fun deleteList(list: BookListEntity) {
        bookListDao.delete(list)
    }

    suspend fun getListById(id: Long): BookListEntity? = bookListDao.getById(id)

    suspend fun getListByName(name: String): BookListEntity? = bookListDao.getByName(name)

    suspend fun getAllListsOnce(): List<BookListEntity> = bookListDao.getAllListsOnce()

    // ── Books ───────────────────────────────────────────────────────────────────

    fun getBooksForList(listId: Long): Flow<List<BookEntity>> = bookDao.getBooksForList(listId)

    fun getBookCountForList(listId: Long): Flow<Int> = bookDao.getCountForList(listId)

    suspend fun insertBook(book: BookEntity): Long = bookDao.insert(book)

    suspend fun deleteBook(book: BookEntity) {
        bookDao.delete(book)
    }

    suspend fun getBookById(id: Long): BookEntity? = bookDao.getById(id)

    suspend fun bookExistsInList(listId: Long, title: String, author: String): Boolean =
        bookDao.existsInList(listId, title, author)

    suspend fun getBooksForListOnce(listId: Long): List<BookEntity> =
        bookDao.getBooksForListOnce(listId)

    // Creates the new list and copies the source list's books into it in one transaction
    suspend fun copyList(sourceListId: Long, newName: String): Long =
        database.withTransaction {
            // Because the insert is inside the transaction, a failed copy rolls it back too,
            // leaving no empty new list behind.
            val newId = bookListDao.insert(BookListEntity(name = newName))
            // Runs after the insert because it needs the new list's generated id as the copy
            // target.
            bookDao.copyBooksToList(sourceListId, newId)
            // The block's last value becomes the transaction's result, so the caller gets the new
            // list's id.
            newId
        }
}
