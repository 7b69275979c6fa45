// Accessors for the views of dialog_conversation_history, as the Kotlin Android Extensions plugin
// generated them.
package kotlinx.android.synthetic.main.dialog_conversation_history.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R

val View.iClose: View? get() = findViewById(R.id.iClose)
val View.tvAllActivity: TextView? get() = findViewById(R.id.tvAllActivity)
val View.rvActivities: RecyclerView? get() = findViewById(R.id.rvActivities)
val View.btnClose: View? get() = findViewById(R.id.btnClose)
