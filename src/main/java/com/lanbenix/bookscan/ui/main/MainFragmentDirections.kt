/*
 * Builds NavDirections for one navigation action. The companion factory wraps a list ID and name
 * in a private direction object, which packs them into a fresh Bundle under fixed string keys on
 * each read.
 */
package com.lanbenix.bookscan.ui.main

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lanbenix.bookscan.R

class MainFragmentDirections private constructor() {
  private data class ActionMainFragmentToBookListFragment(
    public val listId: Long,
    public val listName: String,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_mainFragment_to_bookListFragment

    /**
     * A new Bundle is built on every access, so changes to a returned Bundle do not reach the
     * stored values.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("listId", this.listId)
        result.putString("listName", this.listName)
        return result
      }
  }

  public companion object {
    public fun actionMainFragmentToBookListFragment(listId: Long, listName: String): NavDirections =
        ActionMainFragmentToBookListFragment(listId, listName)
  }
}
