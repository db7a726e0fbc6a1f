/*
 * Returns the ViewModelStore of the lazily resolved owner, so the owner is only resolved when this
 * is first called.
 */
package com.lanbenix.bookscan.ui.addbooks

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class StoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
