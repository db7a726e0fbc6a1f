package com.lanbenix.bookscan.util

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * Downloads, installs, and manages per-language OCR models.
 *
 * Each pack is installed to:
 *   {filesDir}/models/{lang}/
 *     ├── manifest.json        (install record)
 *     ├── onnx/                (model files)
 *     └── model_meta.json      (model metadata)
 *
 * Packs are downloaded from [BASE_URL] and extracted into the
 * language's model directory.
 *
 * ── Pre-installing models for development ────────────────────────────────────
 * To sideload a model without waiting for a download, copy the zip to the
 * app's external files "cache" dir:
 *
 *   cp books-de.zip /sdcard/Android/data/<package>/files/cache/
 *
 * performDownload() checks for that file first and skips the network entirely.
 */
class LanguagePackManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    companion object {
        private const val BASE_URL =
            "https://downloads.example/bookmodels/books-%s.zip"

        /** Languages supported by the app, in display order. */
        val LANGUAGES = listOf(
            Language("en", "English", "flag_gb"),
            Language("fr", "French", "flag_fr"),
            Language("es", "Spanish", "flag_es"),
            Language("de", "German", "flag_de"),
        )
    }

    data class Language(val code: String, val displayName: String, val flagDrawable: String)

    private val TAG = "LanguagePackManager"

    /** The lang code currently being installed (null when idle). */
    private val _downloadingLang = MutableStateFlow<String?>(null)
    val downloadingLang: StateFlow<String?> = _downloadingLang

    /** Download progress 0–100. */
    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress

    private val _downloadError = MutableStateFlow<String?>(null)
    val downloadError: StateFlow<String?> = _downloadError

    /**
     * True while the zip is being unpacked (after download or sideload).
     * Distinct from downloadingLang so the UI can show indeterminate
     * progress during a potentially multi-second extraction.
     */
    private val _isInstalling = MutableStateFlow(false)
    val isInstalling: StateFlow<Boolean> = _isInstalling

    private val modelsRoot: File get() = File(context.filesDir, "models")

    fun getModelDir(lang: String): File = File(modelsRoot, lang)

    /** True if a manifest record exists.  Prefer [isModelInstalled] for display checks. */
    fun isPackInstalled(lang: String): Boolean = File(getModelDir(lang), "manifest.json").exists()

    /** True only when a real AI OCR model (bundle_type != "catalog-only", onnx/ dir and model_meta.json) is present. */
    fun isModelInstalled(lang: String): Boolean {
        val dir = getModelDir(lang)
        val manifestFile = File(dir, "manifest.json")
        if (manifestFile.exists()) {
            try {
                val manifest = JSONObject(manifestFile.readText())
                if (manifest.optString("bundle_type") == "catalog-only") return false
            } catch (_: Exception) {}
        }
        return File(dir, "onnx").isDirectory && File(dir, "model_meta.json").exists()
    }

    fun clearError() { _downloadError.value = null }

    /** Kick off a background download + extraction. No-op if already downloading. */
    fun startDownload(lang: String) {
        if (_downloadingLang.value != null) return

        scope.launch {
            try {
                _downloadError.value = null
                _downloadProgress.value = 0
                _downloadingLang.value = lang
                performDownload(lang) { pct -> _downloadProgress.value = pct }
                Log.i(TAG, "Language pack '$lang' installed successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Download failed for '$lang'", e)
                _downloadError.value = e.message ?: "Download failed"
            } finally {
                _downloadingLang.value = null
            }
        }
    }

    /**
     * Returns a local books-{lang}.zip pre-placed in the app's external files
     * "cache" dir, or null if there is none.
     */
    private fun localCacheZip(lang: String): File? {
        val zip = File(context.getExternalFilesDir("cache"), "books-$lang.zip")
        return if (zip.exists()) zip else null
    }

    private suspend fun performDownload(lang: String, onProgress: (Int) -> Unit) =
        withContext(Dispatchers.IO) {
            val modelDir = getModelDir(lang).also { it.mkdirs() }

            // Development fast-path: use a locally pre-placed zip.
            val localZip = localCacheZip(lang)
            if (localZip != null) {
                Log.i(TAG, "Installing '$lang' from local cache: ${localZip.path}")
                _isInstalling.value = true
                try { extractZip(localZip, modelDir) } finally { _isInstalling.value = false }
                File(modelDir, "manifest.json").writeText("""{"lang":"$lang","installedAt":${System.currentTimeMillis()}}""")
                onProgress(100)
                return@withContext
            }

            // The JVM property bookscan.packs.url (a format with %s for the language) points the
            // download at another server.
            val url = String.format(System.getProperty("bookscan.packs.url") ?: BASE_URL, lang)
            Log.i(TAG, "Downloading language pack: $url")

            // ── Download zip ─────────────────────────────────────────────────
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.connect()

            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                val error = "HTTP ${conn.responseCode}: ${conn.responseMessage}"
                conn.disconnect()
                throw Exception(error)
            }

            val total = conn.contentLengthLong
            var downloaded = 0L
            val tmpZip = File(modelDir.parent, "books-$lang.zip.tmp")

            try {
                conn.inputStream.use { input ->
                    BufferedOutputStream(FileOutputStream(tmpZip), DEFAULT_BUFFER_SIZE).use { output ->
                        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                        var n: Int
                        while (input.read(buf).also { n = it } >= 0) {
                            output.write(buf, 0, n)
                            if (total > 0) {
                                downloaded += n
                                onProgress((downloaded * 100 / total).toInt().coerceIn(0, 99))
                            }
                        }
                    }
                }

                // ── Extract ───────────────────────────────────────────────────
                _isInstalling.value = true
                try { extractZip(tmpZip, modelDir) } finally { _isInstalling.value = false }
            } finally {
                tmpZip.delete()
                conn.disconnect()
            }

            // ── Write manifest ────────────────────────────────────────────────
            File(modelDir, "manifest.json").writeText(
                """{"lang":"$lang","installedAt":${System.currentTimeMillis()}}"""
            )

            onProgress(100)
        }

    private fun extractZip(zipFile: File, destDir: File) {
        val destPath = destDir.canonicalPath
        BufferedInputStream(zipFile.inputStream(), DEFAULT_BUFFER_SIZE).use { bis ->
            ZipInputStream(bis).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val outFile = File(destDir, entry.name)
                    val outPath = outFile.canonicalPath
                    if (outPath != destPath && !outPath.startsWith(destPath + File.separator)) {
                        // Skip entries whose path would land outside destDir.
                    } else if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        outFile.outputStream().use { out -> zis.copyTo(out) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        }
    }

    /** Delete a language pack and its manifest. */
    fun deletePack(lang: String) {
        getModelDir(lang).deleteRecursively()
    }
}
