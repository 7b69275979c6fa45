/*
 * Plain preference whose title and summary are set to half opacity when disabled and full opacity
 * otherwise, on each bind, so a reused row view does not keep an earlier alpha.
 */
package com.teltador.app.ui.components.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class TeltadorPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val alpha = if (isEnabled) 1f else 0.5f
        holder.findViewById(android.R.id.summary)?.alpha = alpha
        holder.findViewById(android.R.id.title)?.alpha = alpha
    }
}
