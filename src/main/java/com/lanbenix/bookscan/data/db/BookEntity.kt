/*
 * One row of the books table, owned by a list through listId. Deleting a list cascades to its
 * books, and the listId index serves the per-list queries.
 */
package com.lanbenix.bookscan.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "books",
    foreignKeys = [ForeignKey(
        entity = BookListEntity::class,
        parentColumns = ["id"],
        childColumns = ["listId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("listId")],
)
/**
 * isbn, source and year default to the same empty values that the migrations add.
 */
data class BookEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val listId: Long,
    val title: String,
    val author: String,
    val isbn: String = "",
    val source: String = "",
    val year: Int = 0,
    val addedAt: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val wasLiveScanned: Boolean = false,
)
