/*
 * Switch preference with the same dimming: each bind sets the title and summary alpha to 0.5 when
 * disabled and 1 when enabled, and leaves the switch widget as the base class draws it.
 */
package com.teltador.app.ui.components.preference

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

class TeltadorSwitchPreference(context: Context, attrs: AttributeSet) : SwitchPreferenceCompat(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val alpha = if (isEnabled) 1f else 0.5f
        holder.findViewById(android.R.id.summary)?.alpha = alpha
        holder.findViewById(android.R.id.title)?.alpha = alpha
    }
}
