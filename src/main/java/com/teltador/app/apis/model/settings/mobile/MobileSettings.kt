package com.teltador.app.apis.model.settings.mobile

/**
 * Settings kept on the device only, stored as JSON in the settings row (SettingsConverters).
 */
data class MobileSettings(
    var swipe: Swipe,
    var blockAction: BulkAction,
    var signature: Signature,
    var defaultAlias: Int
) {

    /**
     * The bulk action of this type aimed at the given label, or null when the type is not a bulk
     * action.
     */
    fun getDefaultCampaignAction(type: String, labelId: String): Action? =
        AllBulkActions.values().firstOrNull { it.type == type }?.let { Action(it.type, labelId) }

    companion object {
        /**
         * Swipe and bulk actions on (archive on the left, snooze on the right, archive all for
         * bulk), the built-in signature on, first alias.
         */
        fun default() = MobileSettings(
            Swipe(true, SwipeActions(SwipeActions.snooze, SwipeActions.archive)),
            BulkAction(true, BulkAction.archiveAll),
            Signature(enabled = true, doubleDots = false, insertBefore = false),
            0
        )
    }
}

data class Swipe(var enabled: Boolean, var action: SwipeActions)

/**
 * enabled uses the built-in signature instead of the alias signature; doubleDots puts "-- " before
 * it; insertBefore places it above the quoted text.
 */
data class Signature(var enabled: Boolean, var doubleDots: Boolean?, var insertBefore: Boolean?)
