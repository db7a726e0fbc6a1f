/*
 * Holds one row of the list-with-count query, with columns matched by name.
 */
package com.lanbenix.bookscan.data.db

data class ListWithCount(
    val id: Long,
    val name: String,
    val createdAt: Long,
    val bookCount: Int,
)
