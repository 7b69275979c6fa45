package kotlinx.android.synthetic.main.teltador_speed_dial.view

import android.view.View
import androidx.cardview.widget.CardView
import com.leinardi.android.speeddial.SpeedDialView
import com.teltador.app.R

// Views of R.layout.teltador_speed_dial, looked up on the view it was inflated into.

val View.cvBadge: CardView get() = findViewById(R.id.cvBadge)

val View.sdvActions: SpeedDialView get() = findViewById(R.id.sdvActions)
