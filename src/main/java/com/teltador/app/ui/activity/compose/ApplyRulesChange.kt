/*
 * Stores new CC/BCC rules and rechecks them, ignoring null or unchanged lists.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.apis.model.compose.CcBccRule

internal fun ComposeActivity.applyRules(rules: List<CcBccRule>?) {
    if (rules != null && mRules != rules) {
        mRules = rules
        checkCcBccRules()
    }
}
