/*
 * Gives Room access to book lists, newest first. The Flow queries emit again on table changes,
 * while the Once and lookup methods read a single time.
 */
package com.lanbenix.bookscan.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BookListDao {

    @Query("SELECT * FROM book_lists ORDER BY createdAt DESC")
    fun getAllLists(): Flow<List<BookListEntity>>

    @Query("SELECT * FROM book_lists ORDER BY createdAt DESC")
    suspend fun getAllListsOnce(): List<BookListEntity>

    /**
     * The LEFT JOIN keeps lists that have no books, and COUNT(b.id) skips the null join rows, so
     * such a list gets bookCount 0 rather than 1.
     */
    @Query("""
        SELECT bl.id, bl.name, bl.createdAt, COUNT(b.id) AS bookCount
        FROM book_lists bl
        LEFT JOIN books b ON b.listId = bl.id
        GROUP BY bl.id
        ORDER BY bl.createdAt DESC
    """)
    fun getAllListsWithCounts(): Flow<List<ListWithCount>>

    @Query("SELECT * FROM book_lists WHERE id = :id")
    suspend fun getById(id: Long): BookListEntity?

    @Query("SELECT * FROM book_lists WHERE name = :name COLLATE NOCASE LIMIT 1")
    suspend fun getByName(name: String): BookListEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(list: BookListEntity): Long

    @Delete
    suspend fun delete(list: BookListEntity)
}
