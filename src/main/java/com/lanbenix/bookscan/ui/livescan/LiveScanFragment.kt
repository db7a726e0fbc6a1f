/*
 * Runs the camera preview and, on each capture press, hands the current frame to
 * LiveScanViewModel, while ScanOverlayView draws its state, detections and thumbnail. At start it
 * either binds the camera at once or first asks for camera and location permissions, and either
 * way it then tries, once per view model, to store the last known location for the session. Four
 * coroutines in the view's lifecycle scope collect the view model's flows: scan state with
 * progress, the captured display frame, detections, and messages. onDestroyView empties the
 * overlay before the binding is dropped.
 */
package com.lanbenix.bookscan.ui.livescan

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.RectF
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.lanbenix.bookscan.databinding.FragmentLiveScanBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Camera preview with a capture button: each captured frame is recognised by LiveScanViewModel,
 * and ScanOverlayView shows the analysis and one card per detected book.
 */
class LiveScanFragment : Fragment() {

    private var _binding: FragmentLiveScanBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, where _binding is set to null.
     */
    private val binding get() = _binding!!

    private val viewModel: LiveScanViewModel by viewModels()

    /**
     * Registered as a field because activity-result launchers must be registered before the
     * fragment is started.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants[Manifest.permission.CAMERA] == true) startCamera()
        // Runs with whatever was granted: fetchLocationOnce checks the location grants itself, and
        // a denied camera leaves the camera unbound.
        fetchLocationOnce()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLiveScanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnCapture.setOnClickListener { captureFrame() }

        // Only the camera grant decides whether to ask; when it is held, location is tried with
        // the grants that already exist and no prompt appears.
        if (isGranted(Manifest.permission.CAMERA)) {
            startCamera()
            fetchLocationOnce()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // combine emits when either flow changes, pairing it with the other's latest value.
            combine(viewModel.isAnalyzing, viewModel.frameProgress) { analyzing, progress ->
                Pair(analyzing, progress)
            }.collectLatest { (analyzing, progress) ->
                binding.overlayView.updateScanState(analyzing, progress)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.capturedDisplayFrame.collectLatest { frame ->
                if (frame != null) {
                    binding.thumbnailImage.setImageBitmap(frame)
                    binding.thumbnailCard.visibility = View.VISIBLE
                    val card = binding.thumbnailCard
                    binding.overlayView.setThumbnailBounds(
                        RectF(card.left.toFloat(), card.top.toFloat(), card.right.toFloat(), card.bottom.toFloat())
                    )
                } else {
                    binding.thumbnailCard.visibility = View.GONE
                    // Dropping the drawable lets the ImageView let go of the old bitmap.
                    binding.thumbnailImage.setImageDrawable(null)
                    binding.overlayView.setThumbnailBounds(null)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Each detection is passed on as it arrives, in emission order.
            viewModel.detections.collect { binding.overlayView.addDetection(it) }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.message.collectLatest {
                // A null message shows nothing; any other shows as a long toast.
                if (it != null) Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    /** Binds a back-camera preview to previewView for the view's lifecycle. */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(requireContext())
        // getInstance completes asynchronously, and the listener runs on the main thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                // The view may be gone by the time the provider is ready; then the listener
                // returns without binding anything.
                preview.surfaceProvider = _binding?.previewView?.surfaceProvider ?: return@addListener
                // Unbinding first keeps an earlier preview from staying bound when startCamera
                // runs again.
                provider.unbindAll()
                // Bound to the view's lifecycle, so the camera stops when the view is destroyed.
                provider.bindToLifecycle(viewLifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            } catch (e: Exception) {
                // Without a camera the screen stays usable; capture then has no frame to take.
                Log.e(TAG, "Camera could not start", e)
            }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /** Once per session: the last known location becomes the location of the books it stores. */
    private fun fetchLocationOnce() {
        // The flag is set before the permission check, so a location that was refused is not tried
        // again for this view model.
        if (viewModel.locationFetchAttempted) return
        viewModel.markLocationFetchAttempted()
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) return
        val manager = requireContext().getSystemService(LocationManager::class.java)
        try {
            // Takes the first enabled provider that has a cached fix; with none, the session keeps
            // no location, and no new fix is requested.
            val location = manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
            location?.let { viewModel.setSessionLocation(it.latitude, it.longitude) }
        } catch (e: SecurityException) {
            Log.w(TAG, "Location not available", e)
        }
    }

    /** Hands the preview's current frame to the view model, with a copy for display. */
    private fun captureFrame() {
        // The preview's bitmap is null until it shows a frame, e.g. when the camera did not start;
        // then the press does nothing.
        val frame = binding.previewView.bitmap ?: return
        // The second bitmap is an immutable ARGB_8888 copy, so display and analysis hold separate
        // bitmaps.
        viewModel.analyzeFrame(frame, frame.copy(Bitmap.Config.ARGB_8888, false))
    }

    override fun onDestroyView() {
        // Cleared while the binding is still set; after the null assignment below the overlay can
        // no longer be reached.
        binding.overlayView.clearAll()
        super.onDestroyView()
        _binding = null
    }

    private companion object {
        const val TAG = "LiveScanFragment"
    }
}
