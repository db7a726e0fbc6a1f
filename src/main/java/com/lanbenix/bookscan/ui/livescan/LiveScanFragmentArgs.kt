/*
 * Carries the list id and language for the live scan screen and converts them to and from a Bundle
 * or SavedStateHandle under the keys "listId" and "lang". Both readers throw
 * IllegalArgumentException when a key is missing or lang is null, so callers must supply both
 * values.
 */
package com.lanbenix.bookscan.ui.livescan

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class LiveScanFragmentArgs(
  val listId: Long,
  val lang: String,
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putLong("listId", this.listId)
    result.putString("lang", this.lang)
    return result
  }

  /**
   * Writes the same two keys that fromSavedStateHandle reads, so passing the result back through
   * it rebuilds equal arguments.
   */
  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("listId", this.listId)
    result.set("lang", this.lang)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): LiveScanFragmentArgs {
      bundle.classLoader = LiveScanFragmentArgs::class.java.classLoader
      val __listId : Long
      if (bundle.containsKey("listId")) {
        // getLong returns 0 for an absent key, so the containsKey check above is what makes listId
        // required.
        __listId = bundle.getLong("listId")
      } else {
        throw IllegalArgumentException("Required argument \"listId\" is missing and does not have an android:defaultValue")
      }
      val __lang : String?
      if (bundle.containsKey("lang")) {
        __lang = bundle.getString("lang")
        if (__lang == null) {
          throw IllegalArgumentException("Argument \"lang\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"lang\" is missing and does not have an android:defaultValue")
      }
      return LiveScanFragmentArgs(__listId, __lang)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): LiveScanFragmentArgs {
      val __listId : Long?
      if (savedStateHandle.contains("listId")) {
        // The handle stores values untyped, so a key that is present but holds null is rejected
        // here instead of being unboxed into the Long field.
        __listId = savedStateHandle["listId"]
        if (__listId == null) {
          throw IllegalArgumentException("Argument \"listId\" of type long does not support null values")
        }
      } else {
        throw IllegalArgumentException("Required argument \"listId\" is missing and does not have an android:defaultValue")
      }
      val __lang : String?
      if (savedStateHandle.contains("lang")) {
        __lang = savedStateHandle["lang"]
        if (__lang == null) {
          throw IllegalArgumentException("Argument \"lang\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"lang\" is missing and does not have an android:defaultValue")
      }
      return LiveScanFragmentArgs(__listId, __lang)
    }
  }
}
