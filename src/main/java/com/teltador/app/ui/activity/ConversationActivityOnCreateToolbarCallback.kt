package com.teltador.app.ui.activity

import com.teltador.app.R
import com.teltador.app.ui.fragment.ToolbarActionFragment

class ConversationActivityOnCreateToolbarCallback(
    private val activity: ConversationActivity
) : (isSharedThread: Boolean) -> Unit {

    override fun invoke(isSharedThread: Boolean) {
        val toolbarFragment = activity.supportFragmentManager.findFragmentById(
            R.id.frgToolbarAction) as? ToolbarActionFragment

        toolbarFragment?.setShowAssignee(isSharedThread)
    }
}
