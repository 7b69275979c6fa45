// Accessors for the views of activity_home, as the Kotlin Android Extensions plugin generated them.
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.teltador.app.R

/**
 * Each getter runs findViewById on every access, so nothing is cached. Keep the result in a local
 * value when it is used repeatedly.
 */
val Activity.dlMain: DrawerLayout? get() = findViewById(R.id.dlMain)
val Activity.tbHomeActionBar: View? get() = findViewById(R.id.tbHomeActionBar)
val Activity.llMainToolbar: LinearLayout? get() = findViewById(R.id.llMainToolbar)
/**
 * iHome, iSearch and iLiveFeed are typed as plain View, so callers need a cast to reach anything
 * beyond View members.
 */
val Activity.iHome: View? get() = findViewById(R.id.iHome)
val Activity.tvAppTitle: TextView? get() = findViewById(R.id.tvAppTitle)
val Activity.tvThreadsCount: TextView? get() = findViewById(R.id.tvThreadsCount)
val Activity.iSearch: View? get() = findViewById(R.id.iSearch)
val Activity.iLiveFeed: View? get() = findViewById(R.id.iLiveFeed)
val Activity.cvLiveFeedUnread: CardView? get() = findViewById(R.id.cvLiveFeedUnread)
val Activity.llSearchToolbar: LinearLayout? get() = findViewById(R.id.llSearchToolbar)
/**
 * Unlike the getters above, this one and the two after it are declared non-null, so the compiler
 * never asks callers to check for null.
 */
val Activity.iSearchBack: View get() = findViewById(R.id.iSearchBack)
val Activity.etSearch: EditText get() = findViewById(R.id.etSearch)
val Activity.fabNewEmails: FloatingActionButton get() = findViewById(R.id.fabNewEmails)
