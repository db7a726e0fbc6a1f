/*
 * Loads a JSON array of catalog entries from a file once, at construction, and then answers
 * lookups against that list held in memory. `match` scores every entry by weighted Levenshtein
 * distance and returns the single best one, but only when its score is within the threshold.
 * `search` instead returns every entry whose normalized title or author contains the query. Both
 * lookups share `normalize`. If the file is missing or fails to parse, `catalog` stays empty and
 * both lookups return nothing.
 */
package com.lanbenix.bookscan.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.apache.commons.text.similarity.LevenshteinDistance
import java.io.File

/**
 * Searches the catalog by title (and optional author) using
 * Levenshtein distance on normalized strings.
 *
 * Scoring: lower = better match. We weight title distance more heavily than author.
 * Threshold: a match is accepted when normalized score <= 0.4.
 */
class FuzzyMatcher(private val catalogFile: File) {

    data class BookMatch(
        val title: String,
        val author: String,
        val isbn: String,
        val source: String = "",
        val year: Int = 0
    )

    private data class CatalogEntry(
        val title: String = "",
        val author: String = "",
        val isbn: String = "",
        val source: String = "",
        val year: Int = 0
    )

    private val TAG = "FuzzyMatcher"
    private val gson = Gson()
    private val levenshtein = LevenshteinDistance()
    private var catalog: List<CatalogEntry> = emptyList()

    // Tune this threshold: 0.0 = perfect, 1.0 = anything matches
    private val MATCH_THRESHOLD = 0.4

    /**
     * Reading and parsing happen here, so constructing the matcher does file I/O on the calling
     * thread.
     */
    init {
        loadCatalog()
    }

    private fun loadCatalog() {
        if (!catalogFile.exists()) {
            Log.w(TAG, "Catalog not found at ${catalogFile.absolutePath}")
            return
        }
        try {
            val json = catalogFile.readText()
            val type = object : TypeToken<List<CatalogEntry>>() {}.type
            // Because every `CatalogEntry` field has a default, a JSON object that lacks a key
            // keeps that field's default value.
            catalog = gson.fromJson(json, type)
            Log.i(TAG, "Loaded ${catalog.size} catalog entries from ${catalogFile.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load catalog", e)
        }
    }

    fun match(rawTitle: String, rawAuthor: String): BookMatch? {
        if (catalog.isEmpty()) return null

        val normTitle = normalize(rawTitle)
        val normAuthor = normalize(rawAuthor)

        var bestScore = Double.MAX_VALUE
        var bestEntry: CatalogEntry? = null

        for (entry in catalog) {
            val normCatalogTitle = normalize(entry.title)
            val normCatalogAuthor = normalize(entry.author)

            val titleDist = normalizedDistance(normTitle, normCatalogTitle)
            // The author only counts when both sides have one, so a blank author gives 0.0 and
            // never adds to the score.
            val authorDist = if (normAuthor.isNotBlank() && normCatalogAuthor.isNotBlank()) {
                normalizedDistance(normAuthor, normCatalogAuthor)
            } else 0.0

            // Weighted: title counts 70%, author 30%
            val score = titleDist * 0.7 + authorDist * 0.3

            // The comparison is strict, so when two entries tie, the earlier catalog entry wins.
            if (score < bestScore) {
                bestScore = score
                bestEntry = entry
            }
        }

        // With the 0.7 title weight, a title distance above about 0.571 is rejected even when the
        // authors are identical. For example, "dune" against "dune messiah" has distance 8 over
        // length 12, about 0.667, and 0.667 × 0.7 ≈ 0.467, which is over 0.4.
        return if (bestScore <= MATCH_THRESHOLD && bestEntry != null) {
            BookMatch(
                title = bestEntry.title,
                author = bestEntry.author,
                isbn = bestEntry.isbn,
                source = bestEntry.source,
                year = bestEntry.year
            )
        } else null
    }

    /**
     * Search the catalog for entries matching a free-text query.
     * Uses substring matching on normalized title and author.
     * Returns up to [limit] results.
     */
    fun search(query: String, limit: Int = 20): List<BookMatch> {
        if (catalog.isEmpty()) return emptyList()
        val normQuery = normalize(query)
        if (normQuery.isBlank()) return emptyList()

        // The filter scans the whole catalog before `take` applies, and results keep catalog
        // order.
        return catalog
            .filter { entry ->
                normalize(entry.title).contains(normQuery) ||
                normalize(entry.author).contains(normQuery)
            }
            .take(limit)
            .map { entry ->
                BookMatch(
                    title = entry.title,
                    author = entry.author,
                    isbn = entry.isbn,
                    source = entry.source,
                    year = entry.year
                )
            }
    }

    /**
     * Lowercasing and then keeping only ASCII letters, digits and spaces drops accents and
     * punctuation: "O'Brien" becomes "obrien" and "é" is removed. Inner spaces are kept.
     */
    private fun normalize(s: String): String =
        s.lowercase()
            .replace(Regex("[^a-z0-9 ]"), "")
            .trim()

    private fun normalizedDistance(a: String, b: String): Double {
        if (a.isEmpty() && b.isEmpty()) return 0.0
        if (a.isEmpty() || b.isEmpty()) return 1.0
        val d = levenshtein.apply(a, b)
        // Dividing by the longer length keeps the result between 0 and 1. For example, "kitten"
        // against "sitting" gives 3 / 7 ≈ 0.43.
        return d.toDouble() / maxOf(a.length, b.length)
    }

    /**
     * An empty JSON array also reads as not loaded.
     */
    val isCatalogLoaded: Boolean get() = catalog.isNotEmpty()
}
