/*
 * Launches the system document picker for openable files with multiple selection allowed and
 * gathers the returned URIs into one list.
 */
package com.teltador.app.ui.contracts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

class PickAttachmentsContract : ActivityResultContract<String?, List<Uri>>() {

	override fun createIntent(context: Context, input: String?): Intent {
		return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
			addCategory(Intent.CATEGORY_OPENABLE)
			putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
			// A null input means any MIME type.
			type = input ?: "*/*"
		}
	}

	override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
		return ArrayList<Uri>().apply {
			intent?.clipData?.let { clipData ->
				for (i in 0 until clipData.itemCount) {
					clipData.getItemAt(i)?.uri?.let { uri ->
						add(uri)
					}
				}
			}
			// A single pick comes back here rather than in clip data; a null intent leaves the
			// list empty.
			intent?.data?.let { uri ->
				add(uri)
			}
		}
	}
}
