// Stand-in for the system's MediaStore provider ("media" authority), which Robolectric lacks: it
// serves the Downloads collection that MainFragment's "Export all" writes to. insert names a new
// row, openFile hands out the row's file, update records IS_PENDING; the bytes land in folder(),
// one file per display name. The start launcher and the tests register it.
package com.lanbenix.bookscan.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreDownloadsProvider : ContentProvider() {

    private class Row(val name: String, var pending: Boolean)

    private val rows = mutableMapOf<Long, Row>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values?.getAsString(MediaStore.Downloads.DISPLAY_NAME) ?: "download"
        val id = rows.size + 1L
        rows[id] = Row(name, values?.getAsInteger(MediaStore.Downloads.IS_PENDING) == 1)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        val file = File(folder(context!!), row.name).apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.getAsInteger(MediaStore.Downloads.IS_PENDING)?.let { row.pending = it == 1 }
        return 1
    }

    /** Whether the row named [name] is still hidden as pending. */
    fun isPending(name: String): Boolean? = rows.values.firstOrNull { it.name == name }?.pending

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "media"

        /** Where the Downloads bytes are kept: the public Downloads folder of this stand-in. */
        fun folder(context: Context): File = File(context.filesDir, "Download")
    }
}
