package com.lanbenix.bookscan.ui.livescan

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanbenix.bookscan.MainActivity
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.freshProcess
import com.lanbenix.bookscan.host.ShadowPreviewView
import com.lanbenix.bookscan.installPack
import com.lanbenix.bookscan.navController
import com.lanbenix.bookscan.repository
import com.lanbenix.bookscan.seedList
import com.lanbenix.bookscan.startMain
import com.lanbenix.bookscan.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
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
        val frame = File(app.cacheDir, "frame.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        System.setProperty(ShadowPreviewView.FRAME_PROPERTY, frame.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.9533; longitude = -3.1883 })
    }

    @After
    fun tearDown() {
        System.clearProperty(ShadowPreviewView.FRAME_PROPERTY)
        freshProcess()
    }

    private fun MainActivity.liveScan(): Fragment =
        supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    /** The recogniser loads off the main thread; a capture before that is ignored. */
    private fun MainActivity.awaitRecognizer(): LiveScanViewModel {
        val viewModel = ViewModelProvider(liveScan())[LiveScanViewModel::class.java]
        val field = LiveScanViewModel::class.java.getDeclaredField("recognizer").apply { isAccessible = true }
        waitUntil { field.get(viewModel) != null }
        return viewModel
    }

    private fun MainActivity.capture(viewModel: LiveScanViewModel) {
        findViewById<View>(R.id.btn_capture).performClick()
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
        waitUntil { books().size == 2 }
        assertEquals(
            setOf(BookEntityKey("Pride and Prejudice", true, 55.9533, -3.1883), BookEntityKey("Moby Dick", true, 55.9533, -3.1883)),
            books().map { BookEntityKey(it.title, it.wasLiveScanned, it.latitude, it.longitude) }.toSet()
        )
        assertEquals(listOf("Pride and Prejudice" to false, "Moby Dick" to false), activity.overlays().map { it.title to it.exists })

        activity.capture(viewModel)
        waitUntil { activity.overlays().all { it.exists } }
        assertEquals(2, activity.overlays().size)
        assertEquals(2, books().size)
    }

    private data class BookEntityKey(val title: String, val live: Boolean, val lat: Double?, val lon: Double?)

    @Test
    fun withoutTheModelTheScreenSaysSoAndCaptureStoresNothing() {
        val activity = startMain()
        activity.navController().navigate(R.id.liveScanFragment, bundleOf("listId" to listId, "lang" to "en"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Model not available. Download the 'en' language pack." }
        val viewModel = activity.awaitRecognizer()
        activity.capture(viewModel)
        assertEquals(emptyList<BookEntity>(), books())
        assertEquals(emptyList<DetectedBookOverlay>(), activity.overlays())
    }
}
