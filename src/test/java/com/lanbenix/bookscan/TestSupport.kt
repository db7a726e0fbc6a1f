package com.lanbenix.bookscan

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.AppDatabase
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.host.StandInPack
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
 * What a new process would start without: the database instance and the ViewModel factory, which
 * holds the first test's application, live in static fields that outlive each test's application.
 */
fun freshProcess() {
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Every view of this tree, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

inline fun <reified T : View> View.findAll(): List<T> = allViews().filterIsInstance<T>()

fun startMain(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

fun repository(): BookRepository {
    val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
    return BookRepository(db, db.bookListDao(), db.bookDao())
}

/** Stores a list with [books] (their listId is replaced) and returns the list's id. */
fun seedList(name: String, vararg books: BookEntity): Long = runBlocking {
    val repo = repository()
    val listId = repo.insertList(name)
    books.forEach { repo.insertBook(it.copy(listId = listId)) }
    listId
}

fun MainActivity.navController(): NavController = findNavController(R.id.nav_host_fragment)

/** The rows of the lists shown now; during a screen change there may be none. */
fun MainActivity.shownRows(): List<View> = window.decorView.findAll<RecyclerView>().filter { it.isShown }
    .flatMap { r -> (0 until r.childCount).map { r.getChildAt(it) } }

fun MainActivity.rowTexts(id: Int): List<String> =
    shownRows().flatMap { it.findAll<TextView>() }.filter { it.id == id }.map { it.text.toString() }

/** Taps the shown row that has a text [text]. */
fun MainActivity.clickRow(text: String, long: Boolean = false) {
    val hasText = { row: View -> row.findAll<TextView>().any { it.text.toString() == text } }
    try {
        waitUntil { shownRows().any(hasText) }
    } catch (e: IllegalStateException) {
        throw AssertionError("no row '$text' among ${shownRows().map { r -> r.findAll<TextView>().map { it.text } }}", e)
    }
    val row = shownRows().first(hasText)
    if (long) row.performLongClick() else row.performClick()
    ShadowLooper.idleMainLooper()
}

/** Clicks the action-mode or toolbar action [id] once the bar has laid it out. */
fun MainActivity.clickAction(id: Int) {
    waitUntil { window.decorView.findAll<ActionMenuItemView>().any { it.itemData.itemId == id && it.isShown } }
    window.decorView.findAll<ActionMenuItemView>().first { it.itemData.itemId == id && it.isShown }.performClick()
    ShadowLooper.idleMainLooper()
}

fun clickDialogButton(which: Int) {
    (latestDialog() as AlertDialog).getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}

/** Installs the stand-in English pack the way a sideloaded zip is installed. */
fun installPack() {
    val context = RuntimeEnvironment.getApplication()
    File(context.getExternalFilesDir("cache"), "books-en.zip").writeBytes(StandInPack.zip())
    val manager = (context as BookScanApp).langPackManager
    manager.startDownload("en")
    waitUntil { manager.isPackInstalled("en") && manager.downloadingLang.value == null }
}
