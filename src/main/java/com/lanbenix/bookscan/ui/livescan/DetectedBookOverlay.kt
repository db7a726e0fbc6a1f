/*
 * Describes one detected book to draw over the scan view. Only animY can change after
 * construction.
 */
package com.lanbenix.bookscan.ui.livescan

import android.graphics.RectF

data class DetectedBookOverlay(
    val title: String,
    val author: String,
    val exists: Boolean,
    val color: Int,
    val boundingBox: RectF?,
    val startTime: Long = System.currentTimeMillis(),
    var animY: Float = 0f
)
