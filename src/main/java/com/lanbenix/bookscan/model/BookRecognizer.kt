/*
 * Turns a photo into a list of book title and author pairs using four ONNX sessions and a BPE
 * tokenizer. Construction loads everything when the model directory is present; otherwise, or
 * after close, recognise returns an empty list. recognise resizes and normalises the image,
 * encodes it, and appends the embedded prompt tokens after the image features. It runs the encoder
 * over that combined sequence, then repeatedly runs the decoder over the whole token prefix,
 * picking the top token until EOS or 256 steps. The decoded text is split into records and fields.
 */
package com.lanbenix.bookscan.model

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * On-device book recognition using Florence-2, running via ONNX Runtime.
 *
 * Pipeline (4 ONNX models + BPE tokenizer):
 *   bitmap → vision_encoder → embed_tokens(prompt) → concat →
 *   encoder_model → greedy decode loop (decoder_model) → parse
 *
 * Default models directory layout:
 *   <modelDir>/onnx/vision_encoder.onnx
 *   <modelDir>/onnx/embed_tokens.onnx
 *   <modelDir>/onnx/encoder_model.onnx
 *   <modelDir>/onnx/decoder_model.onnx
 *   <modelDir>/tokenizer/tokenizer.json
 *   <modelDir>/model_meta.json
 */
class BookRecognizer(private val modelDir: File) {

    private val TAG = "BookRecognizer"
    private val gson = Gson()
    /**
     * This single environment creates every session and every input tensor below.
     */
    private val ortEnv: OrtEnvironment = OrtEnvironment.getEnvironment()

    /**
     * These handles stay null if loading is skipped or throws partway, and recognise treats any
     * null as "disabled", so a partial load disables recognition too.
     */
    private var visionEncoder: OrtSession? = null
    private var embedTokens: OrtSession? = null
    private var encoderModel: OrtSession? = null
    private var decoderModel: OrtSession? = null
    private var tokenizer: BpeTokenizer? = null
    private var prompt: String = ""

    /**
     * The vision encoder takes a fixed 768x768 square, so images of other aspect ratios are
     * stretched rather than padded.
     */
    private val IMAGE_SIZE = 768
    /**
     * Applied per channel after scaling bytes to 0..1; a red byte of 255 becomes (1 - 0.485) /
     * 0.229 ≈ 2.249, and 0 becomes about -2.118.
     */
    private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val STD  = floatArrayOf(0.229f, 0.224f, 0.225f)

    /**
     * Load failures are logged rather than thrown, so construction still succeeds with recognition
     * disabled.
     */
    init {
        if (isModelAvailable()) {
            try { loadModel() }
            catch (e: Exception) { Log.e(TAG, "Failed to load ONNX model", e) }
        } else {
            Log.w(TAG, "ONNX model not found in ${modelDir.absolutePath}. Recognition disabled.")
        }
    }

    /**
     * This checks only for a directory named "onnx", while loadModel reads the model path from the
     * metadata's model_file.
     */
    fun isModelAvailable(): Boolean =
        File(modelDir, "onnx").isDirectory &&
        File(modelDir, "model_meta.json").exists()

    private fun loadModel() {
        val meta = gson.fromJson(File(modelDir, "model_meta.json").readText(), ModelMeta::class.java)
        prompt = meta.prompt

        // trimEnd strips the trailing slash of the default "onnx/" before it is used as a
        // directory.
        val onnxDir  = File(modelDir, meta.model_file.trimEnd('/'))
        val tokenizerDir = File(modelDir, meta.tokenizer_dir)

        // Sessions are created in order; if a later one throws, earlier ones stay assigned.
        visionEncoder = ortEnv.createSession(File(onnxDir, "vision_encoder.onnx").absolutePath)
        embedTokens   = ortEnv.createSession(File(onnxDir, "embed_tokens.onnx").absolutePath)
        encoderModel  = ortEnv.createSession(File(onnxDir, "encoder_model.onnx").absolutePath)
        decoderModel  = ortEnv.createSession(File(onnxDir, "decoder_model.onnx").absolutePath)
        tokenizer     = BpeTokenizer(File(tokenizerDir, "tokenizer.json"))

        Log.i(TAG, "Florence-2 ONNX model loaded from ${modelDir.absolutePath}")
    }

