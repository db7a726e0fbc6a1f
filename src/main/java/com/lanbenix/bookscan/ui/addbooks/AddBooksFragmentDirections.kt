/*
 * Builds the navigation action from the add-books screen to the live-scan screen, pairing that
 * action id with a Bundle that holds listId and lang. Callers reach it only through the companion
 * factory, which returns the private data class as NavDirections.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lanbenix.bookscan.R

class AddBooksFragmentDirections private constructor() {
    private data class ActionAddBooksFragmentToLiveScanFragment(
        val listId: Long,
        val lang: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_addBooksFragment_to_liveScanFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putLong("listId", this.listId)
                result.putString("lang", this.lang)
                return result
            }
    }

    companion object {
        fun actionAddBooksFragmentToLiveScanFragment(listId: Long, lang: String): NavDirections =
                ActionAddBooksFragmentToLiveScanFragment(listId, lang)

    }
}
