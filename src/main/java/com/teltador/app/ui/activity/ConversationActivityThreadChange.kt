package com.teltador.app.ui.activity

import com.teltador.app.R
import com.teltador.app.apis.model.thread.Thread
import com.teltador.app.ui.fragment.ToolbarActionFragment

/**
 * A null thread leaves the toolbar and the notes tab unchanged.
 */
internal fun ConversationActivity.applyThreadChange(t: Thread?) {
    if (t == null) return

    (supportFragmentManager.findFragmentById(R.id.frgToolbarAction)
            as? ToolbarActionFragment)?.setThreads(listOf(t))
    t.lastMessage?.getSubject(context = this)?.let { subject ->
        if (mNotesTab?.subject != subject) {
            mNotesTab?.subject = subject
        }
    }
}
