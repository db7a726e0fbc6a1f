package com.lanbenix.bookscan.model

import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Byte-level BPE tokenizer read from a Hugging Face tokenizer.json (model.vocab, model.merges,
 * added_tokens), as the Florence-2 / BART models use it.
 *
 * Encoding keeps added tokens found in the text whole; the rest is split by the byte-level
 * pre-tokenizer, each piece's UTF-8 bytes are mapped to printable characters, merged by merge
 * rank and looked up in the vocab. Decoding reverses the byte mapping.
 */
class BpeTokenizer(file: File) {

    class Encoding(val ids: LongArray)

    private val vocab = HashMap<String, Int>()
    private val idToToken = HashMap<Int, String>()
    private val mergeRanks = HashMap<Pair<String, String>, Int>()
    private val addedTokens = HashMap<String, Int>()
    private val specialIds = HashSet<Int>()
    private val cache = HashMap<String, List<String>>()
    private val addedPattern: Regex?
    private val unkId: Int?

    init {
        val root = JsonParser.parseString(file.readText()).asJsonObject
        val model = root.getAsJsonObject("model")
        for ((token, id) in model.getAsJsonObject("vocab").entrySet()) {
            vocab[token] = id.asInt
            idToToken[id.asInt] = token
        }
        // Merges come as "a b" strings or, in newer files, as [a, b] pairs; list order is rank.
        model.getAsJsonArray("merges").forEachIndexed { rank, merge ->
            val pair = if (merge.isJsonArray) {
                merge.asJsonArray.let { it[0].asString to it[1].asString }
            } else {
                merge.asString.split(" ", limit = 2).let { it[0] to it[1] }
            }
            mergeRanks[pair] = rank
        }
        root.getAsJsonArray("added_tokens")?.forEach { element ->
            val token = element.asJsonObject
            val id = token["id"].asInt
            val content = token["content"].asString
            addedTokens[content] = id
            idToToken[id] = content
            if (token["special"]?.asBoolean == true) specialIds += id
        }
        // Longest first, so an added token that contains another one wins.
        addedPattern = addedTokens.keys.sortedByDescending { it.length }
            .takeIf { it.isNotEmpty() }
            ?.joinToString("|") { Regex.escape(it) }
            ?.let { Regex(it) }
        unkId = model["unk_token"]?.takeIf { !it.isJsonNull }?.asString?.let { tokenId(it) }
    }

    private fun tokenId(token: String): Int? = addedTokens[token] ?: vocab[token]

    fun encode(text: String, addBos: Boolean = true, addEos: Boolean = true): Encoding {
        val ids = ArrayList<Long>()
        if (addBos) tokenId(BOS)?.let { ids += it.toLong() }
        var start = 0
        val matches = addedPattern?.findAll(text) ?: emptySequence()
        for (match in matches) {
            encodePlain(text.substring(start, match.range.first), ids)
            ids += addedTokens.getValue(match.value).toLong()
            start = match.range.last + 1
        }
        encodePlain(text.substring(start), ids)
        if (addEos) tokenId(EOS)?.let { ids += it.toLong() }
        return Encoding(ids.toLongArray())
    }

    private fun encodePlain(text: String, ids: MutableList<Long>) {
        for (word in PRE_TOKENIZER.findAll(text)) {
            val mapped = word.value.toByteArray(Charsets.UTF_8)
                .joinToString("") { BYTE_TO_CHAR[it.toInt() and 0xFF].toString() }
            for (token in bpe(mapped)) {
                (vocab[token] ?: unkId)?.let { ids += it.toLong() }
            }
        }
    }

    /** Merges the lowest-ranked adjacent pair until no pair of the word has a rank. */
    private fun bpe(word: String): List<String> = cache.getOrPut(word) {
        var parts = word.map { it.toString() }
        while (parts.size > 1) {
            val best = parts.zipWithNext().minByOrNull { mergeRanks[it] ?: Int.MAX_VALUE } ?: break
            if (best !in mergeRanks) break
            val merged = ArrayList<String>(parts.size)
            var i = 0
            while (i < parts.size) {
                if (i < parts.size - 1 && parts[i] == best.first && parts[i + 1] == best.second) {
                    merged += best.first + best.second
                    i += 2
                } else {
                    merged += parts[i]
                    i++
                }
            }
            parts = merged
        }
        parts
    }

    fun decode(ids: LongArray, skipSpecial: Boolean = true): String {
        val out = ByteArrayOutputStream()
        for (id in ids) {
            val token = idToToken[id.toInt()] ?: continue
            when {
                id.toInt() in specialIds && skipSpecial -> Unit
                token in addedTokens -> out.write(token.toByteArray(Charsets.UTF_8))
                else -> for (c in token) CHAR_TO_BYTE[c]?.let { out.write(it) }
            }
        }
        return out.toString(Charsets.UTF_8.name())
    }

    fun close() {
        cache.clear()
    }

    companion object {
        private const val BOS = "<s>"
        private const val EOS = "</s>"

        /** GPT-2's byte-level split: contractions, letters, digits, other symbols, spaces. */
        private val PRE_TOKENIZER =
            Regex("""'s|'t|'re|'ve|'m|'ll|'d| ?\p{L}+| ?\p{N}+| ?[^\s\p{L}\p{N}]+|\s+(?!\S)|\s+""")

        /** Printable bytes map to themselves; the others to the code points from 256 up. */
        private val BYTE_TO_CHAR: CharArray = CharArray(256).also { table ->
            val printable = ('!'..'~') + ('¡'..'¬') + ('®'..'ÿ')
            var next = 256
            for (b in 0 until 256) {
                table[b] = if (b.toChar() in printable) b.toChar() else (next++).toChar()
            }
        }
        private val CHAR_TO_BYTE: Map<Char, Int> =
            BYTE_TO_CHAR.withIndex().associate { (b, c) -> c to b }
    }
}
