package com.lanbenix.bookscan.ui.addbooks

import android.animation.ObjectAnimator
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.databinding.DialogScanProgressBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.drop

/**
 * Modal progress dialog shown while an image or video is being analyzed.
 *
 * Displays a preview of the selected media with a scan line animation, a
 * progress bar, and a status label driven by the ViewModel's scan progress.
 *
 * The dialog is non-dismissible by back/outside tap — it closes automatically
 * once [AddBooksViewModel.isScanningPhoto] becomes false after
 * [AddBooksViewModel.processImageUri] is called from [onViewCreated].
 */
class ScanProgressDialogFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to the parent fragment so this dialog shares scan state with its host;
     * requireParentFragment throws unless the dialog is shown through a fragment's child fragment
     * manager.
     */
    private val viewModel: AddBooksViewModel by viewModels(
        ownerProducer = { requireParentFragment() }
    )

    private var _binding: DialogScanProgressBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!
    private var scanAnimator: ObjectAnimator? = null

    companion object {
        private const val ARG_URI = "uri"

        fun newInstance(uri: Uri) = ScanProgressDialogFragment().apply {
            arguments = bundleOf(ARG_URI to uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prevent back-press and outside-touch from dismissing — the user must
        // wait for scanning to finish or cancel via the Cancel button.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = DialogScanProgressBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Always set by newInstance; a missing argument throws here.
        val uri: Uri = requireArguments().getParcelable(ARG_URI)!!

        loadPreview(uri)
        setupScanLine()

        // Wait for layout so we can read the preview's height for the scan animation.
        binding.framePreview.let { frame ->
            if (frame.isLaidOut && !frame.isLayoutRequested) {
                startScanAnimation()
            } else {
                frame.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View, l: Int, t: Int, r: Int, b: Int,
                        oL: Int, oT: Int, oR: Int, oB: Int
                    ) {
                        // Removed first so the animation starts only once; later relayouts would
                        // otherwise start more animators and lose the earlier one.
                        v.removeOnLayoutChangeListener(this)
                        startScanAnimation()
                    }
                })
            }
        }

        binding.btnCancel.setOnClickListener { viewModel.cancelScan() }

        // Update progress bar and stage label as scan progresses.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.scanProgress.collect { progress ->
                binding.progressScan.setProgressCompat(progress, true)
                binding.tvStatus.text = stageLabel(progress)
            }
        }

        // Dismiss once scanning is no longer in progress.
        // Drop the initial value so we don't dismiss before processImageUri is called.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isScanningPhoto
                .drop(1)
                .collect { scanning ->
                    if (!scanning) dismissAllowingStateLoss()
                }
        }

        // Kick off scanning once the dialog is ready to receive events.
        viewModel.processImageUri(uri)
    }

    override fun onStart() {
        super.onStart()
        // Open the bottom sheet fully expanded.
        val sheet = dialog?.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet
        )
        if (sheet != null) {
            BottomSheetBehavior.from(sheet).state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelled before the binding is cleared so the animator stops driving a destroyed view.
        scanAnimator?.cancel()
        scanAnimator = null
        _binding = null
    }

    /** Loads a preview from [uri]: first frame for videos, decoded bitmap for images. */
    private fun loadPreview(uri: Uri) {
        // A null MIME type becomes empty, so unknown media is decoded as an image.
        val mimeType = requireContext().contentResolver.getType(uri).orEmpty()
        val isVideo = mimeType.startsWith("video/")

        if (isVideo) {
            binding.tvStatus.setText(R.string.scanning_video)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    if (isVideo) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(requireContext(), uri)
                            retriever.getFrameAtTime(0)
                        } finally { retriever.release() }
                    } else {
                        requireContext().contentResolver.openInputStream(uri)?.use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                } catch (e: Exception) {
                    null
                }
            }
            // The view may be destroyed while decoding runs off the main thread. A null bitmap
            // leaves the preview empty while scanning carries on.
            if (_binding != null && bitmap != null) {
                binding.ivPreview.setImageBitmap(bitmap)
            }
        }
    }

    /** Recolours the scan line gradient using the dialog's current theme primary colour. */
    private fun setupScanLine() {
        val primary = MaterialColors.getColor(
            binding.root,
            com.google.android.material.R.attr.colorPrimary
        )
        // Masking with 0x00FFFFFF keeps the colour but clears alpha, e.g. 0xFF3366CC becomes
        // 0x003366CC, so the line fades from transparent to opaque and back.
        val colors = intArrayOf(primary and 0x00FFFFFF, primary, primary and 0x00FFFFFF)
        binding.vScanLine.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            colors
        )
    }

    /** Human-readable status text for the current scan progress value. */
    private fun stageLabel(progress: Int): String = when {
        // Ranges: exactly 0 is the start, 1–24 vision, 25–49 encoding, 50–94 decoding with the
        // percentage, 95 and above matching. Negative values show the vision label.
        progress == 0  -> getString(R.string.scanning_image)
        progress < 25  -> getString(R.string.scan_stage_vision)
        progress < 50  -> getString(R.string.scan_stage_encoding)
        progress < 95  -> getString(R.string.scan_stage_decoding, progress)
        else           -> getString(R.string.scan_stage_matching)
    }

    private fun startScanAnimation() {
        // Travels the full preview height; a zero height leaves the line still.
        val distance = binding.framePreview.height.toFloat()
        // Kept in a field so onDestroyView can cancel this endlessly repeating animation.
        scanAnimator = ObjectAnimator.ofFloat(binding.vScanLine, "translationY", 0f, distance).apply {
            duration = 1800L
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
            interpolator = LinearInterpolator()
            start()
        }
    }
}
