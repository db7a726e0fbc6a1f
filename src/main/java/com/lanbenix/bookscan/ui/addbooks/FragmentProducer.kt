/*
 * Wraps a fragment as a producer that always returns that same instance.
 */
package com.lanbenix.bookscan.ui.addbooks

import androidx.fragment.app.Fragment

internal class FragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
