/*
 * Drives the screen of one book list inside MainActivity: opening a seeded list shows its books
 * newest first or an empty text, the floating button leads to add-books with the list's id, and
 * tapping a book opens its details with map and Wikipedia links. Selection mode, started by a long
 * press, copies the chosen books to the clipboard and deletes them after a confirming dialog. Rows
 * are found and tapped through shared helpers that work on the visible views.
 */
package com.lanbenix.bookscan.ui.booklist

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.lanbenix.bookscan.MainActivity
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.clickAction
import com.lanbenix.bookscan.clickDialogButton
import com.lanbenix.bookscan.clickRow
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.findAll
import com.lanbenix.bookscan.navController
import com.lanbenix.bookscan.rowTexts
import com.lanbenix.bookscan.repository
import com.lanbenix.bookscan.seedList
import com.lanbenix.bookscan.startMain
import com.lanbenix.bookscan.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookListFragmentTest {
    @Before
    @After
    fun freshProcess() = com.lanbenix.bookscan.freshProcess()

    /**
     * The books carry listId 0; seedList puts them under the list it creates and returns that
     * list's id.
     */
    private val emma = BookEntity(listId = 0, title = "Emma", author = "Jane Austen", isbn = "9780141439587",
        source = "gutenberg", year = 1815, addedAt = 1_000, latitude = 51.50735, longitude = -0.12776)
    /**
     * Dune has an empty author and a later addedAt, so it sorts first and copies with nothing
     * after the dash.
     */
    private val dune = BookEntity(listId = 0, title = "Dune", author = "", addedAt = 2_000)

    private fun MainActivity.rowTitles(): List<String> = rowTexts(R.id.tv_title)

    @Test
    fun openListShowsItsBooksNewestFirstOrItsEmptyText() {
        seedList("Shelf", emma, dune)
        seedList("Empty")
        val activity = startMain()

        activity.clickRow("Shelf")
        waitUntil { activity.rowTitles().size == 2 }
        // Newest first: Dune at 2,000 before Emma at 1,000.
        assertEquals(listOf("Dune", "Emma"), activity.rowTitles())
        assertEquals("Shelf", activity.supportActionBar!!.title)

        activity.navController().navigateUp()
        activity.clickRow("Empty")
        // Matching on the text as well as the id picks this screen's empty view and not another
        // view carrying the same id.
        val empty = activity.window.decorView.findAll<TextView>().first { it.id == R.id.tv_empty && it.text.toString() == activity.getString(R.string.no_books_yet) }
        waitUntil { empty.visibility == View.VISIBLE }
    }

    @Test
    fun fabOpensAddBooksAndATapOpensBookInfoWithItsLinks() {
        val listId = seedList("Shelf", emma)
        val activity = startMain()
        activity.clickRow("Shelf")

        // Only the shown fab counts, since another view with this id may sit hidden in the
        // hierarchy.
        activity.window.decorView.findAll<View>().first { it.id == R.id.fab && it.isShown }.performClick()
        assertEquals(R.id.addBooksFragment, activity.navController().currentDestination!!.id)
        assertEquals(listId, activity.navController().currentBackStackEntry!!.arguments!!.getLong("listId"))

        activity.navController().navigateUp()
        activity.clickRow("Emma")
        assertEquals(R.id.bookInfoFragment, activity.navController().currentDestination!!.id)
        val coords = activity.findViewById<TextView>(R.id.tv_coords)
        // The details fill in after the view appears, so the wait is on the coordinates text.
        waitUntil { coords.text.isNotEmpty() }
        assertEquals("Jane Austen", activity.findViewById<TextView>(R.id.tv_author).text.toString())
        assertEquals("1815", activity.findViewById<TextView>(R.id.tv_year).text.toString())
        assertEquals("51.50735, -0.12776", coords.text.toString())

        activity.findViewById<View>(R.id.btn_open_maps).performClick()
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertEquals("geo", maps.data!!.scheme)
        // The geo URI starts with the stored latitude and longitude joined by a comma.
        assertTrue(maps.data.toString().startsWith("geo:51.50735,-0.12776"))

        activity.findViewById<View>(R.id.btn_wikipedia).performClick()
        val link = shadowOf(activity).nextStartedActivity.data!!
        assertEquals("en.wikipedia.org", link.host)
        // The Wikipedia link searches by the book's ISBN.
        assertEquals("9780141439587", link.getQueryParameter("search"))
    }

    @Test
    fun selectedBooksAreCopiedToTheClipboardAndDeletedAfterConfirming() {
        val listId = seedList("Shelf", emma, dune)
        val activity = startMain()
        activity.clickRow("Shelf")

        // The long press starts selection with Emma and the tap adds Dune.
        activity.clickRow("Emma", long = true)
        activity.clickRow("Dune")
        activity.clickAction(R.id.action_copy)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // One line per book as title, dash, author, in display order: Dune comes first though Emma
        // was picked first, and its empty author leaves a trailing space after the dash.
        assertEquals("Dune — \nEmma — Jane Austen", clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.clickRow("Emma", long = true)
        activity.clickRow("Dune")
        activity.clickAction(R.id.action_delete)
        // The books go only after the positive button of the confirming dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.rowTitles().isEmpty() }
        assertEquals(emptyList<BookEntity>(), runBlocking { repository().getBooksForListOnce(listId) })
    }
}
