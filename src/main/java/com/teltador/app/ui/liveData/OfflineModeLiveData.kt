/*
 * Reports whether the device is offline as a LiveData<Boolean>, listening for connectivity changes
 * only while it has active observers. onActive picks a listener by API level (a default-network
 * callback, a cellular/Wi-Fi request callback, or the connectivity broadcast), then takes an
 * immediate reading. onInactive removes that same listener. Every update goes through
 * setAppIsOfflineLiveDataValue, which writes the value on the main thread.
 */
package com.teltador.app.ui.liveData

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@SuppressLint("NewApi")
class OfflineModeLiveData(private val mContext: Context) : LiveData<Boolean>() {
  // Only used below API 21, where network callbacks are not available
  private val mNetworkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (Build.VERSION.SDK_INT < 21) {
        if (context != null && intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) updateConnectionState()
      }
    }
  }
  /**
   * Rebuilt on each onActive and kept so that onInactive can unregister the exact instance that
   * was registered.
   */
  private var mNetworkCallback: NetworkCallback? = null

  override fun onActive() {
    super.onActive()

    val connectivityManager = connectivityManager ?: return

    // Must run before registration, because a null callback is skipped by the let blocks below and
    // no updates would arrive.
    buildNetworkCallback()

    if (Build.VERSION.SDK_INT >= 24) {
      mNetworkCallback?.let {
        connectivityManager.registerDefaultNetworkCallback(it)
      }
    } else if (Build.VERSION.SDK_INT >= 21) {
      mNetworkCallback?.let {
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), it)
      }
    } else {
      mContext.registerReceiver(mNetworkChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    // Callbacks only report changes, so the current state is read once here to seed the value.
    updateConnectionState()
  }

  override fun onInactive() {
    super.onInactive()

    val connectivityManager = this.connectivityManager ?: return
    if (Build.VERSION.SDK_INT >= 21) {
      mNetworkCallback?.let {
        connectivityManager.unregisterNetworkCallback(it)
      }
    } else {
      mContext.unregisterReceiver(mNetworkChangeReceiver)
    }
  }

  private fun buildNetworkCallback() {
    mNetworkCallback = object : NetworkCallback() {
      // Below API 24 the request can match several networks at once, so they are counted here.
      private val availableNetworks = mutableSetOf<Network>()

      override fun onAvailable(network: Network) {
        availableNetworks.add(network)
        setAppIsOfflineLiveDataValue(false)
      }

      override fun onLost(network: Network) {
        availableNetworks.remove(network)
        // The default-network callback follows one network, so losing it means offline. Otherwise
        // offline is set only when none remain: with Wi-Fi and cellular both up, losing Wi-Fi
        // leaves one network and changes nothing.
        if (Build.VERSION.SDK_INT >= 24 || availableNetworks.isEmpty()) {
          setAppIsOfflineLiveDataValue(true)
        }
      }
    }
  }

  private fun setAppIsOfflineLiveDataValue(isOffline: Boolean): Job {
    // Callbacks arrive off the main thread, and LiveData.value may only be set on it, so the write
    // is posted to Dispatchers.Main.
    return GlobalScope.launch(Dispatchers.Main) {
      // Skips equal values so observers are not notified again for a repeated state.
      if (this@OfflineModeLiveData.value != isOffline) {
        this@OfflineModeLiveData.value = isOffline
      }
    }
  }

  private val connectivityManager: ConnectivityManager?
    get() = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

  fun updateConnectionState() {
    val connectivityManager = connectivityManager ?: return

    when {
      // Below API 23, any connected network counts as online.
      Build.VERSION.SDK_INT < 23 -> {
        val networkInfo = connectivityManager.allNetworkInfo
        val isNetworkConnected = networkInfo.any { it.isConnected }
        setAppIsOfflineLiveDataValue(!isNetworkConnected)
      }
      else -> {
        // Online only if the active network has a cellular or Wi-Fi transport. No active network,
        // or for example an Ethernet-only one, gives offline.
        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        setAppIsOfflineLiveDataValue(
                networkCapabilities == null ||
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        )
      }
    }
  }

  companion object {
    const val TAG = "[NetworkMonitor]"
    fun buildLiveData(context: Context): OfflineModeLiveData { return OfflineModeLiveData(context) }
  }
}
