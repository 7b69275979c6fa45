/*
 * Accessors for the recipient selector's input, chip group, container and progress bar, searched
 * under the given view on each read.
 */
package kotlinx.android.synthetic.main.selector_recipients.view

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.material.chip.ChipGroup
import com.teltador.app.R

// Views of R.layout.selector_recipients, looked up on the view they were inflated into.

val View.actvRecipients: AutoCompleteTextView get() = findViewById(R.id.actvRecipients)

/**
 * The input and the chip group are declared non-null, so reading them on a view without those ids
 * fails at once; the other two return null.
 */
val View.cgRecipients: ChipGroup get() = findViewById(R.id.cgRecipients)

val View.llRecipients: LinearLayout? get() = findViewById(R.id.llRecipients)

val View.pbSearching: ProgressBar? get() = findViewById(R.id.pbSearching)
