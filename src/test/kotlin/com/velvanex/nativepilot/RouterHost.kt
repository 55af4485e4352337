package com.velvanex.nativepilot

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import java.io.File
import java.net.InetAddress
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The router stand-in, started fresh for each test inside the network namespace that
 * stubs/router-netns.sh makes, and the Wi-Fi network that leads to it as Android would report it.
 */
class RouterHost : ExternalResource() {
    private val dir = File("target/router-standin").absoluteFile
    private lateinit var process: Process

    override fun before() {
        // The file's appearance is the readiness signal, so a file left by an earlier run would
        // end the wait too early.
        File(dir, "grant.properties").delete()
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(
            "ip", "netns", "exec", "nex5router", java, "-cp", System.getProperty("java.class.path"),
            "nex5.stubs.RouterStandInKt", GATEWAY, dir.path,
        ).inheritIO().start()
        // Polls every 100 ms for up to 30 s. check fails at once if the process exits or the
        // deadline passes.
        val deadline = System.currentTimeMillis() + 30_000
        while (!File(dir, "grant.properties").exists()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "router stand-in did not start (run the tests through stubs/router-netns.sh)" }
            Thread.sleep(100)
        }
        System.setProperty("nex5.router.grant", File(dir, "grant.properties").path)
    }

    override fun after() {
        // waitFor makes sure the process has exited before the next test starts another in the
        // same namespace.
        process.destroy()
        process.waitFor()
    }

    fun wifi(): JSONObject = JSONObject(URL("http://$GATEWAY:8099/v1/wifi").readText()).getJSONObject("wifi")

    companion object {
        const val GATEWAY = "10.46.0.2"

        /**
         * The activity's networks: none, or one Wi-Fi network whose default route goes through the
         * router's address.
         */
        fun setWifi(context: Context, joined: Boolean) {
            val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
            // Clears first, so a call with joined false leaves no networks at all.
            connectivity.clearAllNetworks()
            if (!joined) return
            val network = ShadowNetwork.newInstance(46)
            connectivity.addNetwork(
                network,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
            )
            connectivity.setNetworkCapabilities(
                network,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) },
            )
            // A route built from a gateway alone is a default route. This constructor and addRoute
            // are called through reflection instead of the public SDK.
            val route = ReflectionHelpers.callConstructor(RouteInfo::class.java, ClassParameter.from(InetAddress::class.java, InetAddress.getByName(GATEWAY)))
            val link = LinkProperties()
            ReflectionHelpers.callInstanceMethod<Any>(link, "addRoute", ClassParameter.from(RouteInfo::class.java, route))
            connectivity.setLinkProperties(network, link)
        }
    }
}

/**
 * Robolectric's host part for Network.getAllByName, which calls a libcore-only InetAddress method:
 * the lookup on this JVM's resolver, so Network.openConnection runs as on Android.
 */
@Implements(Network::class)
class ShadowWifiNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
