/*
 * Adopts non-null settings that differ from the current ones, then calls updateMenuColors and
 * bindFrom.
 */
package com.teltador.app.ui.activity.compose

import com.teltador.app.apis.model.settings.Settings

internal fun ComposeActivity.applySettings(settings: Settings?) {
    if (settings != null && mSettings != settings) {
        mSettings = settings
        updateMenuColors()
        bindFrom()
    }
}
