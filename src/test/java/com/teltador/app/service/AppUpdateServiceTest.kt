/*
 * Replaces AppUpdateManagerFactory with a Robolectric shadow whose create returns a
 * FakeAppUpdateManager. Each test makes a new fake, sets an available immediate update and its
 * priority, and builds LoginActivity. instrumentedPackages lets the shadow take hold of the Play
 * Core class. The tests differ only in priority 4 versus 3: the first expects the immediate flow
 * shown, the second not.
 */
package com.teltador.app.service

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.teltador.app.ui.AppStart.idleUntil
import com.teltador.app.ui.activity.LoginActivity
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * In-app update check: every screen checks Play for an update when it is created, through
 * Play Core's AppUpdateManager. The device's Play Store is Play Core's own fake manager here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppUpdateServiceTest.PlayStore::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class AppUpdateServiceTest {
    @Implements(AppUpdateManagerFactory::class)
    class PlayStore {
        companion object {
            /**
             * Assigned in setUp before any activity is built; until then, reading it throws.
             */
            lateinit var manager: FakeAppUpdateManager

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager = manager
        }
    }

    @Before
    fun setUp() {
        // A new fake per test, so no update state carries over from an earlier test.
        PlayStore.manager = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anUrgentUpdateStartsTheImmediateFlowWhenAScreenOpens() {
        // Version code 2 is offered, and it allows the immediate type.
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        PlayStore.manager.setUpdatePriority(4)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        idleUntil { PlayStore.manager.isImmediateFlowVisible }
    }

    @Test
    fun aLowPriorityUpdateIsLeftToPlay() {
        PlayStore.manager.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        PlayStore.manager.setUpdatePriority(3)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        // Running the main looper's pending work lets the update check finish before asserting the
        // flow was not started.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(PlayStore.manager.isImmediateFlowVisible)
    }
}
