/*
 * Carries the one required Long argument, listId, and converts it to and from a Bundle or a
 * SavedStateHandle under the key "listId". Both factory methods reject input where that key is
 * absent, so a missing argument fails with IllegalArgumentException instead of taking a default.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AddBooksFragmentArgs(
    val listId: Long
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putLong("listId", this.listId)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("listId", this.listId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AddBooksFragmentArgs {
            bundle.setClassLoader(AddBooksFragmentArgs::class.java.classLoader)
            val __listId : Long
            // getLong returns 0 for an absent key, so this check on the key is what makes a
            // missing argument fail instead of becoming 0.
            if (bundle.containsKey("listId")) {
                __listId = bundle.getLong("listId")
            } else {
                throw IllegalArgumentException("Required argument \"listId\" is missing and does not have an android:defaultValue")
            }
            return AddBooksFragmentArgs(__listId)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AddBooksFragmentArgs {
            val __listId : Long?
            if (savedStateHandle.contains("listId")) {
                __listId = savedStateHandle["listId"]
                // The handle can store null under the key, but listId is a non-null Long, so null
                // is rejected as well.
                if (__listId == null) {
                    throw IllegalArgumentException("Argument \"listId\" of type long does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"listId\" is missing and does not have an android:defaultValue")
            }
            return AddBooksFragmentArgs(__listId)
        }
    }
}