    /**
     * Run book recognition on [bitmap].
     *
     * @param cancelled set this to true from any thread to abort generation early.
     * @param onProgress called periodically with a progress percentage (0-100) during recognition.
     */
    fun recognise(
        bitmap: Bitmap,
        cancelled: AtomicBoolean = AtomicBoolean(false),
        onProgress: (Int) -> Unit = {}
    ): List<RawBook> {
        // The fields are copied to locals so the rest of the call works on non-null values.
        val ve = visionEncoder ?: return emptyList()
        val et = embedTokens   ?: return emptyList()
        val enc = encoderModel ?: return emptyList()
        val dec = decoderModel ?: return emptyList()
        val tok = tokenizer    ?: return emptyList()

        return try {
            // 1. Vision encoding
            if (cancelled.get()) return emptyList()
            val imageFeatures = runVisionEncoder(ve, bitmap)
            onProgress(25)

            // 2. Tokenize + embed prompt
            if (cancelled.get()) return emptyList()
            val promptIds = tok.encode(prompt, addBos = true, addEos = false)
            val promptEmbeds = runEmbedTokens(et, promptIds.ids)
            onProgress(35)
            if (cancelled.get()) return emptyList()

            // 3. Concatenate image + prompt along token dimension
            val combined = imageFeatures + promptEmbeds

            // 4. Encoder
            val encoderStates = runEncoder(enc, combined)
            // Decode progress maps step s to 50 + s*45/256 in integer math: step 128 gives 72 and
            // the last step, 255, gives 94.
            onProgress(50)

            // 5. Greedy decode — progress 50→95%
            val decoderIds = greedyDecode(dec, encoderStates, combined.size.toLong(), cancelled) { step ->
                onProgress(50 + (step * 45 / MAX_DECODE_STEPS))
            }
            // greedyDecode returns its partial tokens when cancelled, so this check is what
            // discards them.
            if (cancelled.get()) return emptyList()

            // 6. De-tokenize, skipping special tokens
            val rawText = tok.decode(decoderIds.toLongArray(), skipSpecial = true)
            onProgress(100)

            parseOutput(rawText)
        } catch (e: Exception) {
            // Any failure in any stage, such as a tensor shape mismatch, ends up here, so callers
            // see the same empty list as for a photo with no books.
            Log.e(TAG, "Inference error", e)
            emptyList()
        }
    }

    // ── Vision encoder ────────────────────────────────────────────────────────

    private fun runVisionEncoder(session: OrtSession, bitmap: Bitmap): Array<FloatArray> {
        val input = preprocessBitmap(bitmap)
        val shape = longArrayOf(1, 3, IMAGE_SIZE.toLong(), IMAGE_SIZE.toLong())
        val tensor = OnnxTensor.createTensor(ortEnv, input, shape)
        tensor.use {
            session.run(mapOf("pixel_values" to it)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val out = (result[0] as OnnxTensor).value as Array<Array<FloatArray>>
                return out[0]
            }
        }
    }

    // ── Embed tokens ──────────────────────────────────────────────────────────

