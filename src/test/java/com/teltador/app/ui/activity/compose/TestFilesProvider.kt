package com.teltador.app.ui.activity.compose

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import java.io.File

/** Stands in for the documents app the attachment picker returns files from. */
class TestFilesProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    /**
     * A uri with no path segment throws here on the !!.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)

    companion object {
        private const val AUTHORITY = "com.teltador.test.files"
        // createTempFile only reserves a unique name, so deleting that file and making a directory
        // in its place gives a fresh directory, made once on first use.
        private val dir by lazy { File.createTempFile("files", "").apply { delete(); mkdirs() } }

        /** A file the picker can return, as a content uri of this provider. */
        fun add(name: String, content: ByteArray): Uri {
            // Registers the provider with Robolectric on every call, before the file is written.
            Robolectric.setupContentProvider(TestFilesProvider::class.java, AUTHORITY)
            File(dir, name).writeBytes(content)
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }
}
