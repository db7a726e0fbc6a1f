/*
 * Shows one stored book, found by the "bookId" argument, with where it was scanned and buttons
 * that open a map or search pages. onViewCreated builds a repository from the application's
 * database, loads the book in a coroutine tied to the view's lifecycle and hands it to showBook.
 * showBook fills every view and wires every button in one pass, so it must run only while the
 * binding is set. onDestroyView drops the binding, and the coroutine checks for that before
 * showing anything.
 */
package com.lanbenix.bookscan.ui.bookinfo

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lanbenix.bookscan.BookScanApp
import com.lanbenix.bookscan.R
import com.lanbenix.bookscan.data.BookRepository
import com.lanbenix.bookscan.data.db.BookEntity
import com.lanbenix.bookscan.databinding.FragmentBookInfoBinding
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * One book's fields, where it was scanned, and links to search for it on other sites.
 */
class BookInfoFragment : Fragment() {

    /**
     * Nullable so the view hierarchy can be dropped while the fragment itself lives on.
     */
    private var _binding: FragmentBookInfoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, where _binding is set to null.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        _binding = FragmentBookInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val db = (requireActivity().application as BookScanApp).database
        val repository = BookRepository(db, db.bookListDao(), db.bookDao())
        // A null result from getBookById leaves the views as the layout defines them.
        val bookId = requireArguments().getLong("bookId")

        // This scope is cancelled when the view is destroyed, so a pending query stops with it.
        viewLifecycleOwner.lifecycleScope.launch {
            val book = repository.getBookById(bookId) ?: return@launch
            // The view may be gone by the time the query returns.
            if (_binding != null) showBook(book)
        }
    }

    private fun showBook(book: BookEntity) {
        binding.tvTitle.text = book.title
        binding.tvAuthor.text = book.author.ifBlank { "Unknown author" }
        binding.tvIsbn.text = "ISBN: ${book.isbn.ifBlank { "—" }}"
        // A year of 0 means none is known; the label and the value are then both hidden.
        val hasYear = book.year != 0
        binding.labelYear.visibility = if (hasYear) View.VISIBLE else View.GONE
        binding.tvYear.visibility = if (hasYear) View.VISIBLE else View.GONE
        binding.tvYear.text = book.year.toString()
        // addedAt is read as epoch milliseconds and shown in the device's default date style and
        // locale.
        binding.tvAddedAt.text = "Added ${DateFormat.getDateInstance().format(Date(book.addedAt))}"

        // Only the exact source "gutenberg" picks that site's icon and shows its search button
        // below; any other source gets the generic book icon.
        val isGutenberg = book.source == "gutenberg"
        binding.ivSourceIcon.setImageResource(if (isGutenberg) R.drawable.favicon_gutenberg else R.drawable.ic_book)

        val lat = book.latitude
        val lon = book.longitude
        // The location group appears only when both coordinates are present.
        if (lat != null && lon != null) {
            binding.groupLocation.visibility = View.VISIBLE
            // Locale.US keeps a dot as the decimal separator on every device; five decimals round,
            // e.g. 51.507351 becomes 51.50735.
            binding.tvCoords.text = String.format(Locale.US, "%.5f, %.5f", lat, lon)
            // The point is passed both as the map centre and as the query.
            binding.btnOpenMaps.setOnClickListener { open("geo:$lat,$lon?q=$lat,$lon") }
        } else {
            binding.groupLocation.visibility = View.GONE
        }

        // The ISBN finds the exact edition where one is set; otherwise title and author.
        val query = URLEncoder.encode(book.isbn.ifBlank { "${book.title} ${book.author}".trim() }, "UTF-8")
        // The query is URL-encoded once and reused by every search button; with a blank ISBN,
        // title "Dune" and a blank author, "Dune " is trimmed to "Dune".
        binding.btnWikipedia.setOnClickListener { open("https://en.wikipedia.org/w/index.php?search=$query") }
        // Shown only for Gutenberg books; the listener is set either way.
        binding.btnGutenberg.visibility = if (isGutenberg) View.VISIBLE else View.GONE
        binding.btnGutenberg.setOnClickListener { open("https://www.gutenberg.org/ebooks/search/?query=$query") }
        binding.btnBookshop.setOnClickListener { open("https://bookshop.org/search?keywords=$query") }
        binding.btnWaterstones.setOnClickListener { open("https://www.waterstones.com/books/search/term/$query") }
        binding.btnWorldofbooks.setOnClickListener { open("https://www.worldofbooks.com/en-gb/search?q=$query") }
    }

    private fun open(uri: String) {
        // The system picks the app that handles each URI, a browser for the https links and a map
        // app for geo.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
