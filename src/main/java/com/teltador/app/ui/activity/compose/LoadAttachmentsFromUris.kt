/*
 * Attaches each non-null URI in order, first taking a persistable read grant so access lasts
 * across device restarts.
 */
package com.teltador.app.ui.activity.compose

import android.content.Intent
import android.net.Uri

suspend fun ComposeActivity.attachFromUris(uris: List<Uri?>?) {
    uris?.forEach {
        it?.let { uri ->
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            contentResolver.takePersistableUriPermission(uri, flags)

            addAttachmentFromUri(uri)
        }
    }
}
