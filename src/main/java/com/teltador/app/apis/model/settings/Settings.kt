/*
 * Stores one settings row per user in the Room table settings, keyed by user_id, which must match
 * an email in the User table, so deleting that user deletes the row too. The mobile and Firebase
 * settings go in the mobile_settings and firebase_settings columns, and save passes the whole
 * object to SettingsRepository.
 */
package com.teltador.app.apis.model.settings

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import com.teltador.app.apis.model.settings.firebase.FirebaseSettings
import com.teltador.app.apis.model.settings.mobile.MobileSettings
import com.teltador.app.apis.model.user.User
import com.teltador.app.repository.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Entity(tableName = "settings",
	foreignKeys = [ForeignKey(entity = User::class, parentColumns = ["email"], childColumns = ["user_id"], onDelete = ForeignKey.CASCADE)])
class Settings(
	@PrimaryKey @ColumnInfo(name = "user_id") var userId: String,

	@ColumnInfo(name = "mobile_settings") val mobileSettings: MobileSettings,

	@ColumnInfo(name = "firebase_settings") val firebaseSettings: FirebaseSettings
) {
	/**
	 * Must be called from a coroutine. The insert runs on Dispatchers.Default, and save resumes
	 * only after insert returns.
	 */
	suspend fun save(): Unit = withContext(Dispatchers.Default) {
		SettingsRepository.instance.insert(this@Settings)
	}

	override fun equals(other: Any?): Boolean {
		// Equality compares the three fields that hashCode sums.
		return other is Settings && userId == other.userId && mobileSettings == other.mobileSettings &&
				firebaseSettings == other.firebaseSettings
	}

	override fun hashCode(): Int {
		// The three hash codes are added, so hashes 1, 2 and 3 give 6. Int overflow wraps, and
		// equal objects still give equal sums.
		var result = userId.hashCode()
		result += mobileSettings.hashCode()
		result += firebaseSettings.hashCode()
		return result
	}

	companion object {
		private const val TAG = "[Settings]"
	}
}
