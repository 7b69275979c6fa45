/*
 * Typed accessors for the attachment row's icon, container, loader and name and size texts. Each
 * one calls findViewById on the row view at every read.
 */
package kotlinx.android.synthetic.main.row_attachment.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.teltador.app.R

// Views of R.layout.row_attachment, looked up on the row view.

val View.iDeleteAttachment: View get() = findViewById(R.id.iDeleteAttachment)

val View.ivAttachmentIcon: ImageView? get() = findViewById(R.id.ivAttachmentIcon)

/**
 * This one is declared non-null, so a row without this id fails at the read instead of returning
 * null; the same holds for the name and size texts.
 */
val View.llAttachment: LinearLayout get() = findViewById(R.id.llAttachment)

val View.pbLoader: ProgressBar? get() = findViewById(R.id.pbLoader)

val View.tvAttachmentName: TextView get() = findViewById(R.id.tvAttachmentName)

val View.tvAttachmentSize: TextView get() = findViewById(R.id.tvAttachmentSize)
