/*
 * Nullable accessors for the bulk-opens row's counter card, container and texts. Each read repeats
 * findViewById on the row, so keeping the result avoids repeated tree searches.
 */
package kotlinx.android.synthetic.main.row_bulk_opens.view

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.teltador.app.R

// Views of R.layout.row_bulk_opens, looked up on the row view.

val View.cvCounter: CardView? get() = findViewById(R.id.cvCounter)

val View.llBulkOpen: LinearLayout? get() = findViewById(R.id.llBulkOpen)

val View.tvBulkOpensName: TextView? get() = findViewById(R.id.tvBulkOpensName)

val View.tvCounter: TextView? get() = findViewById(R.id.tvCounter)

/**
 * Returns null when the row view lacks this id.
 */
val View.tvMuteUnMuteNotifications: TextView? get() = findViewById(R.id.tvMuteUnMuteNotifications)
