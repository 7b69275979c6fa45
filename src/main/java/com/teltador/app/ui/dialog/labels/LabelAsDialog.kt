/*
 * Reuses the label listing dialog with a "label as" title and multi-selection turned on, and
 * records its own screen view on resume.
 */
package com.teltador.app.ui.dialog.labels

import com.teltador.app.R
import com.teltador.app.ui.TeltadorApplication

class LabelAsDialog : LabelListingDialog() {

    override val titleId: Int? = R.string.label_as

    override val isMultiSelection: Boolean = true

    override fun onResume() {
        (activity?.application as? TeltadorApplication)?.trackScreen(TeltadorApplication.GAScreen.LabelAsDialog)
        super.onResume()
    }

}
