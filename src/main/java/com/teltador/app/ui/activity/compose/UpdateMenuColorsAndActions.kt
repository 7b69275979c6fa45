/*
 * Applies colors, enabled state and click handlers to the compose menu's attachment, send, more
 * and schedule items. Each item is optional, so a null one is skipped through safe calls. The
 * schedule item is shown or hidden first, and gets its color and handler only when it ends up
 * visible.
 */
package com.teltador.app.ui.activity.compose

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.MenuItem
import android.view.View
import com.teltador.app.R
import com.teltador.app.helpers.extension.ifVisible
import com.teltador.app.helpers.extension.setVisibilityState
import com.teltador.app.ui.components.Icon

fun ComposeActivity.updateMenuColorsAndActions(
        mAttachment: View?,
        attachmentsIconColor: Int,
        mSend: View?,
        sendIconColor: Int,
        isSendEnabled: Boolean,
        mMore: MenuItem?,
        moreIconColor: Int,
        mSchedule: View?,
        canSchedule: Boolean,
        scheduleIconColor: Int
        ) {
    mAttachment?.findViewById<Icon>(R.id.iMenuIconAttachment)?.iconColor = attachmentsIconColor
    mSend?.findViewById<Icon>(R.id.iMenuIconSend)?.iconColor = sendIconColor
    mSend?.findViewById<Icon>(R.id.iMenuIconSend)?.isEnabled = isSendEnabled
    // Android 10 and later tint with BlendModeColorFilter; older versions use the PorterDuff
    // overload, both with SRC_IN.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mMore?.icon?.colorFilter = BlendModeColorFilter(moreIconColor, BlendMode.SRC_IN)
    } else {
        mMore?.icon?.setColorFilter(moreIconColor, PorterDuff.Mode.SRC_IN)
    }
    // setOnClickListener replaces any earlier listener, so repeated calls do not stack handlers.
    mAttachment?.findViewById<Icon>(R.id.iMenuIconAttachment)?.setOnClickListener {
        importAttachments()
    }
    val scheduleAction = mSchedule?.setVisibilityState(canSchedule)
    scheduleAction?.ifVisible {
        mSchedule?.findViewById<Icon>(R.id.iMenuIconSchedule)?.iconColor = scheduleIconColor
        mSchedule?.findViewById<Icon>(R.id.iMenuIconSchedule)?.setOnClickListener {
            schedule()
        }
    }
    mSend?.findViewById<Icon>(R.id.iMenuIconSend)?.setOnClickListener {
        sentDraft()
    }
}
