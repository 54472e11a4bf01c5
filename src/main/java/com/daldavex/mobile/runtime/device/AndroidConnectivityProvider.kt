/*
 * Follows the default network's transport, signal bars and metering in a state flow. attach
 * registers a default-network callback, then seeds the flow from the active network. Capability
 * changes on that callback go through publish, and a lost network resets the flow to a NONE
 * reading. detach unregisters that same callback instance. If the connectivity service is missing,
 * attach sets PROVIDER_ERROR and returns false, and the reading never leaves its initial value.
 */
package com.daldavex.mobile.runtime.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.daldavex.mobile.runtime.ProviderState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AndroidConnectivityProvider(private val context: Context) :
    BaseDeviceProvider("connectivity", "Android connectivity"), ConnectivityProvider {

    /**
     * The initial reading is the same as after onLost: no transport, unknown bars, unmetered and
     * no label.
     */
    private val _connectivity =
        MutableStateFlow(ConnectivityReading(Transport.NONE, null, false, null))
    override val connectivity: StateFlow<ConnectivityReading> = _connectivity.asStateFlow()

    override fun healthCheck(): Boolean = manager() != null

    private fun manager(): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Holds the registered callback so detach can unregister the same instance. It is null while
     * detached.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun attach(): Boolean {
        val mgr = manager()
        if (mgr == null) { current = ProviderState.PROVIDER_ERROR; return false }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities,
            ) = publish(caps)
            override fun onLost(network: Network) {
                _connectivity.value = ConnectivityReading(Transport.NONE, null, false, null)
            }
        }
        callback = cb
        // A registration failure is swallowed, and attach still reports ONLINE.
        runCatching { mgr.registerDefaultNetworkCallback(cb) }
        // Seed current state.
        runCatching {
            // A null capabilities result leaves the initial reading in place.
            mgr.getNetworkCapabilities(mgr.activeNetwork)?.let(::publish)
        }
        current = ProviderState.ONLINE
        return true
    }

    override fun detach(): Boolean {
        callback?.let { cb -> runCatching { manager()?.unregisterNetworkCallback(cb) } }
        callback = null
        current = ProviderState.DETACHED
        return true
    }

    private fun publish(caps: NetworkCapabilities) {
        // The checks run in order, so a network that reports both Wi-Fi and cellular is classified
        // WIFI. Any other transport maps to NONE, which measure reports as UNAVAILABLE.
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.CELLULAR
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.ETHERNET
            else -> Transport.NONE
        }
        // Signal strength is read only on Q and later, and older versions give null bars. The
        // thresholds bucket the value into 0 to 4 bars: -65 gives 3, and -95 gives 0.
        val bars: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rssi = caps.signalStrength
            if (rssi == NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED) null
            else when {
                rssi >= -60 -> 4
                rssi >= -70 -> 3
                rssi >= -80 -> 2
                rssi >= -90 -> 1
                else -> 0
            }
        } else null
        // A network without the NOT_METERED capability counts as metered.
        val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // The last field is the lowercased transport name, for example "wifi".
        _connectivity.value = ConnectivityReading(
            transport, bars, metered, transport.name.lowercase(),
        )
    }

    override fun measure(): JsonObject {
        val r = _connectivity.value
        return buildJsonObject {
            put("device", deviceId)
            put("state", if (r.transport == Transport.NONE) "UNAVAILABLE" else ProviderState.ONLINE.wire)
            put("transport", r.transport.name)
            // Unknown bars are written as -1.
            put("bars", r.bars ?: -1)
            put("metered", r.metered)
            put("provider", displayName)
        }
    }
}
