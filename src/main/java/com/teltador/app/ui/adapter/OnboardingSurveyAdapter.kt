/*
 * Supplies the rows of an onboarding survey choice list, inflating row_onboarding_survey_dropdown
 * and showing the string at each position in its tvChoice view.
 */
package com.teltador.app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.teltador.app.R
import kotlin.collections.getOrNull

class OnboardingSurveyAdapter(
    context: Context,
    resource: Int,
    val items: List<String>
): ArrayAdapter<String>(context, resource, items) {

    private val mInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row when one is given and inflates a new one only otherwise.
        val view = convertView ?: mInflater.inflate(R.layout.row_onboarding_survey_dropdown, parent, false)
        // getOrNull sets null text for a position outside items instead of throwing.
        view.findViewById<TextView>(R.id.tvChoice)?.text = items.getOrNull(position)
        return view
    }
}
