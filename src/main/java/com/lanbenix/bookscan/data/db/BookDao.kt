/*
 * Reads and writes book rows, scoped by list id. The Flow queries emit again when the books table
 * changes, while the suspend queries read once. copyBooksToList builds on getBooksForListOnce and
 * insert to duplicate one list's books into another.
 */
package com.lanbenix.bookscan.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
abstract class BookDao {

    @Query("SELECT * FROM books WHERE listId = :listId ORDER BY addedAt DESC")
    abstract fun getBooksForList(listId: Long): Flow<List<BookEntity>>

    @Query("SELECT * FROM books WHERE id = :id")
    abstract suspend fun getById(id: Long): BookEntity?

    @Query("SELECT COUNT(*) FROM books WHERE listId = :listId")
    abstract fun getCountForList(listId: Long): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insert(book: BookEntity): Long

    @Delete
    abstract suspend fun delete(book: BookEntity)

    @Query("SELECT * FROM books WHERE listId = :listId")
    abstract suspend fun getBooksForListOnce(listId: Long): List<BookEntity>

    /**
     * Title and author match ignoring ASCII case, so a duplicate check treats "Dune" and "DUNE" as
     * the same book.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM books WHERE listId = :listId AND title = :title COLLATE NOCASE AND author = :author COLLATE NOCASE)")
    abstract suspend fun existsInList(listId: Long, title: String, author: String): Boolean

    // A zero id makes Room assign a fresh key to each copied book.
    open suspend fun copyBooksToList(sourceListId: Long, targetListId: Long) {
        val books = getBooksForListOnce(sourceListId)
        // Each copy keeps its original addedAt, so the target list orders the copies the same way
        // as the source.
        books.forEach { insert(it.copy(id = 0, listId = targetListId)) }
    }
}
