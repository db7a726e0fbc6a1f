/*
 * Drives the main screen of book lists inside MainActivity. Selection actions copy one list with
 * its books, delete lists with theirs, and export the selected lists as CSV shared through the
 * FileProvider, while the menu exports every list to Downloads through a
 * MediaStoreDownloadsProvider registered in setUp, or imports a picked CSV file. Import results
 * are read from the toast and the repository: lists are created or merged, duplicate rows skipped,
 * foreign headers and empty files refused, and an exported file imports back with the same fields.
 */
package com.lanbenix.bookscan.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lanbenix.bookscan.MainActivity
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.clickAction
import com.lanbenix.bookscan.clickDialogButton
import com.lanbenix.bookscan.clickRow
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.findAll
import com.lanbenix.bookscan.freshProcess
import com.lanbenix.bookscan.host.MediaStoreDownloadsProvider
import com.lanbenix.bookscan.latestDialog
import com.lanbenix.bookscan.repository
import com.lanbenix.bookscan.rowTexts
import com.lanbenix.bookscan.seedList
import com.lanbenix.bookscan.startMain
import com.lanbenix.bookscan.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    private lateinit var downloads: MediaStoreDownloadsProvider

    @Before
    fun setUp() {
        freshProcess()
        // Registers the provider under its authority so the app's writes to the Downloads
        // collection reach it; the instance is kept to query pending state.
        downloads = Robolectric.setupContentProvider(MediaStoreDownloadsProvider::class.java, MediaStoreDownloadsProvider.AUTHORITY)
    }

    @After
    fun tearDown() = freshProcess()

    private val emma = BookEntity(listId = 0, title = "Emma", author = "Jane Austen", isbn = "978-0141439587",
        source = "gutenberg", year = 1815, addedAt = 1_000)
    /**
     * The comma and quotes in this title need CSV quoting on export and unquoting on import.
     */
    private val tricky = BookEntity(listId = 0, title = "Eats, Shoots \"and\" Leaves", author = "Lynne Truss", addedAt = 2_000)

    private fun books(listName: String): List<BookEntity> = runBlocking {
        val repo = repository()
        // A name with no list gives an empty list instead of failing.
        repo.getListByName(listName)?.let { repo.getBooksForListOnce(it.id) } ?: emptyList()
    }

    private fun MainActivity.listNames() = rowTexts(R.id.tv_list_name)

    /** Confirms the file-name dialog of an export, keeping the proposed name; returns it. */
    private fun confirmExportName(): String {
        // The dialog is the export one once its positive button reads Export; the cast is nullable
        // since no dialog may exist yet.
        waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == "Export" }
        // The only EditText holds the proposed file name, returned so the test can find the
        // written file.
        val name = latestDialog().window!!.decorView.findAll<EditText>().single().text.toString()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        return name
    }

    private fun MainActivity.importFile(csv: String) {
        val file = File(cacheDir, "import.csv").apply { writeText(csv) }
        shadowOf(this).clickMenuItem(R.id.action_import_csv)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Returns the file as the GET_CONTENT result, as a picker would.
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun copyOfTheOneSelectedListHasItsBooks() {
        seedList("Classics", emma)
        seedList("Other")
        val activity = startMain()

        activity.clickRow("Classics", long = true)
        activity.clickRow("Other")
        // With two lists selected the copy action is hidden; this waits for that before the second
        // tap deselects Other and leaves Classics alone.
        waitUntil { activity.window.decorView.findAll<androidx.appcompat.view.menu.ActionMenuItemView>().none { it.itemData.itemId == R.id.action_copy && it.isShown } }
        activity.clickRow("Other")

        activity.clickAction(R.id.action_copy)
        val field = latestDialog().window!!.decorView.findAll<EditText>().single()
        // The proposed name is Copy of followed by the source list's name.
        assertEquals("Copy of Classics", field.text.toString())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { "Copy of Classics" in activity.listNames() }
        // The copy carries the source list's books.
        assertEquals(listOf("Emma"), books("Copy of Classics").map { it.title })
    }

    @Test
    fun deleteRemovesTheSelectedListsAndTheirBooks() {
        val classics = seedList("Classics", emma)
        seedList("Other", tricky)
        seedList("Kept")
        val activity = startMain()

        activity.clickRow("Classics", long = true)
        activity.clickRow("Other")
        activity.clickAction(R.id.action_delete)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitUntil { activity.listNames() == listOf("Kept") }
        // Classics's books go with it, checked by its id.
        assertEquals(emptyList<BookEntity>(), runBlocking { repository().getBooksForListOnce(classics) })
    }

    @Test
    fun exportSelectedSharesTheCsvThroughTheFileProvider() {
        seedList("Classics", emma)
        val activity = startMain()

        activity.clickRow("Classics", long = true)
        activity.clickAction(R.id.action_export_csv)
        val name = confirmExportName()

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, whose stream is a FileProvider URI ending in the
        // confirmed name.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.lanbenix.bookscan.fileprovider", stream.authority)
        assertTrue(stream.path!!.endsWith(name))
        val csv = activity.contentResolver.openInputStream(stream)!!.use { it.reader().readText() }
        // A header, then one row per book with its list name, columns in this order.
        assertEquals("List,Title,Author,ISBN,Year Published,Source\nClassics,Emma,Jane Austen,978-0141439587,1815,gutenberg\n", csv)
    }

    @Test
    fun exportAllSavesToDownloadsThroughMediaStore() {
        seedList("Classics", emma)
        seedList("Empty")
        val activity = startMain()
        shadowOf(activity).clickMenuItem(R.id.action_export_all)
        val name = confirmExportName()

        assertEquals("Saved to Downloads/$name", ShadowToast.getTextOfLatestToast())
        val saved = File(MediaStoreDownloadsProvider.folder(activity), name).readText()
        assertTrue(saved.contains("Classics,Emma,Jane Austen,978-0141439587,1815,gutenberg\n"))
        // A list without books still exports as a row with its name and five empty fields.
        assertTrue(saved.contains("Empty,,,,,\n"))
        // The entry is no longer pending once the write has finished, so it is visible in
        // Downloads.
        assertFalse(downloads.isPending(name)!!)
    }

    @Test
    fun importCreatesAndMergesListsAndSkipsDuplicates() {
        seedList("Classics", emma)
        val activity = startMain()

        // Persuasion joins Classics; emma by JANE AUSTEN matches the stored Emma despite case and
        // is skipped; the Grammar row appears twice and only the first is kept. That gives 1 list
        // created (Grammar), 1 merged (Classics) and 2 books added.
        activity.importFile(
            """
            List,Title,Author,ISBN,Year Published,Source
            Classics,Persuasion,Jane Austen,,1817,gutenberg
            Classics,emma,JANE AUSTEN,,,
            Grammar,"Eats, Shoots ""and"" Leaves",Lynne Truss,978-1861976123,2003,
            Grammar,"Eats, Shoots ""and"" Leaves",Lynne Truss,978-1861976123,2003,
            """.trimIndent()
        )
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("1 list(s) created. 1 list(s) merged. 2 book(s) added.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("Emma", "Persuasion"), books("Classics").map { it.title }.toSet())
        val grammar = books("Grammar").single()
        // The doubled quotes become single ones and the quoted comma stays in the title.
        assertEquals(listOf("Eats, Shoots \"and\" Leaves", "Lynne Truss", "978-1861976123", "2003"),
            listOf(grammar.title, grammar.author, grammar.isbn, grammar.year.toString()))
    }

    @Test
    fun importRejectsAForeignHeaderAndAFileWithoutRows() {
        seedList("Classics", emma)
        val activity = startMain()

        activity.importFile("Name,Title\nClassics,Dune\n")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // A header other than the export's is refused and leaves Classics unchanged.
        assertEquals(activity.getString(R.string.import_invalid_format), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Emma"), books("Classics").map { it.title })

        activity.importFile("List,Title,Author,ISBN,Year Published,Source\n")
        // A valid header with no rows gives the failure message instead.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.import_failed) }
    }

    @Test
    fun exportedCsvImportsBackIntoAnEmptyDatabaseWithTheSameFields() {
        seedList("Grammar", tricky)
        val first = startMain()
        shadowOf(first).clickMenuItem(R.id.action_export_all)
        // The export is read back from the Downloads folder under the name confirmed in the
        // dialog.
        val csv = File(MediaStoreDownloadsProvider.folder(first), confirmExportName()).readText()

        // The lists go, with their books through the cascade, so the import starts from nothing.
        runBlocking { repository().getAllListsOnce().forEach { repository().deleteList(it) } }
        first.importFile(csv)
        // The Saved to Downloads toast is still the latest, so the wait is for the import's own
        // message.
        waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("book(s) added.") == true }
        // With nothing merged, the merged count is left out of the message.
        assertEquals("1 list(s) created. 1 book(s) added.", ShadowToast.getTextOfLatestToast())
        val book = books("Grammar").single()
        // Fields tricky never set come back as empty text and year 0.
        assertEquals(listOf(tricky.title, tricky.author, "", 0, ""),
            listOf(book.title, book.author, book.isbn, book.year, book.source))
    }
}
