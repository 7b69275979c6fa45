// Accessors for the views of fragment_tab_conversation, as the Kotlin Android Extensions plugin
// generated them.
package kotlinx.android.synthetic.main.fragment_tab_conversation

import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.teltador.app.R

/**
 * Each read runs a fresh lookup on the fragment's view. Before onCreateView returns, or after the
 * view is destroyed, view is null and every accessor here yields null.
 */
val Fragment.flConversation: FrameLayout? get() = view?.findViewById(R.id.flConversation)
/**
 * Also yields null when the inflated layout has no view with this id.
 */
val Fragment.rvConversation: RecyclerView? get() = view?.findViewById(R.id.rvConversation)
val Fragment.llLoader: LinearLayout? get() = view?.findViewById(R.id.llLoader)
val Fragment.fabReply: FloatingActionButton? get() = view?.findViewById(R.id.fabReply)
