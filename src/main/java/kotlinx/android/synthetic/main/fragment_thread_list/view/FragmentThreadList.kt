// Accessors for the views of fragment_thread_list, as the Kotlin Android Extensions plugin
// generated them.
package kotlinx.android.synthetic.main.fragment_thread_list.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.teltador.app.R

/**
 * Each getter searches this view and its descendants on every read, with no caching, so bind code
 * pays one tree search per access.
 */
val View.srlRefreshThreadsList: SwipeRefreshLayout? get() = findViewById(R.id.srlRefreshThreadsList)
val View.rvThreadList: RecyclerView? get() = findViewById(R.id.rvThreadList)
/**
 * These return null when the view they are called on holds no such id, as on a different layout.
 */
val View.llEmptyLabel: LinearLayout? get() = findViewById(R.id.llEmptyLabel)
val View.ivEmptyLabel: ImageView? get() = findViewById(R.id.ivEmptyLabel)
val View.tvEmptyLabel: TextView? get() = findViewById(R.id.tvEmptyLabel)
