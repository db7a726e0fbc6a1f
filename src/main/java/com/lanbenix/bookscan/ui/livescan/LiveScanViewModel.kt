/*
 * A view model that runs book recognition on one camera frame at a time and turns the results into
 * on-screen overlays and stored books. At construction, initModel loads the recognizer for the
 * chosen language on an IO thread, plus a matcher if the language's model directory holds a
 * books.json file. analyzeFrame does nothing until the recognizer is set. Each run streams
 * progress through frameProgress, emits one overlay per detected book on detections, and inserts
 * only books not already in the list, tagged with the session location. cancelAnalysis and
 * onCleared stop a run through the run's AtomicBoolean and its Job.
 */
package com.lanbenix.bookscan.ui.livescan

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.model.BookRecognizer
import com.lanbenix.bookscan.model.FuzzyMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class LiveScanViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val db = (application as BookScanApp).database
    private val repository = BookRepository(db, db.bookListDao(), db.bookDao())
    private val langPackManager = (application as BookScanApp).langPackManager

    /**
     * Falls back to 0 when no listId was saved, and to "en" for lang, which picks the model
     * directory in initModel.
     */
    val listId: Long = savedStateHandle["listId"] ?: 0L
    val lang: String = savedStateHandle["lang"] ?: "en"

    private var recognizer: BookRecognizer? = null
    private var fuzzyMatcher: FuzzyMatcher? = null

    /**
     * Both stay null until setSessionLocation is called, so books inserted before then are stored
     * with null coordinates.
     */
    private var sessionLatitude: Double? = null
    private var sessionLongitude: Double? = null
    /**
     * Only markLocationFetchAttempted sets this to true, and nothing here resets it.
     */
    var locationFetchAttempted = false
        private set

    fun markLocationFetchAttempted() {
        locationFetchAttempted = true
    }

    fun setSessionLocation(lat: Double, lon: Double) {
        sessionLatitude = lat
        sessionLongitude = lon
    }

    /**
     * With no replay, the 32 extra slots let emit return at once while a slow collector falls
     * behind by up to 32 overlays; past that, emit suspends the analysis loop.
     */
    private val _detections = MutableSharedFlow<DetectedBookOverlay>(extraBufferCapacity = 32)
    val detections: SharedFlow<DetectedBookOverlay> = _detections

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * A plain flag that lets only one run at a time start; it is reset in the run's finally block.
     */
    private var isProcessing = false
    private val _isAnalyzing = MutableStateFlow(false)
    val isAnalyzing: StateFlow<Boolean> = _isAnalyzing

    private val _frameProgress = MutableStateFlow(0)
    val frameProgress: StateFlow<Int> = _frameProgress

    private val _capturedDisplayFrame = MutableStateFlow<Bitmap?>(null)
    val capturedDisplayFrame: StateFlow<Bitmap?> = _capturedDisplayFrame

    private var analysisJob: Job? = null
    /**
     * analyzeFrame replaces this with a fresh flag for each run, so a cancelled run never leaves
     * the next run's flag already set.
     */
    private var cancellationFlag = AtomicBoolean(false)

    /**
     * The index keeps counting across frames, and the modulo cycles through the eight colours, so
     * detection 9 gets index 9 % 8 = 1, the second colour.
     */
    private var colorIndex = 0
    private val bookColors = listOf(
        android.graphics.Color.parseColor("#E53935"),
        android.graphics.Color.parseColor("#1E88E5"),
        android.graphics.Color.parseColor("#43A047"),
        android.graphics.Color.parseColor("#FB8C00"),
        android.graphics.Color.parseColor("#8E24AA"),
        android.graphics.Color.parseColor("#00ACC1"),
        android.graphics.Color.parseColor("#F4511E"),
        android.graphics.Color.parseColor("#6D4C41"),
    )

    init {
        initModel()
    }

    private fun initModel() {
        viewModelScope.launch(Dispatchers.IO) {
            val modelDir = langPackManager.getModelDir(lang)
            recognizer = BookRecognizer(modelDir)
            val booksJson = File(modelDir, "books.json")
            if (booksJson.exists()) {
                fuzzyMatcher = FuzzyMatcher(booksJson)
            }
            // The warning is shown only when the recognizer reports its model missing; the
            // books.json check does not affect it.
            if (recognizer?.isModelAvailable() == false) {
                _message.value = "Model not available. Download the '$lang' language pack."
            }
        }
    }

    fun cancelAnalysis() {
        // The same AtomicBoolean was passed to recognise as its cancelled argument, and cancelling
        // the job stops the coroutine as well.
        cancellationFlag.set(true)
        analysisJob?.cancel()
    }

    /**
     * Process a camera frame.
     * @param bitmap Bitmap passed to the recognizer.
     * @param displayBitmap Bitmap shown as background while processing; cleared when done.
     */
    fun analyzeFrame(bitmap: Bitmap, displayBitmap: Bitmap) {
        // A frame that arrives while a run is active is dropped, not queued.
        if (isProcessing) return
        // Frames are also dropped until initModel has created the recognizer.
        val rec = recognizer ?: return
        isProcessing = true
        _isAnalyzing.value = true
        _frameProgress.value = 0
        _capturedDisplayFrame.value = displayBitmap
        val flag = AtomicBoolean(false)
        cancellationFlag = flag

        analysisJob = viewModelScope.launch(Dispatchers.Default) {
            try {
                val results = rec.recognise(
                    bitmap = bitmap,
                    cancelled = flag,
                    onProgress = { p -> _frameProgress.value = p }
                )

                for (raw in results) {
                    // Without a matcher, or when match returns null, the raw title and author are
                    // kept and the third field is empty.
                    val matched = fuzzyMatcher?.match(raw.title, raw.author)
                        ?: FuzzyMatcher.BookMatch(raw.title, raw.author, "")

                    // The duplicate check runs once per detection, before the overlay is emitted,
                    // so the overlay's exists flag and the later insert both follow it.
                    val alreadyExists = withContext(Dispatchers.IO) {
                        repository.bookExistsInList(listId, matched.title, matched.author)
                    }

                    val color = bookColors[colorIndex++ % bookColors.size]
                    _detections.emit(
                        DetectedBookOverlay(
                            title = matched.title,
                            author = matched.author,
                            exists = alreadyExists,
                            color = color,
                            boundingBox = raw.boundingBox
                        )
                    )

                    // Only books not yet in the list are stored
                    if (!alreadyExists) {
                        // Database work goes to the IO dispatcher, and the loop waits for each
                        // insert before the next detection is handled.
                        withContext(Dispatchers.IO) {
                            repository.insertBook(
                                BookEntity(
                                    listId = listId,
                                    title = matched.title,
                                    author = matched.author,
                                    isbn = matched.isbn,
                                    source = matched.source,
                                    year = matched.year,
                                    latitude = sessionLatitude,
                                    longitude = sessionLongitude,
                                    wasLiveScanned = true
                                )
                            )
                        }
                    }
                }
            } finally {
                // The finally block also runs on cancellation, so the progress, the analyzing
                // state and the background frame are reset however the run ends.
                isProcessing = false
                _isAnalyzing.value = false
                _frameProgress.value = 0
                _capturedDisplayFrame.value = null
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // A run still inside recognise is told to stop, and the model is closed once it has.
        cancelAnalysis()
        analysisJob?.invokeOnCompletion { recognizer?.close() } ?: recognizer?.close()
        // The last displayed frame is recycled here and the flow cleared, so it is no longer
        // referenced once the view model is gone.
        _capturedDisplayFrame.value?.recycle()
        _capturedDisplayFrame.value = null
    }
}
