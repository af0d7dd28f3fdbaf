/*
 * Finds a single location fix and turns it into place names, then passes both to the result
 * callback at most once. start checks permission and looks for a cached fix from the network,
 * fused or GPS providers that is no older than 45 seconds. If there is none, it registers for live
 * updates. In both cases it first sets a 10-second timeout. The first fix goes to resolve, which
 * stops updates and reverse-geocodes it, either asynchronously on API 33+ or on the executor.
 * deliver posts the labels back to the main thread, and finish passes on only the first outcome.
 */
package top.pelsator.yujian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class RegistrationLocation(
    context: Context,
    private val executor: Executor,
    private val result: (List<String>, Location?) -> Unit,
) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(LocationManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private var listening = false
    private var gotFix = false
    private var canceled = false
    private var fix: Location? = null

    /**
     * Runs if nothing has finished after 10 seconds. It reports no names plus whatever fix resolve
     * already stored, which is null if none arrived and the fix itself if geocoding stalled.
     */
    private val timeout = Runnable { finish(emptyList(), fix) }
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = resolve(location)
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    fun start() {
        // Coarse or fine permission is enough; with neither, the callback gets an empty list and
        // null at once.
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED &&
            app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            finish(emptyList(), null)
            return
        }
        // Keeps only enabled providers with these three names; if the query throws, the list is
        // empty and finish reports null below.
        val providers = runCatching { manager.getProviders(true) }
            .getOrDefault(emptyList())
            .filter { it == LocationManager.NETWORK_PROVIDER || it == "fused" || it == LocationManager.GPS_PROVIDER }
        val now = SystemClock.elapsedRealtimeNanos()
        // Only reuse cached fixes that are at most 45 seconds old.
        val cached = providers.mapNotNull { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
        }.filter {
            // A fix is dropped if its age is negative or over 45 s; for example, one taken 46 s
            // ago is not reused.
            val age = now - it.elapsedRealtimeNanos
            age in 0..TimeUnit.SECONDS.toNanos(45)
        }
        val fresh = cached.maxByOrNull(Location::getElapsedRealtimeNanos)
        // The timeout is set before any resolve call, so it also limits the geocoding time for a
        // cached fix.
        main.postDelayed(timeout, 10_000)
        if (fresh != null) {
            resolve(fresh)
            return
        }
        // Each request is wrapped separately, so one failing provider does not block the others;
        // listening turns true if any request succeeds.
        for (provider in providers) runCatching {
            manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper())
            listening = true
        }
        if (!listening) finish(emptyList(), null)
    }

    /**
     * After this call, finish and resolve do nothing, so the callback is not invoked for a caller
     * that cancels.
     */
    fun cancel() {
        canceled = true
        main.removeCallbacks(timeout)
        stopListening()
    }

    private fun stopListening() {
        if (!listening) return
        listening = false
        runCatching { manager.removeUpdates(listener) }
    }

    /**
     * Only the first finish reports, because cancel sets canceled before result runs.
     */
    private fun finish(names: List<String>, location: Location?) {
        if (canceled) return
        cancel()
        result(names, location)
    }

    private fun resolve(location: Location) {
        // gotFix ignores later fixes from other providers once one is being resolved.
        if (canceled || gotFix) return
        gotFix = true
        fix = location
        stopListening()
        if (!Geocoder.isPresent()) {
            finish(emptyList(), location)
            return
        }
        val geocoder = Geocoder(app, Locale.SIMPLIFIED_CHINESE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If the asynchronous call throws, the fix is reported with no names.
            runCatching {
                geocoder.getFromLocation(location.latitude, location.longitude, 2, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) =
                        deliver(location, addresses)

                    override fun onError(errorMessage: String?) =
                        deliver(location, emptyList())
                })
            }.onFailure { finish(emptyList(), location) }
            return
        }
        // Before API 33 the blocking lookup runs on the executor; both an exception and a null
        // result become an empty list.
        executor.execute {
            @Suppress("DEPRECATION")
            val addresses =
                runCatching { geocoder.getFromLocation(location.latitude, location.longitude, 2) }
                    .getOrNull().orEmpty()
            deliver(location, addresses)
        }
    }

    private fun deliver(location: Location, addresses: List<Address>) {
        // Takes locality, sub-admin area and admin area from up to two addresses, skipping nulls
        // and repeats; for example, two addresses in the same city give that city once.
        val labels = addresses.flatMap { listOfNotNull(it.locality, it.subAdminArea, it.adminArea) }.distinct()
        // Posting moves finish onto the main thread, where the timeout and the listener also run.
        main.post { finish(labels, location) }
    }
}
