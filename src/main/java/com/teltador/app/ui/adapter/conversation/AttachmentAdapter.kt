/*
 * Shows a list of message attachments as rows with an icon, a name, a formatted size, a loading
 * spinner and an optional delete button. Data comes in through the constructor or updateList,
 * which swaps the list on the main thread and redraws every row. Each bind starts a coroutine that
 * formats the size and picks an icon from the MIME subtype, then fills the views on the main
 * thread. Tapping a row marks the attachment as loading, refreshes that row, opens the attachment
 * and refreshes the row again. Taps on the delete button go to the callback set through
 * onAttachmentDeleteListener.
 */
package com.teltador.app.ui.adapter.conversation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.teltador.app.R
import com.teltador.app.apis.model.thread.message.Attachment
import com.teltador.app.helpers.Helper
import com.teltador.app.helpers.SnackbarManager

import kotlinx.android.synthetic.main.row_attachment.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mItemRemovable decides whether each row shows its delete button and gets a delete click handler.
 */
class AttachmentAdapter(
    internal var mAttachments: List<Attachment>,
    private var mItemRemovable: Boolean = false
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "[AttachmentAdapter]"
    }

    /**
     * Called with the attachment whose delete button was tapped. While it is null, delete taps do
     * nothing.
     */
    internal var onAttachmentDeleteListener: ((attachment: Attachment) -> Unit)? = null

    /**
     * Passed unchanged to Attachment.open when a row is tapped. It may stay null.
     */
    var snackbarManager: SnackbarManager? = null

    fun onAttachmentDeleteListener(callback: (attachment: Attachment) -> Unit) {
        onAttachmentDeleteListener = callback
    }

    /**
     * The returned Job lets callers wait for the swap. When the list is null or empty,
     * itemRemovable is ignored as well, so the delete setting also stays as it was.
     */
    fun updateList(attachments: List<Attachment>?, itemRemovable: Boolean): Job = GlobalScope.launch(
        Dispatchers.Default
    ) {
        // An empty or missing list leaves the current attachments untouched
        if (!attachments.isNullOrEmpty()) {
            // Adapter notifications and the list swap run on the main thread, so they cannot
            // overlap a bind that is reading mAttachments there.
            withContext(Dispatchers.Main) {
                mAttachments = attachments
                mItemRemovable = itemRemovable
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Every row uses the same layout, so a single view type is enough.
     */
    override fun getItemViewType(position: Int) = 0

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return AttachmentViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_attachment, parent, false)
        )
    }

    override fun getItemCount() = mAttachments.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Formatting and icon lookup run on a background thread, and only the view updates switch
        // to the main thread. An earlier bind of the same holder is cancelled so it cannot redraw
        // the row.
        (holder as? AttachmentViewHolder)?.bindJob?.cancel()
        val job = GlobalScope.launch(Dispatchers.Default) {
            if (holder is AttachmentViewHolder) {
                // The list can be replaced before this coroutine runs. If the position no longer
                // exists, the row is left as it was.
                mAttachments.getOrNull(position)?.let { attachment ->
                    val size = formatByteName(attachment.size)
                    val iconRes = findIcon(attachment.mimeType)
                    withContext(Dispatchers.Main) {
                        holder.view.apply {
                            ivAttachmentIcon?.setImageResource(iconRes)
                            tvAttachmentName.text = attachment.name
                            tvAttachmentSize.text = size

                            // Manage loading icon
                            if (attachment.isLoading) {
                                ivAttachmentIcon?.visibility = View.GONE
                                pbLoader?.visibility = View.VISIBLE
                            } else {
                                ivAttachmentIcon?.visibility = View.VISIBLE
                                pbLoader?.visibility = View.GONE
                            }

                            // Manage ability to delete attachment
                            iDeleteAttachment.isVisible = mItemRemovable
                            // When deletion is off, the button is hidden, so a click handler is
                            // only attached while the button can be tapped.
                            if (mItemRemovable) {
                                iDeleteAttachment.setOnClickListener {
                                    onAttachmentDeleteListener?.invoke(attachment)
                                }
                            }

                            llAttachment.setOnClickListener {
                                // The position captured at bind time is the one refreshed while
                                // the attachment opens.
                                openAttachment(context, attachment, position)
                            }
                        }
                    }
                }
            }
        }
        (holder as? AttachmentViewHolder)?.bindJob = job
    }

    /**
     * Suspends until the main thread has asked RecyclerView to rebind the row. That rebind shows
     * either the spinner or the icon, depending on isLoading.
     */
    internal suspend fun updateAttachmentAt(position: Int) {
        withContext(Dispatchers.Main) {
            notifyItemChanged(position)
        }
    }

    private fun openAttachment(
        context: Context,
        attachment: Attachment,
        position: Int
    ) = GlobalScope.launch(Dispatchers.Default) {
        // The flag must be set before the first refresh so that the rebind shows the spinner
        // instead of the icon.
        attachment.isLoading = true
        updateAttachmentAt(position)
        attachment.open(context, snackbarManager)
        // Redraws the row with whatever loading state open left on the attachment.
        updateAttachmentAt(position)
    }

    /**
     * Uses decimal steps of 1000. For example, 999 gives "999 o", 1500 gives
     * Helper.roundFloat(1.5f) followed by " Ko", and 2500000 gives Helper.roundFloat(2.5f)
     * followed by " Mo".
     */
    private fun formatByteName(size: Int): String {
        return when {
            size < 1000 -> "$size o"
            size < 1000000 -> "${Helper.roundFloat((size / 1000f))} Ko"
            else -> "${Helper.roundFloat(size / 1000000f)} Mo"
        }
    }

    private fun findIcon(mimeType: String): Int {
        // Matches only the text after the last slash. For example, "image/png" becomes "png" and
        // gets the photo icon, and "application/vnd.ms-excel" becomes "vnd.ms-excel". A type with
        // no slash is matched whole. Any subtype not listed falls back to ic_description.
        return when (mimeType.split("/").lastOrNull()) {
            "jpeg",
            "png",
            "webp",
            "tiff",
            "svg+xml",
            "x-icon" -> R.drawable.ic_insert_photo

            "mp4",
            "x-msvideo",
            "ogg",
            "mpeg",
            "webm",
            "avi",
            "3gpp",
            "3gpp2",
            "quicktime",
            "x-wav",
            "aiff",
            "mov",
            "x-quicktime",
            "x-midi" -> R.drawable.ic_local_movies

            "pdf" -> R.drawable.ic_picture_as_pdf

            "msword",
            "vnd.openxmlformats-",
            "vnd.ms-excel",
            "vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "vnd.ms-powerpoint",
            "vnd.openxmlformats-officedocument.presentationml.presentation",
            "vnd.oasis.opendocument.text",
            "vnd.oasis.opendocument.spreadsheet",
            "vnd.oasis.opendocument.presentation",
            "vnd.mozilla.xul+xml" -> R.drawable.ic_description

            "x-abiword",
            "rtf" -> R.drawable.ic_description

            "x-csh" -> R.drawable.ic_code

            "vnd.amazon.ebook",
            "epub+zip" -> R.drawable.ic_description

            "x-bzip",
            "x-bzip2",
            "x-rar-compressed",
            "x-tar",
            "x-7z-compressed",
            "java-archive",
            "zip" -> R.drawable.ic_archive

            "json",
            "typescript",
            "javascript",
            "xml",
            "html",
            "css",
            "csv",
            "xhtml+xml",
            "x-sh" -> R.drawable.ic_code

            "midi",
            "aac" -> R.drawable.ic_audiotrack

            "x-shockwave-flash" -> R.drawable.ic_description

            "vnd.visio" -> R.drawable.ic_description

            "vnd.ms-fontobject",
            "ttf",
            "otf",
            "woff",
            "woff2" -> R.drawable.ic_description

            "gif" -> R.drawable.ic_gif
            "calendar" -> R.drawable.ic_event

            "vnd.apple.installer+xml" -> R.drawable.ic_outline_insert_drive_file
            "vnd.android.package-archive" -> R.drawable.ic_android

            "octet-stream" -> R.drawable.ic_archive
            else -> R.drawable.ic_description
        }
    }

    class AttachmentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Holds the coroutine from the most recent bind so the next bind of this holder can cancel
         * it.
         */
        var bindJob: Job? = null
    }
}
