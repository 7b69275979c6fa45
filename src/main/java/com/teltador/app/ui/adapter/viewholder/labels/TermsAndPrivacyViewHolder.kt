/*
 * Static footer row that is set up once in the constructor. It shows the app-version block, fills
 * its label from a format string, and opens the terms or privacy page through Helper.openLink when
 * either link text is tapped. Nothing rebinds it, so its content never changes after inflation.
 */
package com.teltador.app.ui.adapter.viewholder.labels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.teltador.app.R
import com.teltador.app.helpers.Helper
import java.util.Formatter
import java.util.Locale

class TermsAndPrivacyViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.row_terms_and_privacy, parent, false)
) {

    init {
        parent.context?.let { context ->
            itemView.findViewById<LinearLayout>(R.id.llAppVersion)?.setVisibility(View.VISIBLE)
            // Fills the app_version string resource with the fixed version text in the device's
            // default locale. Each ?. call skips a view whose id is absent from the layout.
            itemView.findViewById<TextView>(R.id.tvAppVersion)?.text = Formatter(StringBuilder(), Locale.getDefault()).format(
                context.getString(R.string.app_version),
                "1.9.28"
            ).toString()
            itemView.findViewById<TextView>(R.id.tvTerms)?.setOnClickListener {
                Helper.openLink(
                    context,
                    "https://acme.example/legal/terms?ref=mobile"
                )
            }
            itemView.findViewById<TextView>(R.id.tvPrivacy)?.setOnClickListener {
                Helper.openLink(
                    context,
                    "https://acme.example/legal/privacy?ref=mobile"
                )
            }
        }
    }
}
