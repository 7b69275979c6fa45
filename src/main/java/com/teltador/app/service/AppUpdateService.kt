/*
 * Forces a Google Play in-app update of the immediate type, in which the update screen takes over
 * the activity. Both methods create an update manager for the given activity, ask Play for update
 * info asynchronously, and start the immediate flow from the success listener. Neither returns a
 * result, and every failure is only logged. checkAppUpdate starts a new update only when Play
 * reports one available with high priority, while checkAppUpdateResume continues an update that
 * the app had already started.
 */
package com.teltador.app.service

import android.app.Activity
import com.teltador.app.helpers.Logger
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateService {
	companion object {
		/**
		 * A null activity returns at once, so no manager is created and no listener is added.
		 */
		fun checkAppUpdate(activity: Activity?) {
			if (activity == null) return

			val appUpdateManager = AppUpdateManagerFactory.create(activity)
			val appUpdateInfoTask = appUpdateManager.appUpdateInfo

			// All three checks must pass. For example, an available update with priority 3 starts
			// no flow, while the same update with priority 4 or 5 does.
			appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
				// Check if IMMEDIATE update is required
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
					appUpdateInfo.updatePriority() >= 4 &&
					appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
				) {
					// Request the update.
					val appUpdateOptions = AppUpdateOptions
						.newBuilder(AppUpdateType.IMMEDIATE)
						.setAllowAssetPackDeletion(false)
						.build()

					// The flow is launched on the activity passed in, and a failure to launch is
					// logged without being retried.
					appUpdateManager.startUpdateFlow(appUpdateInfo, activity, appUpdateOptions)
						.addOnFailureListener { ex ->
							Logger.error(
								"[AppUpdateService]", "[:onUpdateInfo]", ex
							)
						}
				}
			}

			appUpdateInfoTask.addOnFailureListener { ex ->
				Logger.error("[AppUpdateService]", "[:checkAppUpdate.appUpdateInfoTask]", ex)
			}
		}

		fun checkAppUpdateResume(activity: Activity?) {
			if (activity == null) return

			val appUpdateManager = AppUpdateManagerFactory.create(activity)

			val appUpdateInfoTask = appUpdateManager.appUpdateInfo

			appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
				if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
					val appUpdateOptions = AppUpdateOptions
						.newBuilder(AppUpdateType.IMMEDIATE)
						.setAllowAssetPackDeletion(false)
						.build()

					appUpdateManager.startUpdateFlow(appUpdateInfo, activity, appUpdateOptions)
						.addOnFailureListener { ex ->
							Logger.error(
								"[AppUpdateService]", "[:onUpdateInfo]", ex
							)
						}
				}
			}

			appUpdateInfoTask.addOnFailureListener { ex ->
				Logger.error(
					"[AppUpdateService]", "[:checkAppUpdateResume.appUpdateInfoTask]", ex
				)
			}
		}
	}
}
