/*
 * Builds the navigation actions that leave the book list. Each companion factory returns a
 * NavDirections that pairs an action id with a Bundle holding one Long argument. The private
 * constructor and private classes leave those factories as the only way to get them.
 */
package com.lanbenix.bookscan.ui.booklist

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lanbenix.bookscan.R

class BookListFragmentDirections private constructor() {
  private data class ActionBookListFragmentToAddBooksFragment(
    public val listId: Long,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_bookListFragment_to_addBooksFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // The key is the one AddBooksViewModel reads through its SavedStateHandle.
        result.putLong("listId", this.listId)
        return result
      }
  }

  private data class ActionBookListFragmentToBookInfoFragment(
    public val bookId: Long,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_bookListFragment_to_bookInfoFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // "bookId" is the key BookInfoFragment reads with getLong.
        result.putLong("bookId", this.bookId)
        return result
      }
  }

  public companion object {
    public fun actionBookListFragmentToAddBooksFragment(listId: Long): NavDirections =
        ActionBookListFragmentToAddBooksFragment(listId)

    public fun actionBookListFragmentToBookInfoFragment(bookId: Long): NavDirections =
        ActionBookListFragmentToBookInfoFragment(bookId)
  }
}
