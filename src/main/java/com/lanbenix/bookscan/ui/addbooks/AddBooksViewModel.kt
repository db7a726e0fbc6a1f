/*
 * Drives a screen that adds books to one list, either by typed search or by recognising books in a
 * photo, using a per-language pack managed by the app's LanguagePackManager. The init block
 * mirrors the manager's download state, progress and errors into this screen's flows.
 * selectLanguage sets currentLang and rebuilds the fuzzy matcher from the pack's books.json.
 * search and processImageUri both produce ResultItems flagged by whether the same title and author
 * already sit in listId, and addBook inserts one and flips that flag. Until selectLanguage or a
 * finished download runs updateMatcher, fuzzyMatcher is null and search only posts a prompt.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.AppDatabase
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.model.BookRecognizer
import com.lanbenix.bookscan.model.FuzzyMatcher
import com.lanbenix.bookscan.util.LanguagePackManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AddBooksViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : AndroidViewModel(application) {

    private val db: AppDatabase = (application as BookScanApp).database
    private val repository = BookRepository(db, db.bookListDao(), db.bookDao())
    val langPackManager: LanguagePackManager = (application as BookScanApp).langPackManager

    val isInstalling = langPackManager.isInstalling

    /**
     * Falls back to 0 when the navigation argument is missing; every existence check and insert
     * uses this id.
     */
    val listId: Long = savedStateHandle.get<Long>("listId") ?: 0L

    private val _searchResults = MutableStateFlow<List<SearchResultAdapter.ResultItem>>(emptyList())
    val searchResults: StateFlow<List<SearchResultAdapter.ResultItem>> = _searchResults

    private val _isPackInstalled = MutableStateFlow(false)
    val isPackInstalled: StateFlow<Boolean> = _isPackInstalled

    private val _isScanEnabled = MutableStateFlow(false)
    val isScanEnabled: StateFlow<Boolean> = _isScanEnabled

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress

    private val _downloadError = MutableStateFlow<String?>(null)
    val downloadError: StateFlow<String?> = _downloadError

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching

    private val _isScanningPhoto = MutableStateFlow(false)
    val isScanningPhoto: StateFlow<Boolean> = _isScanningPhoto

    private val _scanProgress = MutableStateFlow(0)
    val scanProgress: StateFlow<Int> = _scanProgress

    /**
     * A var because each scan swaps in its own flag; cancelScan only sets whichever flag is
     * current.
     */
    private var cancellationFlag = AtomicBoolean(false)

    private var fuzzyMatcher: FuzzyMatcher? = null
    private var scanJob: Job? = null
    /**
     * Used by the collectors and scans even before selectLanguage is called.
     */
    private var currentLang = "en"

    init {
        // Observe download state, progress and errors
        viewModelScope.launch {
            // A download counts as finished when downloadingLang moves away from currentLang while
            // the pack is now installed; the !_isPackInstalled check keeps later emissions from
            // repeating the ready message. Example: currentLang "de" while "de" downloads gives
            // isDownloading true, then a change to another value with the pack present marks it
            // installed and reloads the matcher.
            langPackManager.downloadingLang.collect { downloadingLang ->
                _isDownloading.value = downloadingLang == currentLang
                if (downloadingLang != currentLang &&
                    langPackManager.isPackInstalled(currentLang) && !_isPackInstalled.value
                ) {
                    // Just finished downloading our language
                    _isPackInstalled.value = true
                    _isScanEnabled.value = langPackManager.isModelInstalled(currentLang)
                    updateMatcher()
                    _message.value = "Language pack ready"
                }
            }
        }
        viewModelScope.launch {
            langPackManager.downloadProgress.collect { progress ->
                _downloadProgress.value = progress
            }
        }
        viewModelScope.launch {
            langPackManager.downloadError.collect { error ->
                if (error != null) {
                    _downloadError.value = error
                    // Resetting the manager's flow lets a later identical error string emit again,
                    // since a StateFlow skips equal values.
                    langPackManager.clearError()
                }
            }
        }
    }

    fun selectLanguage(lang: String) {
        currentLang = lang
        // Pack and model are tracked apart: search needs books.json for the matcher, while
        // scanning is enabled only when the model is installed.
        _isPackInstalled.value = langPackManager.isPackInstalled(lang)
        _isScanEnabled.value = langPackManager.isModelInstalled(lang)
        // Check if this language is currently downloading
        val downloadingLang = langPackManager.downloadingLang.value
        _isDownloading.value = (downloadingLang == lang)
        if (_isDownloading.value) {
            _downloadProgress.value = langPackManager.downloadProgress.value
        }
        updateMatcher()
    }

    private fun updateMatcher() {
        val modelDir = langPackManager.getModelDir(currentLang)
        val booksFile = File(modelDir, "books.json")
        // Without books.json the matcher stays null, so search shows a prompt and scans keep the
        // raw recognised titles.
        fuzzyMatcher = if (booksFile.exists()) FuzzyMatcher(booksFile) else null
    }

    fun downloadPack(lang: String) {
        // Cleared so that a retry failing with the same error shows it again.
        _downloadError.value = null
        langPackManager.startDownload(lang)
    }

    fun search(query: String) {
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        // Captured locally so a language switch during the search does not change which matcher
        // runs.
        val matcher = fuzzyMatcher ?: run {
            _message.value = "Download the language pack first"
            return
        }
        viewModelScope.launch {
            _isSearching.value = true
            // Matching runs off the main thread; each result is then checked against listId by
            // title and author.
            val results = withContext(Dispatchers.Default) { matcher.search(query) }
            _searchResults.value = results.map { match ->
                val exists = repository.bookExistsInList(listId, match.title, match.author)
                SearchResultAdapter.ResultItem(match, exists)
            }
            _isSearching.value = false
        }
    }

    fun addBook(match: FuzzyMatcher.BookMatch) {
        viewModelScope.launch {
            // Title plus author is the duplicate key, so repeat taps on the same result insert
            // only once.
            if (repository.bookExistsInList(listId, match.title, match.author)) return@launch
            repository.insertBook(
                BookEntity(
                    listId = listId,
                    title = match.title,
                    author = match.author,
                    isbn = match.isbn,
                    source = match.source,
                    year = match.year
                )
            )
            // Update the result to show as added
            _searchResults.value = _searchResults.value.map {
                // Same key as the existence check, so every row with this title and author is
                // marked as added.
                if (it.match.title == match.title && it.match.author == match.author) {
                    it.copy(alreadyInList = true)
                } else it
            }
            _message.value = "\"${match.title}\" added"
        }
    }


    /**
     * Both steps are used: the flag is handed to the recogniser, and the job cancel ends the
     * coroutine.
     */
    fun cancelScan() {
        cancellationFlag.set(true)
        scanJob?.cancel()
    }
    fun processImageUri(uri: Uri) {
        // Reset cancellation flag
        val flag = AtomicBoolean(false)
        cancellationFlag = flag

        // Overwriting scanJob does not cancel a previous scan; cancelScan reaches only the latest
        // one.
        scanJob = viewModelScope.launch {
            _isSearching.value = true
            _isScanningPhoto.value = true
            _scanProgress.value = 0
            var opened: BookRecognizer? = null
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    // A null stream or an undecodable image both give a null bitmap and end the
                    // scan with a message.
                    getApplication<BookScanApp>().contentResolver.openInputStream(uri)?.use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                } ?: run {
                    _message.value = "Could not open image"
                    return@launch
                }

                val modelDir = langPackManager.getModelDir(currentLang)
                // Recorded before the availability check so the finally block can close it on that
                // early return too.
                val recogniser = BookRecognizer(modelDir).also { opened = it }

                if (!recogniser.isModelAvailable()) {
                    _message.value = "Download the '${currentLang}' language pack to scan images"
                    return@launch
                }

                val recognised = withContext(Dispatchers.Default) {
                    // The progress callback writes scanProgress directly, and the flag lets
                    // cancelScan stop recognition.
                    recogniser.recognise(bitmap, flag) { progress ->
                        _scanProgress.value = progress
                    }
                }
                recogniser.close()
                bitmap.recycle()

                if (recognised.isEmpty()) {
                    _message.value = "No books detected in image"
                    return@launch
                }

                val matcher = fuzzyMatcher
                // When there is no matcher or no match, the recognised title and author are kept
                // with an empty third field, e.g. a recognised title and author pair becomes
                // BookMatch(title, author, "").
                val results = recognised.map { book ->
                    val match = matcher?.match(book.title, book.author)
                        ?: FuzzyMatcher.BookMatch(book.title, book.author, "")
                    val exists = repository.bookExistsInList(listId, match.title, match.author)
                    SearchResultAdapter.ResultItem(match, exists)
                }
                _searchResults.value = results

            } catch (e: CancellationException) {
                // Rethrown so a cancel ends the coroutine quietly instead of reaching the generic
                // error message below.
                throw e
            } catch (e: Exception) {
                _message.value = "Error processing image: ${e.message}"
            } finally {
                // Also releases the model after an early return, a failure or a cancel.
                opened?.close()
                _isSearching.value = false
                _isScanningPhoto.value = false
            }
        }
    }


    /**
     * Resetting to null lets the same message text be shown again later.
     */
    fun clearMessage() { _message.value = null }
}
