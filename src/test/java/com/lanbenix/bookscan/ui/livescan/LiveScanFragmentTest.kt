/*
 * Drives the live-scan screen with the camera preview shadowed by ShadowPreviewView and pointed at
 * a blank frame file, camera and location granted, and a fixed last GPS location. A capture runs
 * the installed pack's recognizer on that frame, stores the books found as live-scanned with the
 * location, and draws overlays marking whether each was already stored. Other tests leave the
 * screen while a run is held mid-way, and open it with no pack installed. Private fields of the
 * view model, recognizer and overlay view are read by reflection to wait on loading and to check
 * results.
 */
package com.lanbenix.bookscan.ui.livescan

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanbenix.bookscan.MainActivity
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.freshProcess
import com.lanbenix.bookscan.host.ShadowPreviewView
import com.lanbenix.bookscan.installPack
import com.lanbenix.bookscan.model.BookRecognizer
import com.lanbenix.bookscan.navController
import com.lanbenix.bookscan.repository
import com.lanbenix.bookscan.seedList
import com.lanbenix.bookscan.startMain
import com.lanbenix.bookscan.waitUntil
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPreviewView::class])
class LiveScanFragmentTest {
    private var listId = 0L

    @Before
    fun setUp() {
        freshProcess()
        listId = seedList("Shelf")
        val app = RuntimeEnvironment.getApplication()
        // The path goes to ShadowPreviewView under FRAME_PROPERTY as the frame the preview
        // supplies.
        val frame = File(app.cacheDir, "frame.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        System.setProperty(ShadowPreviewView.FRAME_PROPERTY, frame.path)
        // The granted permissions let the screen open the preview and read a location without
        // prompting.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // These coordinates come back on every book a capture stores.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.9533; longitude = -3.1883 })
    }

    @After
    fun tearDown() {
        System.clearProperty(ShadowPreviewView.FRAME_PROPERTY)
        freshProcess()
    }

    /**
     * The activity's primary navigation fragment is the nav host; its own primary child is the
     * current destination, here the live-scan screen.
     */
    private fun MainActivity.liveScan(): Fragment =
        supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    /** The recogniser loads off the main thread; a capture before that is ignored. */
    private fun MainActivity.awaitRecognizer(): LiveScanViewModel {
        // The same owner and class give back the view model the fragment holds.
        val viewModel = ViewModelProvider(liveScan())[LiveScanViewModel::class.java]
        // The field is non-null once loading ends, even with no pack installed, as the last test
        // relies on.
        val field = LiveScanViewModel::class.java.getDeclaredField("recognizer").apply { isAccessible = true }
        waitUntil { field.get(viewModel) != null }
        return viewModel
    }

    private fun MainActivity.capture(viewModel: LiveScanViewModel) {
        findViewById<View>(R.id.btn_capture).performClick()
        // Done once isAnalyzing is false again, allowing 30 seconds for recognition.
        waitUntil(30_000) { !viewModel.isAnalyzing.value }
    }

    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.overlays(): List<DetectedBookOverlay> =
        ScanOverlayView::class.java.getDeclaredField("overlays").apply { isAccessible = true }
            .get(findViewById(R.id.overlay_view)) as List<DetectedBookOverlay>

    private fun books(): List<BookEntity> = runBlocking { repository().getBooksForListOnce(listId) }

    @Test
    fun captureStoresTheRecognisedBooksWithTheSessionLocationAndShowsThem() {
        installPack()
        val activity = startMain()
        activity.navController().navigate(R.id.addBooksFragment, bundleOf("listId" to listId))
        waitUntil { activity.findViewById<View>(R.id.btn_live_scan)?.isEnabled == true }
        activity.findViewById<View>(R.id.btn_live_scan).performClick()
        assertEquals(R.id.liveScanFragment, activity.navController().currentDestination!!.id)
        val viewModel = activity.awaitRecognizer()

        activity.capture(viewModel)
        // Compared as a set, so only which books are stored matters; each carries the live flag
        // and the location set in setUp.
        waitUntil { books().size == 2 }
        assertEquals(
            setOf(BookEntityKey("Pride and Prejudice", true, 55.9533, -3.1883), BookEntityKey("Moby Dick", true, 55.9533, -3.1883)),
            books().map { BookEntityKey(it.title, it.wasLiveScanned, it.latitude, it.longitude) }.toSet()
        )
        // At the first capture neither book was stored yet, so both overlays show exists false.
        assertEquals(listOf("Pride and Prejudice" to false, "Moby Dick" to false), activity.overlays().map { it.title to it.exists })

        activity.capture(viewModel)
        // A second capture of the same frame finds both books already stored: the overlays turn to
        // exists, and neither overlays nor stored books grow past two.
        waitUntil { activity.overlays().all { it.exists } }
        assertEquals(2, activity.overlays().size)
        assertEquals(2, books().size)
    }

    @Test
    fun leavingTheScreenDuringARecognitionStopsItBeforeTheModelCloses() {
        installPack()
        val activity = startMain()
        activity.navController().navigate(R.id.liveScanFragment, bundleOf("listId" to listId, "lang" to "en"))
        waitUntil { activity.findViewById<View>(R.id.btn_capture) != null }
        val viewModel = activity.awaitRecognizer()
        // Kept apart because the view model is cleared when the screen goes, while the recognizer
        // is still checked afterwards.
        val recognizer = LiveScanViewModel::class.java.getDeclaredField("recognizer").apply { isAccessible = true }.get(viewModel)
        val atVision = CountDownLatch(1)
        val goOn = CountDownLatch(1)
        // Unconfined runs this collector on the recognising thread, which it holds after the vision step.
        val holder = CoroutineScope(Dispatchers.Unconfined)
        // At 25 percent the collector opens atVision and then blocks on goOn, holding the
        // recognising thread mid-run.
        holder.launch { viewModel.frameProgress.collect { if (it == 25) { atVision.countDown(); goOn.await() } } }
        activity.findViewById<View>(R.id.btn_capture).performClick()
        assertTrue(atVision.await(30, TimeUnit.SECONDS))

        // Leaves while the run is held, so the clearing happens during recognition.
        activity.navController().navigateUp()
        // The view model is cleared as the screen goes.
        waitUntil { !viewModel.viewModelScope.isActive }
        // Releasing the thread lets the run continue after its scope has ended; it must stop there
        // rather than go on with the model.
        goOn.countDown()
        waitUntil(30_000) { !viewModel.isAnalyzing.value }
        holder.cancel()

        // The stopped run may log no Inference error under the BookRecognizer tag.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("BookRecognizer").map { it.msg }.filter { it == "Inference error" })
        // The model is closed once the run has ended.
        val decoder = BookRecognizer::class.java.getDeclaredField("decoderModel").apply { isAccessible = true }
        waitUntil { decoder.get(recognizer) == null }
        // The stopped run stores no books.
        assertEquals(emptyList<BookEntity>(), books())
    }

    /**
     * Projects only the fields the first test compares, so ids and times need not match.
     */
    private data class BookEntityKey(val title: String, val live: Boolean, val lat: Double?, val lon: Double?)

    @Test
    fun withoutTheModelTheScreenSaysSoAndCaptureStoresNothing() {
        val activity = startMain()
        activity.navController().navigate(R.id.liveScanFragment, bundleOf("listId" to listId, "lang" to "en"))
        /**
         * With no pack installed, the screen names the missing language in a toast.
         */
        waitUntil { ShadowToast.getTextOfLatestToast() == "Model not available. Download the 'en' language pack." }
        val viewModel = activity.awaitRecognizer()
        /**
         * The capture still runs and ends, storing and drawing nothing.
         */
        activity.capture(viewModel)
        assertEquals(emptyList<BookEntity>(), books())
        assertEquals(emptyList<DetectedBookOverlay>(), activity.overlays())
    }
}
