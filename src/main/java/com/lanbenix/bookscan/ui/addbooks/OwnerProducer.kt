/*
 * Turns an untyped producer into a ViewModelStoreOwner producer, and the cast throws
 * ClassCastException when the result is not an owner.
 */
package com.lanbenix.bookscan.ui.addbooks

import androidx.lifecycle.ViewModelStoreOwner

internal class OwnerProducer(private val ownerProducer: () -> Any) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer() as ViewModelStoreOwner
}
