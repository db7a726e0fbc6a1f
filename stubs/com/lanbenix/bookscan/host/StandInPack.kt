// Stand-in for a downloadable language pack and its on-device Florence-2 model, which cannot be
// had here. The pack is the text in stubs/pack (catalog, model meta, tokenizer) plus four tiny
// ONNX graphs written here by encoding the ONNX protobuf by hand (no ONNX package is served):
//   vision_encoder  pixel_values [1,3,H,W] -> GlobalAveragePool, Reshape, MatMul -> [1,1,D]
//   embed_tokens    input_ids [1,T] -> Gather over an embedding table -> [1,T,D]
//   encoder_model   inputs_embeds, attention_mask -> Identity -> [1,S,D]
//   decoder_model   input_ids, encoder_hidden_states, encoder_attention_mask -> logits [1,T,V],
//                   Gather over a table whose row i is one-hot on the token after position i,
//                   so a greedy decode spells stubs/pack/recognised.txt, then </s>.
// The app's own code does the rest: pre-processing, tokenizing, running, decoding, parsing.
package com.lanbenix.bookscan.host

import com.google.gson.JsonParser
import com.lanbenix.bookscan.model.BpeTokenizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object StandInPack {
    val dir = File("stubs/pack")
    private const val HIDDEN = 8
    private const val FLOAT = 1L
    private const val INT64 = 7L

    /** The pack as the server sends it: books.json, model_meta.json, tokenizer/, onnx/. */
    fun zip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (name in listOf("books.json", "model_meta.json", "tokenizer/tokenizer.json")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(File(dir, name).readBytes())
            }
            for ((name, bytes) in models()) {
                zip.putNextEntry(ZipEntry("onnx/$name.onnx"))
                zip.write(bytes)
            }
        }
        return out.toByteArray()
    }

    private fun models(): Map<String, ByteArray> {
        val tokenizerFile = File(dir, "tokenizer/tokenizer.json")
        val vocab = JsonParser.parseString(tokenizerFile.readText()).asJsonObject["model"].asJsonObject["vocab"]
        val vocabSize = vocab.asJsonObject.entrySet().maxOf { it.value.asInt } + 1
        val text = File(dir, "recognised.txt").readText().trim()
        val tokenizer = BpeTokenizer(tokenizerFile)
        // The tokens after BOS, then EOS; row i of the table picks the token after position i.
        val target = tokenizer.encode(text, addBos = false, addEos = true).ids
        tokenizer.close()
        val next = FloatArray(target.size * vocabSize)
        target.forEachIndexed { i, id -> next[i * vocabSize + id.toInt()] = 1f }

        val vision = model {
            input("pixel_values", FLOAT, 1L, 3L, "height", "width")
            output("image_features", FLOAT, 1L, 1L, HIDDEN.toLong())
            int64("shape", longArrayOf(3), longArrayOf(1, 1, 3))
            float("projection", longArrayOf(3, HIDDEN.toLong()), FloatArray(3 * HIDDEN) { (it % 5) / 5f })
            node("GlobalAveragePool", listOf("pixel_values"), "pooled")
            node("Reshape", listOf("pooled", "shape"), "flat")
            node("MatMul", listOf("flat", "projection"), "image_features")
        }
        val embed = model {
            input("input_ids", INT64, 1L, "tokens")
            output("inputs_embeds", FLOAT, 1L, "tokens", HIDDEN.toLong())
            float("table", longArrayOf(vocabSize.toLong(), HIDDEN.toLong()), FloatArray(vocabSize * HIDDEN) { (it % 7) / 7f })
            node("Gather", listOf("table", "input_ids"), "inputs_embeds")
        }
        val encoder = model {
            input("inputs_embeds", FLOAT, 1L, "sequence", HIDDEN.toLong())
            input("attention_mask", INT64, 1L, "sequence")
            output("last_hidden_state", FLOAT, 1L, "sequence", HIDDEN.toLong())
            node("Identity", listOf("inputs_embeds"), "last_hidden_state")
        }
        val decoder = model {
            input("input_ids", INT64, 1L, "tokens")
            input("encoder_hidden_states", FLOAT, 1L, "sequence", HIDDEN.toLong())
            input("encoder_attention_mask", INT64, 1L, "sequence")
            output("logits", FLOAT, 1L, "tokens", vocabSize.toLong())
            int64("zero", longArrayOf(), longArrayOf(0))
            int64("one", longArrayOf(), longArrayOf(1))
            float("next", longArrayOf(target.size.toLong(), vocabSize.toLong()), next)
            // Positions 0..T-1 from the ids' shape: (ids * 0 + 1), summed along the tokens, less 1.
            node("Mul", listOf("input_ids", "zero"), "zeros")
            node("Add", listOf("zeros", "one"), "ones")
            node("CumSum", listOf("ones", "one"), "counts")
            node("Sub", listOf("counts", "one"), "positions")
            node("Gather", listOf("next", "positions"), "logits")
        }
        return mapOf("vision_encoder" to vision, "embed_tokens" to embed,
            "encoder_model" to encoder, "decoder_model" to decoder)
    }

    // ── ONNX protobuf, by hand ──────────────────────────────────────────────────

    private class Proto {
        val out = ByteArrayOutputStream()

        fun varint(value: Long) {
            var v = value
            while (v and 0x7FL.inv() != 0L) {
                out.write(((v and 0x7F) or 0x80).toInt())
                v = v ushr 7
            }
            out.write(v.toInt())
        }

        fun int(field: Int, value: Long) {
            varint((field shl 3).toLong())
            varint(value)
        }

        fun bytes(field: Int, value: ByteArray) {
            varint(((field shl 3) or 2).toLong())
            varint(value.size.toLong())
            out.write(value)
        }

        fun string(field: Int, value: String) = bytes(field, value.toByteArray())

        fun message(field: Int, build: Proto.() -> Unit) = bytes(field, Proto().apply(build).out.toByteArray())
    }

    /** GraphProto fields: node 1, name 2, initializer 5, input 11, output 12. */
    private class Graph(val proto: Proto) {
        fun node(op: String, inputs: List<String>, output: String) = proto.message(1) {
            inputs.forEach { string(1, it) }
            string(2, output)
            string(4, op)
        }

        fun input(name: String, type: Long, vararg dims: Any) = valueInfo(11, name, type, dims)
        fun output(name: String, type: Long, vararg dims: Any) = valueInfo(12, name, type, dims)

        private fun valueInfo(field: Int, name: String, type: Long, dims: Array<out Any>) = proto.message(field) {
            string(1, name)
            message(2) {
                message(1) {
                    int(1, type)
                    message(2) { dims.forEach { d -> message(1) { if (d is Long) int(1, d) else string(2, d as String) } } }
                }
            }
        }

        fun float(name: String, dims: LongArray, data: FloatArray) =
            tensor(name, dims, FLOAT, ByteBuffer.allocate(data.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { data.forEach { putFloat(it) } }.array())

        fun int64(name: String, dims: LongArray, data: LongArray) =
            tensor(name, dims, INT64, ByteBuffer.allocate(data.size * 8).order(ByteOrder.LITTLE_ENDIAN).apply { data.forEach { putLong(it) } }.array())

        /** TensorProto: dims 1, data_type 2, name 8, raw_data 9. */
        private fun tensor(name: String, dims: LongArray, type: Long, raw: ByteArray) = proto.message(5) {
            dims.forEach { int(1, it) }
            int(2, type)
            string(8, name)
            bytes(9, raw)
        }
    }

    /** ModelProto: ir_version 1, producer_name 2, graph 7, opset_import 8 (default domain, 13). */
    private fun model(build: Graph.() -> Unit): ByteArray = Proto().apply {
        int(1, 8)
        string(2, "bookscan-stubs")
        message(7) {
            string(2, "stand_in")
            Graph(this).build()
        }
        message(8) { int(2, 13) }
    }.out.toByteArray()
}
