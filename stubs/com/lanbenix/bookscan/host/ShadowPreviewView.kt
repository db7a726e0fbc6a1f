// Stand-in for the camera, a device: a Robolectric shadow that gives CameraX's
// PreviewView.getBitmap() the frame of the image file named by the JVM property
// bookscan.camera.frame (null without it, as a preview with no frame yet).
package com.lanbenix.bookscan.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.view.PreviewView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

@Implements(PreviewView::class)
class ShadowPreviewView : ShadowViewGroup() {
    @Implementation
    fun getBitmap(): Bitmap? = System.getProperty(FRAME_PROPERTY)?.let { BitmapFactory.decodeFile(it) }

    companion object {
        const val FRAME_PROPERTY = "bookscan.camera.frame"
    }
}
