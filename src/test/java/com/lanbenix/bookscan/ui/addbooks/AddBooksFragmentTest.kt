/*
 * Drives the add-books screen inside MainActivity against a local PackServer whose address reaches
 * the app through the bookscan.packs.url property. Tests cover downloading and installing a
 * language pack with progress, an HTTP failure for a language the server lacks and retries after
 * it, installing from a zip in the external cache folder, catalogue search and adding a result
 * once, and scanning a picked photo in portrait and landscape. Each test opens the screen for a
 * freshly seeded list and reads stored books straight from the repository.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.MainActivity
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.findAll
import com.lanbenix.bookscan.freshProcess
import com.lanbenix.bookscan.installPack
import com.lanbenix.bookscan.host.PackServer
import com.lanbenix.bookscan.host.StandInPack
import com.lanbenix.bookscan.navController
import com.lanbenix.bookscan.repository
import com.lanbenix.bookscan.rowTexts
import com.lanbenix.bookscan.seedList
import com.lanbenix.bookscan.shownRows
import com.lanbenix.bookscan.startMain
import com.lanbenix.bookscan.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddBooksFragmentTest {
    /**
     * Serves packs only for en, so the other spinner language gets a 404.
     */
    private val server = PackServer(setOf("en"))
    private var listId = 0L

    @Before
    fun setUp() {
        freshProcess()
        // The app takes its pack address from this property; tearDown clears it before the server
        // closes.
        System.setProperty("bookscan.packs.url", server.url)
        listId = seedList("Shelf")
    }

    @After
    fun tearDown() {
        System.clearProperty("bookscan.packs.url")
        server.close()
        freshProcess()
    }

    /**
     * The search button exists only once the fragment's view has been created.
     */
    private fun openAddBooks(): MainActivity = startMain().also {
        it.navController().navigate(R.id.addBooksFragment, bundleOf("listId" to listId))
        waitUntil { it.findViewById<View>(R.id.btn_search) != null }
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)

    private fun books(): List<BookEntity> = runBlocking { repository().getBooksForListOnce(listId) }

    @Test
    fun downloadShowsProgressInstallsThePackAndEnablesSearchAndScan() {
        val activity = openAddBooks()
        // Before any pack is installed, search is off and the download button is shown.
        assertFalse(activity.view(R.id.et_search).isEnabled)
        assertFalse(activity.view(R.id.btn_search).isEnabled)
        assertEquals(View.VISIBLE, activity.view(R.id.btn_download_pack).visibility)

        val installing = mutableListOf<Boolean>()
        // Unconfined runs the collector where each value is emitted, so the StateFlow's current
        // false is recorded at once, before the click.
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        watcher.launch { (activity.application as BookScanApp).langPackManager.isInstalling.collect { installing += it } }
        activity.view(R.id.btn_download_pack).performClick()
        var sawProgress = false
        // The progress row can come and go between polls, so seeing it with a percent text at any
        // poll is kept until the ready toast ends the wait.
        waitUntil {
            val percent = activity.findViewById<TextView>(R.id.tv_download_percent).text.toString()
            sawProgress = sawProgress || (activity.view(R.id.layout_download_progress).isShown && percent.endsWith("%"))
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.language_pack_ready)
        }
        watcher.cancel()

        assertTrue(sawProgress)
        // Idle, installing, idle again: the flag rises for the install and falls once it ends.
        assertEquals(listOf(false, true, false), installing)
        assertTrue(File(activity.filesDir, "models/en/onnx/decoder_model.onnx").isFile)
        assertTrue(activity.view(R.id.et_search).isEnabled)
        assertTrue(activity.view(R.id.btn_scan_photos).isEnabled)
    }

    @Test
    fun aLanguageTheServerLacksShowsTheHttpErrorAndReenablesDownload() {
        val activity = openAddBooks()
        // Position 1 picks a language the server lacks, the fr pack checked below; the wait on a
        // condition already true only gives the selection time to apply before the click.
        activity.findViewById<Spinner>(R.id.spinner_language).setSelection(1)
        waitUntil { true }
        activity.view(R.id.btn_download_pack).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Download failed: HTTP 404: Not Found" }
        waitUntil { activity.view(R.id.btn_download_pack).isEnabled }
        // A failed download leaves no manifest behind for that language.
        assertFalse(File(activity.filesDir, "models/fr/manifest.json").exists())
    }

    @Test
    fun aRetryAfterAFailedDownloadShowsItsOwnFailureOrItsProgress() {
        val activity = openAddBooks()
        activity.findViewById<Spinner>(R.id.spinner_language).setSelection(1)
        waitUntil { true }
        repeat(2) { attempt ->
            activity.view(R.id.btn_download_pack).performClick()
            // Both failures show the same text, so the toast count is what tells this attempt's
            // toast from the one before.
            waitUntil { ShadowToast.shownToastCount() == attempt + 1 && activity.view(R.id.btn_download_pack).isEnabled }
            assertEquals("Download failed: HTTP 404: Not Found", ShadowToast.getTextOfLatestToast())
        }

        // The server now answers for French with its pack.
        System.setProperty("bookscan.packs.url", server.url.replace("%s", "en"))
        // This third click reads the changed property, so it fetches from the en address and must
        // show its progress bar, not the earlier failure.
        activity.view(R.id.btn_download_pack).performClick()
        var sawBar = false
        waitUntil {
            sawBar = sawBar || activity.view(R.id.progress_download).isShown
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.language_pack_ready)
        }
        assertTrue(sawBar)
    }

    @Test
    fun aZipInTheExternalCacheFolderInstallsWithoutTheNetwork() {
        // With no pack address set, only the zip copied into the external cache folder can supply
        // the pack.
        System.clearProperty("bookscan.packs.url")
        val context = RuntimeEnvironment.getApplication()
        File(context.getExternalFilesDir("cache"), "books-en.zip").writeBytes(StandInPack.zip())
        val activity = openAddBooks()
        activity.view(R.id.btn_download_pack).performClick()
        val manager = (activity.application as BookScanApp).langPackManager
        // downloadingLang turning null marks the install as finished, not just the model reported
        // present.
        waitUntil { manager.isModelInstalled("en") && manager.downloadingLang.value == null }
        assertTrue(File(activity.filesDir, "models/en/books.json").isFile)

        // Opened again, the screen finds the pack ready.
        activity.navController().navigateUp()
        activity.navController().navigate(R.id.addBooksFragment, bundleOf("listId" to listId))
        waitUntil { activity.findViewById<View>(R.id.btn_search)?.isEnabled == true }
    }

    @Test
    fun searchListsCatalogMatchesAndAddStoresABookOnce() {
        installPack()
        val activity = openAddBooks()
        waitUntil { activity.view(R.id.et_search).isEnabled }
        // Setting the text starts the search without a button press; the two Austen matches come
        // in this order.
        activity.findViewById<TextView>(R.id.et_search).text = "austen"
        waitUntil { activity.rowTexts(R.id.tv_title).size == 2 }
        assertEquals(listOf("Pride and Prejudice", "Emma"), activity.rowTexts(R.id.tv_title))
        // Searching again for the same books shows them again.
        activity.view(R.id.btn_search).performClick()
        waitUntil { activity.rowTexts(R.id.tv_title).size == 2 }

        // The row is looked up again at each use, since the list may rebind its rows after the
        // add; it is the row holding a TextView with text Emma.
        val addEmma = { activity.shownRows().first { row -> row.findAll<TextView>().any { it.text == "Emma" } }.findViewById<Button>(R.id.btn_add) }
        addEmma().performClick()
        waitUntil { addEmma().text == "Added" }
        assertFalse(addEmma().isEnabled)
        // A second click on the spent button must not store the book twice.
        addEmma().performClick()
        waitUntil { true }
        // The stored year 1815 comes from the catalogue match; the query held only an author.
        assertEquals(listOf("Emma" to 1815), books().map { it.title to it.year })
    }

    /**
     * Returns the file as the result of the GET_CONTENT request the scan button starts, as a
     * picker would.
     */
    private fun MainActivity.pickImage(bytes: ByteArray) {
        val file = File(cacheDir, "shelf.img").apply { writeBytes(bytes) }
        view(R.id.btn_scan_photos).performClick()
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * A blank PNG; as with the blank bitmap in BookRecognizerTest, the books found come from the
     * pack's model.
     */
    private fun photo(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun scanFinds(activity: MainActivity) {
        // Up to 30 seconds allow for the model run; the rows show the catalogue spellings of title
        // and author.
        waitUntil(30_000) { activity.rowTexts(R.id.tv_title).size == 2 }
        assertEquals(listOf("Pride and Prejudice", "Moby Dick"), activity.rowTexts(R.id.tv_title))
        assertEquals(listOf("Jane Austen", "Herman Melville"), activity.rowTexts(R.id.tv_author))
    }

    @Test
    fun scanningAPhotoInPortraitRunsInTheProgressDialog() {
        installPack()
        val activity = openAddBooks()
        waitUntil { activity.view(R.id.btn_scan_photos).isEnabled }
        activity.pickImage(photo())
        scanFinds(activity)
        // In portrait the scan runs in a bottom sheet, which closes once results are shown.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet is BottomSheetDialog)
        waitUntil { !sheet.isShowing }
    }

    @Test
    @Config(qualifiers = "+land")
    fun scanningAPhotoInLandscapeRunsInTheInlinePanel() {
        installPack()
        val activity = openAddBooks()
        waitUntil { activity.view(R.id.btn_scan_photos).isEnabled }
        activity.pickImage(photo())
        assertEquals(View.VISIBLE, activity.view(R.id.scan_panel).visibility)
        scanFinds(activity)
        waitUntil { activity.view(R.id.scan_panel).visibility == View.GONE }
    }

    @Test
    fun aFileThatIsNotAnImageCannotBeOpened() {
        installPack()
        val activity = openAddBooks()
        waitUntil { activity.view(R.id.btn_scan_photos).isEnabled }
        // Bytes that do not decode as an image make the screen report that it cannot open the
        // file.
        activity.pickImage("not an image".toByteArray())
        waitUntil { ShadowToast.getTextOfLatestToast() == "Could not open image" }
    }
}
