/*
 * Exercises BookRecognizer and FuzzyMatcher against a pack unzipped into a new temporary folder
 * for each test instance. Recognising a blank photo returns the books the pack's model reads, with
 * progress ending at 100, while a cancel flag already set or a closed recognizer yields an empty
 * list. The matcher maps titles or authors one letter off to catalogue entries and rejects unknown
 * books.
 */
package com.lanbenix.bookscan.model

import android.graphics.Bitmap
import com.lanbenix.bookscan.host.StandInPack
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookRecognizerTest {
    /**
     * Entries are read until nextEntry returns null; copyTo stops at the end of the current entry,
     * and parent folders are made first for nested names.
     */
    private val packDir: File = Files.createTempDirectory("pack").toFile().also { dir ->
        ZipInputStream(StandInPack.zip().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                File(dir, entry.name).apply { parentFile!!.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
    }

    private val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    @Test
    fun recognisesAndParsesTheBooksThePackModelReads() {
        val recognizer = BookRecognizer(packDir)
        val progress = mutableListOf<Int>()
        val books = recognizer.recognise(photo) { progress += it }
        recognizer.close()
        // These are the strings as the model reads them, before any catalogue matching.
        assertEquals(
            listOf("Pride and Prejudise" to "Jane Austen", "Moby Dick" to "Herman Melvile"),
            books.map { it.title to it.author }
        )
        // Only the last reported value is checked, and it must be 100.
        assertEquals(100, progress.last())
    }

    @Test
    fun aCancelledOrClosedRecognizerReturnsNothing() {
        val recognizer = BookRecognizer(packDir)
        // A flag passed already true makes the call return no books.
        assertEquals(emptyList<BookRecognizer.RawBook>(), recognizer.recognise(photo, AtomicBoolean(true)))
        recognizer.close()
        assertEquals(emptyList<BookRecognizer.RawBook>(), recognizer.recognise(photo))
    }

    @Test
    fun fuzzyMatcherFindsANearMissButNotAFarOne() {
        val matcher = FuzzyMatcher(File(packDir, "books.json"))
        // One wrong letter in the title still finds the entry, whose ISBN, source and year come
        // from books.json.
        val match = matcher.match("Pride and Prejudise", "Jane Austen")!!
        assertEquals(FuzzyMatcher.BookMatch("Pride and Prejudice", "Jane Austen", "9780141439518", "gutenberg", 1813), match)
        assertEquals("Moby Dick", matcher.match("Moby Dick", "Herman Melvile")!!.title)
        assertNull(matcher.match("A Brief History of Time", "Stephen Hawking"))
        // A lowercase query finds both Austen books; sorting removes any dependence on result
        // order.
        assertEquals(listOf("Emma", "Pride and Prejudice"), matcher.search("austen").map { it.title }.sorted())
    }
}
