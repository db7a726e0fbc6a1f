/*
 * Shows the user's book lists on the main screen and lets them create, copy, delete, export and
 * import those lists. Two flows from MainViewModel drive the screen: listsWithCounts fills the
 * adapter and the empty-state view, and selectedListIds drives item highlighting and the
 * contextual action mode. A long-click starts the action mode. While it is open, taps toggle
 * selection instead of navigating, and ending the mode clears the selection. Export builds one CSV
 * text and either shares a cache file through FileProvider (selected lists) or writes it to
 * Downloads (all lists). Import rejoins quoted multi-line records, checks the header, sanitizes
 * each row and passes the rows to the view model.
 */
package com.lanbenix.bookscan.ui.main

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.content.FileProvider
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.data.db.BookListEntity
import com.lanbenix.bookscan.databinding.FragmentMainBinding
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; onDestroyView sets it
     * back to null, so reading binding outside that span throws.
     */
    private var _binding: FragmentMainBinding? = null
    private val binding get() = _binding!!

    private val viewModel: MainViewModel by viewModels()
    private lateinit var adapter: BookListAdapter

    /**
     * Non-null only while the contextual bar is showing; a long-click sets it and
     * onDestroyActionMode clears it, and whether it is null decides what a tap on a list does.
     */
    private var actionMode: ActionMode? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created; the picker hands back a null uri when the user cancels, and then
     * nothing happens.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Runs in the view's lifecycle scope, so an import still in progress is cancelled if
            // the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                performImport(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Overflow menu: export / import
        requireActivity().addMenuProvider(object : MenuProvider {
            // The provider is bound to viewLifecycleOwner at RESUMED, so these overflow items
            // appear only while the view is resumed and are removed together with the view.
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_main, menu)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return when (menuItem.itemId) {
                    R.id.action_export_all -> {
                        viewLifecycleOwner.lifecycleScope.launch {
                            exportAsCsv(selectedOnly = false)
                        }
                        true
                    }
                    R.id.action_import_csv -> {
                        // Any MIME type can be picked; performImport decides whether the content
                        // is usable by checking the header row.
                        importLauncher.launch("*/*")
                        true
                    }
                    else -> false
                }
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)

        // A tap navigates when no action mode is open and toggles selection when one is. A
        // long-click opens the mode if needed and always toggles, so a long-click on an item that
        // is already selected deselects it.
        adapter = BookListAdapter(
            onItemClick = { list ->
                if (actionMode != null) {
                    viewModel.toggleListSelection(list.id)
                } else {
                    navigateToList(list)
                }
            },
            onItemLongClick = { list ->
                if (actionMode == null) {
                    // startSupportActionMode calls actionModeCallback.onCreateActionMode to
                    // inflate the selection menu; the returned mode is kept so the selection
                    // collector can retitle or finish it.
                    actionMode = (requireActivity() as AppCompatActivity)
                        .startSupportActionMode(actionModeCallback)
                }
                viewModel.toggleListSelection(list.id)
            }
        )

        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MainFragment.adapter
        }

        binding.fab.setOnClickListener { showCreateListDialog() }

        // collectLatest rebuilds the whole adapter list on every emission, turning each row into a
        // BookListEntity plus its book count; an empty result hides the RecyclerView and shows the
        // empty text instead.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.listsWithCounts.collectLatest { lists ->
                binding.tvEmpty.visibility = if (lists.isEmpty()) View.VISIBLE else View.GONE
                binding.recyclerView.visibility = if (lists.isEmpty()) View.GONE else View.VISIBLE
                adapter.submitList(lists.map { BookListAdapter.ListItem(BookListEntity(it.id, it.name, it.createdAt), it.bookCount) })
            }
        }

        // When the set becomes empty, finishing the mode calls onDestroyActionMode, which nulls
        // actionMode and clears the selection; the resulting empty emission then finds no mode and
        // does nothing. For example, with 2 ids the title uses the plural string with 2, and
        // invalidate re-runs onPrepareActionMode, which hides Copy.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.selectedListIds.collectLatest { ids ->
                adapter.selectedIds = ids
                if (ids.isEmpty()) {
                    actionMode?.finish()
                } else {
                    actionMode?.title = if (ids.size == 1) {
                        getString(R.string.items_selected_single)
                    } else {
                        getString(R.string.items_selected_multiple, ids.size)
                    }
                    actionMode?.invalidate()
                }
            }
        }

    }

    // -------------------------------------------------------------------------
    // List dialogs
    // -------------------------------------------------------------------------

    private fun showCreateListDialog() {
        // A single-line input with half the dialog padding above and below; the positive button
        // reads its text only when the user confirms.
        val editText = EditText(requireContext()).apply {
            hint = getString(R.string.list_name_hint)
            setSingleLine()
            val pad = resources.getDimensionPixelSize(R.dimen.dialog_padding)
            setPadding(pad, pad / 2, pad, pad / 2)
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.new_list)
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = editText.text.toString().trim()
                // Input is trimmed, and a name that is empty or only whitespace is silently
                // dropped without creating a list.
                if (name.isNotEmpty()) viewModel.createList(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun promptCopyList() {
        // Copy is visible only when exactly one list is selected (see onPrepareActionMode), so the
        // first selected entity is the list being copied; with nothing selected the dialog is not
        // shown.
        val source = viewModel.selectedListEntities.firstOrNull() ?: return

        val editText = EditText(requireContext()).apply {
            hint = getString(R.string.list_name_hint)
            setText(getString(R.string.copy_of, source.name))
            setSingleLine()
            // The suggested name starts fully selected, so typing replaces it instead of appending
            // to it.
            selectAll()
            val pad = resources.getDimensionPixelSize(R.dimen.dialog_padding)
            setPadding(pad, pad / 2, pad, pad / 2)
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.copy_list)
            .setView(editText)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val name = editText.text.toString().trim()
                if (name.isNotEmpty()) {
                    viewModel.copySelectedList(name)
                    // The mode ends only after a non-empty name is accepted, so confirming with an
                    // empty name leaves the selection in place.
                    actionMode?.finish()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmDeleteSelected() {
        // The count is read once when the dialog opens and is used only for the confirmation
        // wording; the delete itself acts on the view model's current selection.
        val count = viewModel.selectedListIds.value.size
        val message = if (count == 1) {
            getString(R.string.delete_lists_confirm_single)
        } else {
            getString(R.string.delete_lists_confirm_multiple, count)
        }
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewModel.deleteSelectedLists()
                actionMode?.finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // -------------------------------------------------------------------------
    // ActionMode
    // -------------------------------------------------------------------------

    private val actionModeCallback = object : ActionMode.Callback {
        // Returning true lets the action mode start, using the selection menu inflated here.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.cab_selection, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The Copy action is shown only when exactly one list is selected; invalidate from the
            // selection collector re-evaluates this after every change.
            menu.findItem(R.id.action_copy)?.isVisible = viewModel.selectedListIds.value.size == 1
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_copy -> {
                    promptCopyList()
                    true
                }
                R.id.action_export_csv -> {
                    // exportAsCsv returns as soon as the filename dialog is shown, because that
                    // dialog does not suspend. The mode therefore finishes and the selection is
                    // cleared before the user confirms; this is harmless because the CSV text has
                    // already been built.
                    viewLifecycleOwner.lifecycleScope.launch {
                        exportAsCsv(selectedOnly = true)
                        mode.finish()
                    }
                    true
                }
                R.id.action_delete -> {
                    confirmDeleteSelected()
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // This callback runs however the mode ends (back press, close button or finish()), so
            // clearing here keeps the selection and the contextual bar in step.
            actionMode = null
            viewModel.clearSelection()
        }
    }

    // -------------------------------------------------------------------------
    // CSV export
    // -------------------------------------------------------------------------

    private suspend fun exportAsCsv(selectedOnly: Boolean) {
        // Both view model calls suspend; the selected variant covers only the lists whose ids are
        // in the current selection.
        val listsWithBooks = if (selectedOnly) viewModel.getSelectedListsWithBooks() else viewModel.getAllListsWithBooks()

        // With no lists to export, a toast is shown and the filename dialog never opens.
        if (listsWithBooks.isEmpty()) {
            Toast.makeText(requireContext(), R.string.nothing_to_export, Toast.LENGTH_SHORT).show()
            return
        }

        val csvContent = buildCsvContent(listsWithBooks)
        // The timestamp pattern is formatted with Locale.US so the digits stay ASCII whatever the
        // device locale is.
        val defaultName = "books_${SimpleDateFormat("yyMMdd_HHmmss", Locale.US).format(Date())}.csv"

        promptExportFileName(defaultName) { fileName ->
            if (selectedOnly) {
                // The file goes to the cache directory and is shared through FileProvider; the
                // authority string must match the provider declared for this package.
                // A name that the folder can't take, or a failed write, reports the export failed.
                val file = File(requireContext().cacheDir, fileName)
                val fileUri = try {
                    file.writeText(csvContent)
                    FileProvider.getUriForFile(
                        requireContext(),
                        "${requireContext().packageName}.fileprovider",
                        file
                    )
                } catch (_: Exception) {
                    Toast.makeText(requireContext(), "Export failed", Toast.LENGTH_LONG).show()
                    return@promptExportFileName
                }

                // EXTRA_STREAM together with FLAG_GRANT_READ_URI_PERMISSION lets the app the user
                // chooses read the content URI without direct file access.
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_csv))
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.export_csv)))
            } else {
                // Exporting all lists writes straight to the public Downloads folder instead of
                // opening a share sheet, and reports the outcome in a toast.
                val success = saveCsvToDownloads(csvContent, fileName)
                val msg = if (success) "Saved to Downloads/$fileName" else "Export failed"
                Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun promptExportFileName(defaultName: String, onConfirm: (String) -> Unit) {
        // The initial selection assumes the default name ends in the four-character ".csv"; both
        // callers build it that way.
        val editText = EditText(requireContext()).apply {
            setText(defaultName)
            // Select only the filename (not the .csv extension) by default
            setSelection(0, defaultName.length - 4)
        }
        val container = FrameLayout(requireContext()).apply {
            // Converts 16 dp to pixels using the display density, for example 32 px at density
            // 2.0.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, 0, pad, 0)
            addView(editText)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Export filename")
            .setView(container)
            .setPositiveButton("Export") { _, _ ->
                var name = editText.text.toString().trim().ifBlank { defaultName }
                // An empty entry falls back to the default name, and ".csv" is added unless the
                // name already ends with it in any case, so "mylist" becomes "mylist.csv" while
                // "Books.CSV" stays unchanged.
                if (!name.endsWith(".csv", ignoreCase = true)) name += ".csv"
                onConfirm(name)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Saves CSV to the public Downloads folder. Returns true on success. */
    private fun saveCsvToDownloads(csv: String, fileName: String): Boolean {
        return try {
            // Below Android 10 the file is written directly into the public Downloads directory,
            // and an existing file with the same name is overwritten.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDir.mkdirs()
                File(downloadsDir, fileName).writeText(csv)
                true
            } else {
                // MediaStore API (Android 10+)
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, "text/csv")
                    // IS_PENDING set to 1 keeps the new Downloads entry hidden from other apps
                    // until the bytes are written and the flag is set back to 0.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val resolver = requireContext().contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                resolver.openOutputStream(uri)?.use { it.write(csv.toByteArray(Charsets.UTF_8)) }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            }
        } catch (_: Exception) {
            // Any exception from either branch turns into false, which the caller reports as
            // "Export failed".
            false
        }
    }

    /** Flat format: one row per book. Lists with no books still get one row (empty book columns). */
    private fun buildCsvContent(listsWithBooks: List<Pair<BookListEntity, List<BookEntity>>>): String {
        return buildString {
            // These six header names must match the expected list in isValidCsvHeader, so a file
            // exported here can be imported again.
            appendLine("List,Title,Author,ISBN,Year Published,Source")
            for ((list, books) in listsWithBooks) {
                if (books.isEmpty()) {
                    appendLine("${escapeCsv(list.name)},,,,,")
                } else {
                    for (book in books) {
                        // A year of 0 or less becomes an empty cell; on import, an empty year
                        // parses back to 0.
                        val year = if (book.year > 0) book.year.toString() else ""
                        appendLine("${escapeCsv(list.name)},${escapeCsv(book.title)},${escapeCsv(book.author)},${escapeCsv(book.isbn)},${escapeCsv(year)},${escapeCsv(book.source)}")
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // CSV import
    // -------------------------------------------------------------------------

    private suspend fun performImport(uri: Uri) {
        val rows: List<MainViewModel.ImportRow>
        try {
            rows = requireContext().contentResolver
                .openInputStream(uri)
                ?.use { stream ->
                    // A quoted field may hold line breaks, so a line that leaves a quote open goes
                    // on in the next one.
                    val lines = InputStreamReader(stream).readLines().fold(mutableListOf<String>()) { records, line ->
                        if (records.lastOrNull()?.count { it == '"' }?.rem(2) == 1) records[records.lastIndex] += "\n$line"
                        else records.add(line)
                        records
                    }
                    if (!isValidCsvHeader(lines.firstOrNull())) {
                        Toast.makeText(requireContext(), R.string.import_invalid_format, Toast.LENGTH_LONG).show()
                        // Because use is inline, this return leaves performImport itself; use
                        // still closes the stream on the way out.
                        return
                    }
                    // Blank records are skipped, and every remaining record after the header
                    // becomes a sanitized ImportRow.
                    lines.drop(1).filter { it.isNotBlank() }.mapNotNull { parseCsvRow(it) }
                } ?: emptyList()
        } catch (e: Exception) {
            // A failure while opening or reading the file ends the import with a toast, and the
            // view model is never called.
            Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_LONG).show()
            return
        }

        // A stream that could not be opened, or a file that has only a header, ends up here with
        // the same failure toast.
        if (rows.isEmpty()) {
            Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val result = viewModel.importFromCsv(rows)
        val message = buildString {
            // Counts of zero are left out; for example 1 created, 0 merged and 5 books gives "1
            // list(s) created. 5 book(s) added."
            if (result.listsCreated > 0) append("${result.listsCreated} list(s) created. ")
            if (result.listsMerged > 0) append("${result.listsMerged} list(s) merged. ")
            append("${result.booksAdded} book(s) added.")
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    private fun isValidCsvHeader(header: String?): Boolean {
        if (header == null) return false
        val cols = parseCsvLine(header)
        val expected = listOf("List", "Title", "Author", "ISBN", "Year Published", "Source")
        // Only the first six columns are compared, trimmed and ignoring case, so a header with
        // extra trailing columns is still accepted.
        if (cols.size < expected.size) return false
        return cols.zip(expected).all { (actual, exp) -> actual.trim().equals(exp, ignoreCase = true) }
    }

    /**
     * Missing trailing columns default to empty strings, and each text field is stripped of
     * control characters and cut to its length cap (for example a title keeps at most 300
     * characters).
     */
    private fun parseCsvRow(line: String): MainViewModel.ImportRow? {
        val cols = parseCsvLine(line)
        if (cols.size < 1) return null
        return MainViewModel.ImportRow(
            listName  = sanitizeField(cols.getOrElse(0) { "" }, 100),
            title     = sanitizeField(cols.getOrElse(1) { "" }, 300),
            author    = sanitizeField(cols.getOrElse(2) { "" }, 200),
            isbn      = sanitizeIsbn(cols.getOrElse(3) { "" }),
            year      = cols.getOrElse(4) { "" }.trim().toIntOrNull()?.takeIf { it in 1000..2100 } ?: 0,
            source    = sanitizeField(cols.getOrElse(5) { "" }, 100)
        )
    }

    /** Strip control characters and enforce a maximum length. */
    private fun sanitizeField(value: String, maxLen: Int): String =
        value.filter { !it.isISOControl() }.trim().take(maxLen)

    /** ISBNs should only contain digits, hyphens, and X — strip anything else. */
    private fun sanitizeIsbn(value: String): String =
        value.filter { it.isDigit() || it == '-' || it == 'X' || it == 'x' }.take(20)

    /**
     * Splits one record on commas outside quotes, unescaping "" inside quoted fields. For example
     * `a,"b,""c""",d` gives a, b,"c" and d.
     */
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val field = StringBuilder()
        var i = 0
        while (i < line.length) {
            when {
                line[i] == '"' -> {
                    i++
                    while (i < line.length) {
                        if (line[i] == '"' && i + 1 < line.length && line[i + 1] == '"') {
                            field.append('"'); i += 2
                        } else if (line[i] == '"') {
                            i++; break
                        } else {
                            field.append(line[i]); i++
                        }
                    }
                    // The comma after a closing quote is consumed here so that it does not add an
                    // extra empty field.
                    if (i < line.length && line[i] == ',') i++
                    result.add(field.toString()); field.clear()
                }
                line[i] == ',' -> { result.add(field.toString()); field.clear(); i++ }
                else -> { field.append(line[i]); i++ }
            }
        }
        // The field in progress is always added at the end, so a record ending with a comma
        // produces a final empty field.
        result.add(field.toString())
        return result
    }

    /**
     * A value containing a comma, quote or newline is wrapped in quotes with its quotes doubled,
     * so say "hi" becomes "say ""hi""".
     */
    private fun escapeCsv(value: String): String =
        if (value.contains(',') || value.contains('"') || value.contains('\n'))
            "\"${value.replace("\"", "\"\"")}\""
        else value

    // -------------------------------------------------------------------------
    // Navigation
    // -------------------------------------------------------------------------

    private fun navigateToList(list: BookListEntity) {
        // The Safe Args directions class carries both the id and the name, so the next screen can
        // show the title without loading it first.
        val action = MainFragmentDirections.actionMainFragmentToBookListFragment(
            listId = list.id,
            listName = list.name
        )
        findNavController().navigate(action)
    }

    override fun onDestroyView() {
        // Finishing the mode before the view is torn down runs onDestroyActionMode, which nulls
        // actionMode and clears the selection; the binding is released only after super.
        actionMode?.finish()
        super.onDestroyView()
        _binding = null
    }
}
