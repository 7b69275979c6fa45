/*
 * Nullable accessors for a note row's two cards, avatar, container and body, date and sender
 * texts. Each read searches the row view again, and a missing id yields null rather than an error.
 */
package kotlinx.android.synthetic.main.row_note.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.teltador.app.R

// Views of R.layout.row_note, looked up on the row view.

val View.cvNote: CardView? get() = findViewById(R.id.cvNote)

val View.cvNoteCorner: CardView? get() = findViewById(R.id.cvNoteCorner)

val View.ivNoteSenderAvatar: ImageView? get() = findViewById(R.id.ivNoteSenderAvatar)

val View.llNoteContainer: LinearLayout? get() = findViewById(R.id.llNoteContainer)

val View.tvNoteBody: TextView? get() = findViewById(R.id.tvNoteBody)

val View.tvNoteCreated: TextView? get() = findViewById(R.id.tvNoteCreated)

val View.tvNoteSender: TextView? get() = findViewById(R.id.tvNoteSender)
