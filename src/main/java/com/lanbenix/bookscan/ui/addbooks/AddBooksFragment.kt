/*
 * Drives the screen for adding books: the user picks a language, downloads its pack, searches by
 * text, scans a picked photo or video, or opens live scanning. Each view model flow is collected
 * in the view lifecycle scope and copied into view state, so the UI always follows the view
 * model's values. A picked file goes to an inline scan panel when the layout has one, and to a
 * progress dialog otherwise. The binding is only valid between onCreateView and onDestroyView. The
 * sweep animator is shared by startInlineScan, the scanning collector and onDestroyView, and each
 * of them cancels it.
 */
package com.lanbenix.bookscan.ui.addbooks

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.color.MaterialColors
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.databinding.FragmentAddBooksBinding
import com.lanbenix.bookscan.util.LanguagePackManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddBooksFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null whenever the fragment has no
     * view.
     */
    private var _binding: FragmentAddBooksBinding? = null
    /**
     * Throws a NullPointerException if read outside the view's lifetime; code that can outlive the
     * view checks _binding first.
     */
    internal val binding get() = _binding!!
    internal val viewModel: AddBooksViewModel by viewModels()
    internal lateinit var adapter: SearchResultAdapter
    /**
     * Endless sweep over the preview; one of these must cancel it: the next inline scan, the end
     * of scanning, or onDestroyView.
     */
    internal var scanAnimator: ObjectAnimator? = null

    /**
     * Registered as a field so the launcher exists before the fragment starts; results that are
     * cancelled or carry no uri are dropped.
     */
    private val pickMedia =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            val uri = result.data?.data ?: return@registerForActivityResult
            // ivPreview is nullable in the binding, so its presence tells which layout was
            // inflated and picks inline or dialog scanning.
            val hasInlinePanel = binding.ivPreview != null
            if (hasInlinePanel) {
                startInlineScan(uri)
            } else {
                // No inline panel in this layout: scan in a dialog
                val dialog = ScanProgressDialogFragment.newInstance(uri)
                dialog.show(childFragmentManager, "scan_progress")
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAddBooksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pad the left and right sides for the display cutout
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            v.setPadding(cutout.left, v.paddingTop, cutout.right, v.paddingBottom)
            insets
        }

        setupLanguageSpinner()
        setupSearchBox()
        setupButtons()
        setupRecyclerView()
        observeViewModel()
    }

    private fun setupLanguageSpinner() {
        val languages = LanguagePackManager.LANGUAGES
        // Backed by LANGUAGES, so spinner positions index that same list directly.
        binding.spinnerLanguage.adapter =
            LanguageSpinnerAdapter(languages, requireContext(), R.layout.item_language_spinner)
        binding.spinnerLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val lang = languages[position]
                viewModel.selectLanguage(lang.code)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupSearchBox() {
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // One-character queries are ignored while typing: "a" does nothing, "ab" searches,
                // and clearing the box searches "" to reset the results.
                val query = s?.toString() ?: ""
                if (query.length >= 2) viewModel.search(query)
                else if (query.isEmpty()) viewModel.search("")
            }
        })
        // Unlike typing, the button searches any text, including a single character or an empty
        // box.
        binding.btnSearch.setOnClickListener {
            val query = binding.etSearch.text?.toString() ?: ""
            viewModel.search(query)
        }
    }

    private fun setupButtons() {
        binding.btnDownloadPack.setOnClickListener {
            val selectedLang = LanguagePackManager.LANGUAGES[binding.spinnerLanguage.selectedItemPosition]
            viewModel.downloadPack(selectedLang.code)
        }

        binding.btnScanPhotos.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            pickMedia.launch(intent)
        }

        binding.btnLiveScan.setOnClickListener {
            val selectedLang = LanguagePackManager.LANGUAGES[binding.spinnerLanguage.selectedItemPosition]
            // The live scan screen receives the current list id and the selected language code as
            // navigation arguments.
            val action = AddBooksFragmentDirections.actionAddBooksFragmentToLiveScanFragment(
                viewModel.listId,
                selectedLang.code,
            )
            findNavController().navigate(action)
        }
    }

    private fun setupRecyclerView() {
        // Tapping a result hands it straight to the view model to add to the list.
        adapter = SearchResultAdapter { result -> viewModel.addBook(result) }
        binding.recyclerResults.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerResults.adapter = adapter
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // combine waits until both flows have emitted, then re-emits on a change in either, so
            // both flags always reach setFeaturesEnabled together.
            combine(viewModel.isPackInstalled, viewModel.isScanEnabled) { installed, enabled ->
                Pair(installed, enabled)
            }.collectLatest { (packInstalled, scanEnabled) ->
                setFeaturesEnabled(packInstalled, scanEnabled)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isDownloading.collectLatest { downloading ->
                binding.btnDownloadPack.isEnabled = !downloading
                binding.layoutDownloadProgress.visibility = if (downloading) View.VISIBLE else View.GONE
                // A retry brings back the bar and the label that a failed download replaced.
                if (downloading) { binding.progressDownload.visibility = View.VISIBLE; binding.tvDownloadLabel.setText(R.string.downloading_language_pack) }
                // Resets bar and percent when a download ends, so the next download starts from
                // zero.
                if (!downloading) { binding.progressDownload.progress = 0; binding.tvDownloadPercent.text = "" }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.downloadProgress.collectLatest { progress ->
                if (progress > 0) {
                    binding.progressDownload.progress = progress
                    binding.tvDownloadPercent.text = "$progress%"
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isInstalling.collectLatest { installing ->
                binding.layoutDownloadProgress.visibility = if (installing) View.VISIBLE else View.GONE
                if (installing) {
                    binding.tvDownloadLabel.text = getString(R.string.installing_language_pack)
                    binding.progressDownload.isIndeterminate = true
                    binding.tvDownloadPercent.text = ""
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.searchResults.collectLatest { results ->
                adapter.submitList(results)
                val hasResults = results.isNotEmpty()
                // "No results" appears only when the list is empty and the box holds non-blank
                // text; an empty box shows neither message nor list.
                binding.tvNoResults.visibility = if (hasResults || binding.etSearch.text.isNullOrBlank()) View.GONE else View.VISIBLE
                binding.recyclerResults.visibility = if (hasResults) View.VISIBLE else View.GONE
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isSearching.collectLatest { searching ->
                if (searching) {
                    // Hides both outcomes while a search runs, so stale results or a stale "no
                    // results" never show beside a new query.
                    binding.tvNoResults.visibility = View.GONE
                    binding.recyclerResults.visibility = View.GONE
                } else {
                    // Results equal to the last ones are not emitted again, so they are shown here.
                    val hasResults = viewModel.searchResults.value.isNotEmpty()
                    binding.tvNoResults.visibility = if (hasResults || binding.etSearch.text.isNullOrBlank()) View.GONE else View.VISIBLE
                    binding.recyclerResults.visibility = if (hasResults) View.VISIBLE else View.GONE
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.downloadError.collectLatest { error ->
                if (error != null) {
                    // Besides the message, the error text replaces the label and the bar is
                    // hidden; the download button is re-enabled to allow a retry.
                    showDownloadError(this@AddBooksFragment, error)
                    binding.tvDownloadLabel.text = error
                    binding.layoutDownloadProgress.visibility = View.VISIBLE
                    binding.progressDownload.visibility = View.GONE
                    binding.tvDownloadPercent.text = ""
                    binding.btnDownloadPack.isEnabled = true
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.message.collectLatest {
                // Clearing after the toast stops the same message from being shown again when it
                // is collected anew.
                if (it != null) { Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show(); viewModel.clearMessage() }
            }
        }

        // --- Inline photo-scanning state ---
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.isScanningPhoto.collectLatest { scanning ->
                if (binding.scanPanel != null) {
                    if (!scanning) {
                        scanAnimator?.cancel()
                        scanAnimator = null
                        binding.scanPanel?.visibility = View.GONE
                    }
                } else {
                    // The dialog manages its own state; just handle enabling/disabling scan buttons
                    binding.btnScanPhotos.isEnabled = !scanning
                    binding.btnLiveScan.isEnabled = !scanning
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.scanProgress.collectLatest { progress ->
                if (progress >= 0 && binding.scanPanel != null) {
                    binding.tvStatus?.text = stageLabel(progress)
                }
            }
        }
    }

    /**
     * Shows the scan panel with a thumbnail of the picked image or video, starts the
     * sweep animation and hands the uri to the view model for scanning.
     */
    private fun startInlineScan(uri: Uri) {
        // A null type becomes "", so the uri is handled as an image.
        val mimeType = requireContext().contentResolver.getType(uri) ?: ""
        val isVideo = mimeType.startsWith("video/")

        val primary = MaterialColors.getColor(requireView(), com.google.android.material.R.attr.colorPrimary)
        // Masking with 0x00FFFFFF keeps the colour and zeroes alpha, e.g. 0xFF6200EE becomes
        // 0x006200EE, so the line fades out at both ends.
        binding.vScanLine!!.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(primary and 0x00FFFFFF, primary, primary and 0x00FFFFFF)
        )

        // Images keep the layout's status text until scanProgress sets a stage label.
        if (isVideo) binding.tvStatus!!.setText(R.string.scanning_video)

        binding.btnCancel!!.setOnClickListener { viewModel.cancelScan() }
        binding.scanPanel!!.visibility = View.VISIBLE

        // Decode the thumbnail off the main thread
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching turns any read or decode failure into a null bitmap, and the scan goes
            // on without a thumbnail.
            val bmp = withContext(Dispatchers.IO) {
                runCatching {
                    if (isVideo) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(requireContext(), uri)
                            // Takes a representative frame of the video; release in finally frees
                            // the retriever even when reading fails.
                            retriever.frameAtTime
                        } finally {
                            retriever.release()
                        }
                    } else {
                        // openInputStream may return null, which also yields no bitmap; use closes
                        // the stream after decoding.
                        requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                    }
                }.getOrNull()
            }
            // Checks _binding because the view may be gone by the time decoding returns.
            if (_binding != null && bmp != null) binding.ivPreview!!.setImageBitmap(bmp)
        }

        // Start the sweep once the preview frame has been laid out and has its height
        val frame = binding.framePreview!!
        // Cancels any previous sweep first, so starting a second scan never leaves two animators
        // on the line.
        val animLine = { height: Int ->
            scanAnimator?.cancel()
            ObjectAnimator.ofFloat(binding.vScanLine!!, View.TRANSLATION_Y, 0f, height.toFloat()).apply {
                // One top-to-bottom pass of the frame's height every 1800 ms, jumping back to the
                // top each time.
                duration = 1800
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = LinearInterpolator()
                // Kept so the endless sweep can be cancelled when scanning stops, another scan starts
                // or the view is destroyed.
                scanAnimator = this
                start()
            }
        }
        // An already laid-out frame has its real height now; otherwise the listener waits for the
        // next layout and removes itself, so only one sweep starts.
        if (frame.isLaidOut && !frame.isLayoutRequested) {
            animLine(frame.height)
        } else {
            frame.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    animLine(v.height)
                }
            })
        }

        // Called last, once the panel, preview and sweep are set up; isScanningPhoto and
        // scanProgress then drive the status and the hiding.
        viewModel.processImageUri(uri)
    }

    /**
     * Maps percent to a stage: 0 scanning image, 1–24 vision, 25–49 encoding, 50–94 decoding with
     * the number filled in (60 gives the decoding text with 60), 95 and up matching.
     */
    internal fun stageLabel(progress: Int): String = when {
        progress == 0 -> getString(R.string.scanning_image)
        progress < 25 -> getString(R.string.scan_stage_vision)
        progress < 50 -> getString(R.string.scan_stage_encoding)
        progress < 95 -> getString(R.string.scan_stage_decoding, progress)
        else          -> getString(R.string.scan_stage_matching)
    }

    internal fun setFeaturesEnabled(packInstalled: Boolean, scanEnabled: Boolean) {
        // A missing pack dims layoutFeatures to 0.38 and disables search; the scan buttons follow
        // scanEnabled alone.
        binding.layoutFeatures.alpha = if (packInstalled) 1.0f else 0.38f
        binding.etSearch.isEnabled = packInstalled
        binding.btnSearch.isEnabled = packInstalled
        binding.btnScanPhotos.isEnabled = scanEnabled
        binding.btnLiveScan.isEnabled = scanEnabled
        // Button alpha reflects scanEnabled only when the pack is installed; without it both stay
        // at 1.0 while layoutFeatures carries the 0.38.
        if (packInstalled) {
            val a = if (scanEnabled) 1.0f else 0.38f
            binding.btnScanPhotos.alpha = a
            binding.btnLiveScan.alpha = a
        } else {
            binding.btnScanPhotos.alpha = 1.0f
            binding.btnLiveScan.alpha = 1.0f
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The infinite animator would keep running on the old view, so it is stopped before the
        // binding is dropped.
        scanAnimator?.cancel()
        scanAnimator = null
        _binding = null
    }
}