    private fun runEmbedTokens(session: OrtSession, tokenIds: LongArray): Array<FloatArray> {
        val shape = longArrayOf(1, tokenIds.size.toLong())
        // The tensor wraps the id array directly, with shape (1, number of ids).
        val tensor = OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(tokenIds), shape)
        tensor.use {
            session.run(mapOf("input_ids" to it)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val out = (result[0] as OnnxTensor).value as Array<Array<FloatArray>>
                return out[0]
            }
        }
    }

    // ── Encoder ───────────────────────────────────────────────────────────────

    private fun runEncoder(session: OrtSession, combined: Array<FloatArray>): FloatArray {
        val seqLen = combined.size.toLong()
        // The width is taken from the first row, so combined must be non-empty and every row is
        // assumed to have this width.
        val hiddenDim = combined[0].size.toLong()
        // Rows are copied in order, giving the row-major layout that the (1, seqLen, hiddenDim)
        // shape expects.
        val flat = FloatArray((seqLen * hiddenDim).toInt())
        var idx = 0
        for (row in combined) for (v in row) flat[idx++] = v

        // All ones: every position is attended and nothing is treated as padding.
        val maskArr = LongArray(seqLen.toInt()) { 1L }

        val embedsShape = longArrayOf(1, seqLen, hiddenDim)
        val maskShape   = longArrayOf(1, seqLen)

        OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(flat), embedsShape).use { embedsT ->
            OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(maskArr), maskShape).use { maskT ->
                session.run(mapOf(
                    "inputs_embeds"  to embedsT,
                    "attention_mask" to maskT
                )).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    val out = (result[0] as OnnxTensor).value as Array<Array<FloatArray>>
                    // Flatten back to (1, seqLen, hiddenDim)
                    val hiddenStates = out[0]
                    // The output is flattened using the input's length and width, so the encoder
                    // must keep the same shape; the flat array is what greedyDecode wraps on each
                    // step.
                    val flatOut = FloatArray((seqLen * hiddenDim).toInt())
                    var i = 0
                    for (row in hiddenStates) for (v in row) flatOut[i++] = v
                    return flatOut
                }
            }
        }
    }

    // ── Greedy decode loop ────────────────────────────────────────────────────

    private val EOS_ID = 2L
    // Decoding starts from BOS (0).
    private val BOS_ID = 0L
    private val MAX_DECODE_STEPS = 256

    private fun greedyDecode(
        session: OrtSession,
        encStatesFlat: FloatArray,
        seqLen: Long,
        cancelled: AtomicBoolean = AtomicBoolean(false),
        onStep: (Int) -> Unit = {}   // called with step index for % progress
    ): List<Long> {
        // Recovers the width by division; a flat length of 12 with seqLen 3 gives 4.
        val hiddenDim = encStatesFlat.size / seqLen
        val encMask   = LongArray(seqLen.toInt()) { 1L }
        // This list is both the decoder input and the result, and it starts with BOS, so the
        // result always begins with it.
        val tokens    = mutableListOf(BOS_ID)

        // With no cache, each step reruns the decoder over the full prefix; at most 256 tokens are
        // added after BOS.
        repeat(MAX_DECODE_STEPS) { step ->
            if (cancelled.get()) return tokens
            // Progress is reported before the run, so step 0 is reported before any token exists.
            onStep(step)
            val inputIds = tokens.toLongArray()
            val inputShape = longArrayOf(1, inputIds.size.toLong())
            val encShape   = longArrayOf(1, seqLen, hiddenDim)
            val maskShape  = longArrayOf(1, seqLen)

            // Note: cache_position is NOT passed to the decoder_model (no KV cache).
            OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(inputIds), inputShape).use { idsT ->
                OnnxTensor.createTensor(ortEnv, FloatBuffer.wrap(encStatesFlat), encShape).use { encT ->
                    OnnxTensor.createTensor(ortEnv, LongBuffer.wrap(encMask), maskShape).use { maskT ->
                        session.run(mapOf(
                            "input_ids"              to idsT,
                            "encoder_hidden_states"  to encT,
                            "encoder_attention_mask" to maskT
                        )).use { result ->
                            @Suppress("UNCHECKED_CAST")
                            val logits = (result[0] as OnnxTensor).value as Array<Array<FloatArray>>
                            // Logits are [batch][position][vocab]; the last position predicts the
                            // next token, e.g. with tokens [BOS, a] index 1 gives the third token.
                            val nextToken = argmax(logits[0][tokens.size - 1]).toLong()
                            // EOS ends decoding without being added to the result.
                            if (nextToken == EOS_ID) return tokens
                            tokens.add(nextToken)
                        }
                    }
                }
            }
        }
        // Reached only when all 256 steps produced a token other than EOS.
        return tokens
    }

    // ── Preprocessing ─────────────────────────────────────────────────────────

    private fun preprocessBitmap(bitmap: Bitmap): FloatBuffer {
        // With filtering on, this gives a smooth resize to the square input size.
        val scaled = Bitmap.createScaledBitmap(bitmap, IMAGE_SIZE, IMAGE_SIZE, true)
        val pixels = IntArray(IMAGE_SIZE * IMAGE_SIZE)
        scaled.getPixels(pixels, 0, IMAGE_SIZE, 0, 0, IMAGE_SIZE, IMAGE_SIZE)
        // createScaledBitmap can hand back the same instance when no resize is needed, so only a
        // new copy is recycled and the caller's bitmap is left intact.
        if (scaled != bitmap) scaled.recycle()

        val size = IMAGE_SIZE * IMAGE_SIZE
        // The buffer is filled in planar order, all red values, then all green, then all blue, to
        // match the NCHW shape; channels come from the ARGB int by shifting 16, 8 and 0 bits.
        val buf  = FloatBuffer.allocate(3 * size)

        // R plane
        for (p in pixels) buf.put(((p shr 16 and 0xFF) / 255f - MEAN[0]) / STD[0])
        // G plane
        for (p in pixels) buf.put(((p shr  8 and 0xFF) / 255f - MEAN[1]) / STD[1])
        // B plane
        for (p in pixels) buf.put(((p        and 0xFF) / 255f - MEAN[2]) / STD[2])

        // Writing moved the position to the end, so rewinding lets the tensor read from the start.
        buf.rewind()
        return buf
    }

    // ── Argmax ────────────────────────────────────────────────────────────────

    private fun argmax(logits: FloatArray): Int {
        // Ties keep the earliest index, and an empty array yields 0.
        var maxIdx = 0
        for (i in 1 until logits.size) if (logits[i] > logits[maxIdx]) maxIdx = i
        return maxIdx
    }

    // ── Output parser ─────────────────────────────────────────────────────────

    private val RECORD_SEP = " ;; "
    /**
     * The expected text is records separated by " ;; ", each being a title, then " | ", then an
     * author.
     */
    private val FIELD_SEP  = " | "

    private fun parseOutput(text: String): List<RawBook> {
        // Blank output means no books rather than one empty record.
        if (text.isBlank()) return emptyList()
        return text.split(RECORD_SEP).mapNotNull { record ->
            val parts = record.trim().split(FIELD_SEP, limit = 2)
            // Records with a blank title are dropped; "T1 | A1 ;; T2" gives (T1, A1) and (T2, "").
            val title = parts[0].trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // With limit 2, any later " | " stays inside the author.
            RawBook(title = title, author = parts.getOrNull(1)?.trim() ?: "")
        }
    }

    /**
     * Afterwards every handle is null, so recognise returns empty lists and a second close does
     * nothing; the shared environment is left open.
     */
    fun close() {
        visionEncoder?.close(); visionEncoder = null
        embedTokens?.close();   embedTokens   = null
        encoderModel?.close();  encoderModel  = null
        decoderModel?.close();  decoderModel  = null
        tokenizer?.close();     tokenizer     = null
    }

    // ── Models ────────────────────────────────────────────────────────────────

    private data class ModelMeta(
        val task_token: String = "",
        val prompt: String = "",
        val model_file: String = "onnx/",
        val tokenizer_dir: String = "tokenizer",
        val catalog_file: String = "books.json"
    )
    /**
     * parseOutput sets only title and author, so boundingBox stays null for results from
     * recognise.
     */
    data class RawBook(
        val title: String,
        val author: String,
        val boundingBox: RectF? = null
    )
}
