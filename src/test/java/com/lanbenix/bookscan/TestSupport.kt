package com.lanbenix.bookscan

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import com.lanbenix.bookscan.data.db.AppDatabase
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper until [condition] holds; Room and downloads finish on their own threads. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advancing the clock lets the choreographer lay out what changed.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
}

/**
 * AppDatabase keeps its instance in a static field, which outlives each test's application. It is
 * dropped, not closed: closing stalls the next instance's suspend queries.
 */
fun resetDatabase() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Every view of this tree, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

inline fun <reified T : View> View.findAll(): List<T> = allViews().filterIsInstance<T>()
