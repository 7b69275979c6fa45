/*
 * Nullable accessors for an open row's avatar, date, icon, name and text views. Each one is looked
 * up by id in the row view on every read.
 */
package kotlinx.android.synthetic.main.row_opens.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltador.app.R

// Views of R.layout.row_opens, looked up on the row view.

val View.ivOpenAvatar: ImageView? get() = findViewById(R.id.ivOpenAvatar)

val View.tvOpenDate: TextView? get() = findViewById(R.id.tvOpenDate)

val View.tvOpenIcon: ImageView? get() = findViewById(R.id.tvOpenIcon)

val View.tvOpenName: TextView? get() = findViewById(R.id.tvOpenName)

val View.tvOpenText: TextView? get() = findViewById(R.id.tvOpenText)
