/*
 * Room row for a named book list, where createdAt in epoch milliseconds orders the queries.
 */
package com.lanbenix.bookscan.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "book_lists")
data class BookListEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long = System.currentTimeMillis(),
)
