/*
 * Suspending helper that passes the message unchanged to SnackbarManager.show.
 */
package com.teltador.app.features

import com.teltador.app.helpers.SnackbarManager

internal suspend fun assignShowSnackbarBlock(
	snackbarManager: SnackbarManager,
	message: String,
) {
	snackbarManager.show(message)
}
