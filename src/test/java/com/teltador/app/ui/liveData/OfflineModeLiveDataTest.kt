/*
 * Checks the offline flag OfflineModeLiveData reports for three network states set on
 * Robolectric's shadow ConnectivityManager. Wi-Fi gives false, ethernet gives true, and no active
 * network gives true. Each state is set before observedValue builds and reads a fresh LiveData.
 */
package com.teltador.app.ui.liveData

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineModeLiveDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Observing forever makes the LiveData active. The main looper is then idled every 10 ms until
     * a value appears or 5000 ms pass, so a LiveData that never posts yields null and the
     * assertion fails rather than the test hanging.
     */
    private fun observedValue(): Boolean? {
        val liveData = OfflineModeLiveData.buildLiveData(context)
        liveData.observeForever { }
        val deadline = System.currentTimeMillis() + 5000
        while (liveData.value == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return liveData.value
    }

    @Test
    fun onlineOnWifiOfflineOnOtherTransportsOrNoNetwork() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The capabilities are attached to whatever network activeNetwork currently returns.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals(false, observedValue())

        val ethernet = ShadowNetworkCapabilities.newInstance()
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ethernet)
        assertEquals(true, observedValue())

        // Marks the default network inactive and clears the active network info, so the last case
        // has no network at all.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(true, observedValue())
    }
}
