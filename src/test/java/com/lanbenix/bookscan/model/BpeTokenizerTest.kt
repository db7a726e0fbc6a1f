package com.lanbenix.bookscan.model

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class BpeTokenizerTest {
    private val tokenizer = BpeTokenizer(File(javaClass.getResource("/tokenizer/tokenizer.json")!!.toURI()))

    @Test
    fun mergesApplyByRankNotByPosition() {
        // "l o" outranks "o w", so lo, er, low and then lower form; merging "o w" first would
        // leave l + ow + er, which no merge joins.
        assertArrayEquals(longArrayOf(22), tokenizer.encode("lower", addBos = false, addEos = false).ids)
    }

    @Test
    fun addedTokenStaysWholeAndSpecialsAreSkippedOnDecode() {
        val ids = tokenizer.encode("<OCR>lower", addBos = true, addEos = true).ids
        assertArrayEquals(longArrayOf(0, 20, 22, 2), ids)
        assertEquals("lower", tokenizer.decode(ids, skipSpecial = true))
        assertEquals("<s><OCR>lower</s>", tokenizer.decode(ids, skipSpecial = false))
    }

    @Test
    fun nonAsciiRoundTripsThroughBytes() {
        val ids = tokenizer.encode("café", addBos = false, addEos = false).ids
        assertArrayEquals(longArrayOf(10, 11, 12, 19), ids)
        assertEquals("café caf", tokenizer.decode(ids + tokenizer.encode(" caf", false, false).ids))
    }
}
