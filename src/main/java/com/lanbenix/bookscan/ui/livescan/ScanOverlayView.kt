/*
 * Draws a live-scan overlay on the camera preview: a sweeping beam with a stage badge while
 * analysis runs, outlines around detected books, and a stack of cards at the bottom. Callers push
 * detections through addDetection, which replaces matching cards, starts a slide-in animator keyed
 * by card identity, and arms cleanupRunnable. That runnable polls until the list is empty,
 * dropping cards past their fade. updateScanState toggles an endless beam animator,
 * setThumbnailBounds confines the beam and places the badge, and onDraw reads all this shared
 * state each frame. clearAll cancels every animator and callback.
 */
package com.lanbenix.bookscan.ui.livescan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.google.android.material.R
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * Custom View that draws three layers on top of the live camera preview:
 *
 * 1. An analysis beam and stage badge while a scan is running
 * 2. Accumulating cards at the bottom (title, author, EXISTS badge)
 * 3. Bounding-box outlines around each recognized book in the camera frame.
 *
 * Each detection fades out by [DISPLAY_DURATION_MS] and is removed shortly after.
 */
class ScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    // ── detection state ──────────────────────────────────────────────────────
    private val overlays = mutableListOf<DetectedBookOverlay>()

    // ── analysis / progress beam ──────────────────────────────────────────────
    private var thumbnailBounds: RectF? = null
    private var isAnalyzing = false
    /**
     * Only chooses the badge text; it is stored on every updateScanState call, even when the
     * analyzing flag does not change.
     */
    private var scanProgress = 0          // 0–100
    private var beamAnimator: ValueAnimator? = null
    private var beamFraction = 0f         // repeating 0→1 sweep
    private var beamShader: LinearGradient? = null
    /**
     * Setting this to -1 forces a rebuild on the next draw, because a rounded width compared
     * against it will not match.
     */
    private var shaderWidth = 0           // tracked to rebuild shader on size change

    /**
     * Resolved once at construction from the theme, with cyan as the fallback; it is the opaque
     * centre colour of the beam gradient.
     */
    private val primaryColor =
        MaterialColors.getColor(context, R.attr.colorPrimary, Color.CYAN)

    private val beamPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // ── config ───────────────────────────────────────────────────────────────
    private val DISPLAY_DURATION_MS = 4_000L
    /**
     * Fading takes the last 600 ms of the 4000 ms display. Cleanup then waits another 600 ms
     * before removing the card.
     */
    private val FADE_DURATION_MS = 600L
    private val ITEM_HEIGHT_DP = 64f
    private val PADDING_DP = 8f

    // ── sizing ───────────────────────────────────────────────────────────────
    private val density = context.resources.displayMetrics.density
    /**
     * With density 2 a card is 128 px tall and padding is 16 px.
     */
    private val itemHeight = ITEM_HEIGHT_DP * density
    private val padding = PADDING_DP * density

    // ── paints ───────────────────────────────────────────────────────────────
    // Stage badge
    private val stageBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // onDraw overwrites this alpha with 200 before each badge draw.
        color = Color.parseColor("#BB000000")
    }
    private val stageTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 13f * density
        isFakeBoldText = true
        color = Color.WHITE
    }

    // Bounding-box outlines
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
    }

    // Card layers
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14f * density
        isFakeBoldText = true
        color = Color.WHITE
    }
    private val authorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12f * density
        color = Color.WHITE
    }
    private val existsBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // The alpha in this colour only lasts until the first draw, because each card resets it to
        // its own fade alpha.
        color = Color.parseColor("#88FF9800")
    }
    private val existsTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 11f * density
        isFakeBoldText = true
        color = Color.WHITE
    }

    // ── public API ───────────────────────────────────────────────────────────

    fun addDetection(overlay: DetectedBookOverlay) {
        // Replace any existing open card for the same book (re-detection update), with its slide.
        overlays.filter { it.title == overlay.title && it.author == overlay.author }.forEach { animators.remove(it)?.cancel() }
        // Matching is by title and author only, so every earlier card for that book is dropped.
        // Its animator is cancelled first, since the identity key is lost once the card is
        // removed.
        overlays.removeAll { it.title == overlay.title && it.author == overlay.author }

        // Start below the visible area so the card slides in from the bottom.
        val entering = overlay.copy(animY = height.toFloat())
        // Appended last, so the reversed loop in onDraw draws it at the very bottom.
        overlays.add(entering)

        // Animate the slide-in.
        val animator = ValueAnimator.ofFloat(entering.animY, 0f).apply {
            duration = 350
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                // Looked up by identity and moved in place: animY takes part in equals.
                val idx = overlays.indexOfFirst { card -> card === entering }
                if (idx >= 0) {
                    overlays[idx].animY = it.animatedValue as Float
                    invalidate()
                }
            }
        }
        animators[entering] = animator
        animator.start()

        // Removing the callback first keeps only one cleanup chain pending. That chain first
        // checks after 500 ms, then every 100 ms.
        removeCallbacks(cleanupRunnable)
        postDelayed(cleanupRunnable, 500)
    }

    fun setThumbnailBounds(bounds: RectF?) {
        thumbnailBounds = bounds
        shaderWidth = -1   // invalidate shader so it is rebuilt to the new width
        invalidate()
    }

    /**
     * The animator is created only when the flag changes, so repeated true calls do not stack
     * beams.
     */
    fun updateScanState(analyzing: Boolean, progress: Int) {
        scanProgress = progress
        if (analyzing == isAnalyzing) {
            return
        }
        isAnalyzing = analyzing
        if (analyzing) {
            beamAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1_800
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { 
                    beamFraction = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            // beamFraction keeps its last value, but no beam is drawn until a new animator
            // restarts it from 0.
            beamAnimator?.cancel()
            beamAnimator = null
            invalidate()
        }
    }

    /**
     * A card expires once its age passes 4600 ms. The chain reposts itself only while cards
     * remain, so it stops when the list empties and addDetection restarts it.
     */
    private val cleanupRunnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val expired = overlays.filter {
                now - it.startTime > DISPLAY_DURATION_MS + FADE_DURATION_MS
            }
            if (expired.isNotEmpty()) {
                expired.forEach { old ->
                    // Cancel any in-progress slide animation for this card.
                    animators.remove(old)?.cancel()
                }
                overlays.removeAll(expired.toSet())
                invalidate()
            }
            if (overlays.isNotEmpty()) postDelayed(this, 100)
        }
    }

    /** One animator per card for the vertical slide-up, keyed by identity as animY changes. */
    private val animators = java.util.IdentityHashMap<DetectedBookOverlay, ValueAnimator>()

    /**
     * scanProgress and beamFraction are left as they are. Because isAnalyzing resets to false, the
     * next updateScanState(true) starts a fresh beam.
     */
    fun clearAll() {
        beamAnimator?.cancel()
        beamAnimator = null
        isAnalyzing = false
        thumbnailBounds = null
        animators.values.forEach { it.cancel() }
        animators.clear()
        overlays.clear()
        removeCallbacks(cleanupRunnable)
        invalidate()
    }

    // ── drawing ──────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Sampled once per frame, so every card's fade uses the same instant.
        val now = System.currentTimeMillis()
        
        // 1. Draw Analysis Beam & Progress
        if (isAnalyzing) {
            // Use thumbnail bounds if available, otherwise fall back to view bounds.
            val bL = thumbnailBounds?.left ?: 0f
            val bR = thumbnailBounds?.right ?: width.toFloat()
            val bT = thumbnailBounds?.top ?: 0f
            val bB = thumbnailBounds?.bottom ?: height.toFloat()
            // The shader is rebuilt only when this rounded width differs from shaderWidth or no
            // shader exists yet.
            val bW = (bR - bL).roundToInt()

            if (beamShader == null || shaderWidth != bW) {
                shaderWidth = bW
                // Keeps the RGB bits and clears the alpha byte, so the gradient fades from
                // transparent at both edges to primaryColor in the middle.
                val transpCol = primaryColor and 0x00FFFFFF
                beamShader = LinearGradient(
                    bL, 0f, bR, 0f,
                    intArrayOf(transpCol, primaryColor, transpCol),
                    null, Shader.TileMode.CLAMP
                )
            }

            // fraction 0→1 maps to bT→bB, then restarts at the top
            // With bT = 100, bB = 500 and fraction 0.25, the beam centre sits at y = 200.
            val beamY = bT + beamFraction * (bB - bT)
            // The beam is 5 dp tall, centred on beamY, so it pokes half its height past the top
            // and bottom edges at the ends of the sweep.
            val beamH = 5f * density

            beamPaint.shader = beamShader
            beamPaint.alpha = 210
            
            // Clip to bounds if bounds exist
            if (thumbnailBounds != null) {
                canvas.save()
                // Clipping stops that overhang from drawing outside the thumbnail; save and
                // restore keep the clip from affecting the cards.
                canvas.clipRect(thumbnailBounds!!)
            }
            
            canvas.drawRect(bL, beamY - beamH / 2f, bR, beamY + beamH / 2f, beamPaint)
            
            if (thumbnailBounds != null) {
                canvas.restore()
            }

            // Stage badge: [ instruction text ]
            val stage = when {
                // For example, progress 60 reads "Decoding… 60%", and anything from 95 up reads
                // "Matching…".
                scanProgress < 25 -> "Analyzing image…"
                scanProgress < 50 -> "Encoding…"
                scanProgress < 95 -> "Decoding… $scanProgress%"
                else -> "Matching…"
            }
            val hPad = 10f * density
            val labelW = stageTextPaint.measureText(stage) + (hPad * 2)
            val labelH = stageTextPaint.textSize + hPad
            
            val labelX: Float
            val labelY: Float
            
            if (thumbnailBounds != null) {
                // Centred under the thumbnail but never left of bL plus padding. With bL 100, bR
                // 300, labelW 250 and density 2, the centred value 75 becomes 116.
                labelX = ((bL + bR - labelW) / 2f).coerceAtLeast(bL + padding)
                labelY = bB + padding / 2f
            } else {
                labelX = (width - labelW) / 2f
                labelY = padding * 2f
            }
            
            val labelRect = RectF(labelX, labelY, labelX + labelW, labelY + labelH)
            
            stageBgPaint.alpha = 200
            canvas.drawRoundRect(labelRect, labelH / 2f, labelH / 2f, stageBgPaint)
            stageTextPaint.alpha = 230
            // Adding half of (hPad minus descent) below the text size roughly centres the glyphs
            // vertically in the pill.
            canvas.drawText(stage, labelRect.left + hPad, labelRect.top + stageTextPaint.textSize + (hPad - stageTextPaint.descent()) / 2f, stageTextPaint)
        }

        // 2. Draw bounding-box outlines
        for (overlay in overlays) {
            // Detections without a box still get a card but no outline.
            val box = overlay.boundingBox ?: continue
            val alpha = computeAlpha(overlay, now)
            boxPaint.color = overlay.color
            boxPaint.alpha = alpha
            canvas.drawRect(box, boxPaint)
        }

        // 3. Draw info cards at bottom
        var baseY = height - padding

        // Reversed order puts the newest card at the bottom, with older cards stacked upward.
        for (i in overlays.indices.reversed()) {
            val overlay = overlays[i]
            val alpha = computeAlpha(overlay, now)

            // Natural stacked position, then slide offset.
            val top = baseY - itemHeight + overlay.animY
            val left = padding
            val right = width - padding

            // Background card
            bgPaint.color = overlay.color
            // The background runs at 75% of the text alpha, which is 165 while fully visible.
            bgPaint.alpha = (alpha * 0.75f).toInt()
            canvas.drawRoundRect(left, top, right, top + itemHeight, 8f * density, 8f * density, bgPaint)

            // Text
            titlePaint.alpha = alpha
            val titleX = left + padding
            val titleY = top + padding + titlePaint.textSize
            // Truncated by character count, not by measured width, so long text can still run
            // under the badge.
            canvas.drawText(overlay.title.take(45), titleX, titleY, titlePaint)

            authorPaint.alpha = alpha
            val authorY = titleY + authorPaint.textSize + (2f * density)
            // Truncation happens before the blank check, so only authors that are blank from the
            // start get the placeholder.
            val authorStr = overlay.author.take(45).ifBlank { "Unknown author" }
            canvas.drawText(authorStr, titleX, authorY, authorPaint)

            // EXISTS badge on the right
            if (overlay.exists) {
                val badgeText = "EXISTS"
                val textW = existsTextPaint.measureText(badgeText)
                val badgeW = textW + (padding * 2)
                val badgeH = existsTextPaint.textSize + (padding)
                // Right-aligned, with one padding gap inside the card edge.
                val badgeX = right - badgeW - padding
                val badgeY = top + (padding / 2)

                existsBgPaint.alpha = alpha
                canvas.drawRoundRect(badgeX, badgeY, badgeX + badgeW, badgeY + badgeH, 4f * density, 4f * density, existsBgPaint)

                existsTextPaint.alpha = alpha
                canvas.drawText(badgeText, badgeX + padding, badgeY + existsTextPaint.textSize, existsTextPaint)
            }

            // Move up for the next (older) card, leaving a padding gap.
            baseY = top - padding
        }
    }

    /**
     * Returns 220 until 3400 ms, then falls linearly to 0 at 4000 ms; for example, age 3700 gives
     * t 0.5 and alpha 110. Cards at 0 stay in the list until cleanup passes 4600 ms.
     */
    private fun computeAlpha(overlay: DetectedBookOverlay, now: Long): Int {
        val age = now - overlay.startTime
        val baseAlpha = 220
        return when {
            age < DISPLAY_DURATION_MS - FADE_DURATION_MS -> baseAlpha
            age < DISPLAY_DURATION_MS -> {
                val t = (age - (DISPLAY_DURATION_MS - FADE_DURATION_MS)) / FADE_DURATION_MS.toFloat()
                (baseAlpha * (1f - t)).toInt().coerceAtLeast(0)
            }
            else -> 0
        }
    }
}
