/*
 * Robolectric tests that start the app through MainActivity, fetch BatteryModule by name from the
 * host's React context, and check its stats map, promise results, receiver registration and
 * emitted events. Each reading is set in two parts: a sticky ACTION_BATTERY_CHANGED broadcast
 * carries the intent extras, and the shadow BatteryManager holds status, current, charge counter
 * and capacity. Events are recorded only after listen() registers an emitter. A later broadcast
 * reaches the module's receiver only when a test idles the main looper.
 */
package com.tortenia

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.BatteryManager.*
import android.os.Looper

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BatteryModuleTest {

    /**
     * Records the last resolved value and the last rejection code; the throwable is dropped, so
     * tests compare only codes.
     */
    private class Settled : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, throwable: Throwable) { this.code = code }
    }

    private lateinit var app: Application
    private lateinit var context: ReactApplicationContext
    private lateinit var module: BatteryModule
    /**
     * Filled by the default emitter of listen() with event name and data pairs; JUnit makes a new
     * test object per test, so it starts empty each time.
     */
    private val events = mutableListOf<Pair<String, Any?>>()

    @Before
    fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get().application
        // As JavaScript does: NativeModules.BatteryModule
        context = (app as ReactApplication).reactNativeHost.reactApplicationContext
        module = context.getNativeModule("BatteryModule") as BatteryModule
    }

    /**
     * Plays the JavaScript listener; the default emitter records each event, and a custom one can
     * be passed in to make emitting fail.
     */
    private fun listen(emitter: RCTDeviceEventEmitter = RCTDeviceEventEmitter { name, data -> events += name to data }) =
            context.registerJSModule(RCTDeviceEventEmitter::class.java, emitter)

    /**
     * Both halves are set for every reading. While the module listens, the broadcast waits in the
     * main looper until a test idles it, and by then setProperties has already run.
     */
    private fun setBattery(status: Int, currentNow: Int, plugged: Int = BATTERY_PLUGGED_AC) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(EXTRA_VOLTAGE, 4200)
                .putExtra(EXTRA_HEALTH, BATTERY_HEALTH_GOOD)
                .putExtra(EXTRA_TEMPERATURE, 285)
                .putExtra("android.os.extra.CYCLE_COUNT", 12)
                .putExtra(EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(EXTRA_PLUGGED, plugged))
        setProperties(status, currentNow)
    }

    private fun setProperties(status: Int, currentNow: Int) {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BATTERY_PROPERTY_STATUS, status)
            setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, currentNow)
            // The expected map ties this to the capacities: 2400000 gives 2400, and 2400 at the 80
            // percent below gives a design capacity of 3000.
            setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, 2400000)
            setIntProperty(BATTERY_PROPERTY_CAPACITY, 80)
        }
    }

    private fun settle(call: (Promise) -> Unit) = Settled().also(call)

    /**
     * Reads the value right after the call, so this relies on getBatteryStats settling before it
     * returns; a rejection leaves null and the cast throws.
     */
    private fun stats() = settle(module::getBatteryStats).value as Map<*, *>

    private fun receivers() = shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_BATTERY_CHANGED))

    private fun logged(text: String) = ShadowLog.getLogsForTag("BatteryModule").any { text in it.msg }

    @Test
    fun launchRunsTorteNiaAndResolvesStatsFromReadings() {
        assertTrue(app is MainApplication)
        assertTrue(ShadowLog.getLogsForTag("ReactActivityDelegate").any { it.msg == "Running \"TorteNia\"" })
        setBattery(BATTERY_STATUS_CHARGING, 1500000)

        // 600 still to charge (3000 minus 2400) at 1500 is 0.4 hours, or 1440 seconds; 4200 and
        // 285 become 4.2 and 28.5.
        assertEquals(mapOf(
                "voltage" to 4.2, "current" to 1500.0, "isCharging" to true,
                "health" to BATTERY_HEALTH_GOOD, "deviceModel" to "robolectric",
                "temperature" to 28.5, "cycleCount" to 12, "batteryCapacity" to 2400, "batteryLevel" to 80,
                "chargingType" to "AC", "timeRemaining" to 1440, "batteryTechnology" to "Li-ion",
                "currentCapacity" to 2400, "designCapacity" to 3000), stats())
    }

    @Test
    fun currentIsScaledAboveTenThousandAndPositiveOnlyWhileCharging() {
        val charging = BATTERY_STATUS_CHARGING
        val full = BATTERY_STATUS_FULL
        // Full counts as not charging, so its current is negative; readings larger than 10000 in
        // size are divided by 1000, while exactly 10000 is kept.
        for ((status, reading, current) in listOf(
                Triple(charging, -1500000, 1500.0), Triple(full, 800, -800.0),
                Triple(full, -20000, -20.0), Triple(charging, 10000, 10000.0))) {
            setBattery(status, reading)
            assertEquals("$status / $reading", current, stats()["current"])
        }
    }

    @Test
    fun timeRemainingOnBothBranchesAndMinusOneAtZeroRate() {
        // Discharging 2400 at 600 lasts 4 hours, or 14400 seconds.
        setBattery(BATTERY_STATUS_DISCHARGING, -600)
        assertEquals(14400, stats()["timeRemaining"])
        // A zero current must give -1 on both the charging and the discharging branch.
        setBattery(BATTERY_STATUS_CHARGING, 0)
        assertEquals(-1, stats()["timeRemaining"])
        setBattery(BATTERY_STATUS_DISCHARGING, 0)
        assertEquals(-1, stats()["timeRemaining"])
    }

    @Test
    fun plugTypesMapToChargingType() {
        for ((plugged, type) in listOf(BATTERY_PLUGGED_USB to "USB",
                BATTERY_PLUGGED_WIRELESS to "Wireless", 0 to "On Battery")) {
            setBattery(BATTERY_STATUS_CHARGING, 1500000, plugged)
            assertEquals(type, stats()["chargingType"])
        }
    }

    @Test
    fun noStickyIntentGivesDefaults() {
        // Only properties are set, so there is no sticky intent; the expected values match -1
        // scaled like the readings above (over 1000 and over 10), plus the fallback strings.
        setProperties(BATTERY_STATUS_DISCHARGING, -600)
        val stats = stats()
        assertEquals(listOf(-0.001, BATTERY_HEALTH_UNKNOWN, -0.1, -1, "On Battery", "Unknown"),
                listOf("voltage", "health", "temperature", "cycleCount", "chargingType", "batteryTechnology").map(stats::get))
    }

    @Test
    fun noBatteryManagerRejectsWithBatteryError() {
        // With the service removed, getSystemService gives null, and the module must turn that
        // into a BATTERY_ERROR rejection.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.BATTERY_SERVICE)
        assertEquals("BATTERY_ERROR", settle(module::getBatteryStats).code)
    }

    @Test
    fun listenerRegistersOnceAndEmitsOnEachBroadcast() {
        listen()
        setBattery(BATTERY_STATUS_CHARGING, 1500000)
        // The second call must not add a receiver; the single event comes from registration
        // itself, before any idle.
        module.addBatteryChangeListener()
        module.addBatteryChangeListener()
        assertEquals(1, receivers().size)
        assertEquals(listOf("batteryChange"), events.map { it.first })

        setBattery(BATTERY_STATUS_CHARGING, 1500000, BATTERY_PLUGGED_USB)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, events.size)
        assertEquals("USB", (events[1].second as Map<*, *>)["chargingType"])
    }

    @Test
    fun emitFailuresAreLoggedNotThrown() {
        setBattery(BATTERY_STATUS_CHARGING, 1500000)
        module.addBatteryChangeListener() // no emitter registered yet
        listen { _, _ -> throw IllegalStateException("bridge gone") }
        setBattery(BATTERY_STATUS_CHARGING, 1500000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(logged("Error sending event: bridge gone"))
    }

    @Test
    fun removeStopsEventsAndAddRegistersAgain() {
        listen()
        setBattery(BATTERY_STATUS_CHARGING, 1500000)
        module.addBatteryChangeListener()
        module.removeBatteryChangeListener()
        assertTrue(receivers().isEmpty())
        setBattery(BATTERY_STATUS_CHARGING, 1500000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)

        module.addBatteryChangeListener()
        assertEquals(1, receivers().size)
        assertEquals(2, events.size)
    }

    @Test
    fun removeLogsUnregisterErrors() {
        module.addBatteryChangeListener()
        // Unregistering behind the module's back makes its own unregister fail, which must be
        // logged, not thrown.
        app.unregisterReceiver(receivers().single())
        module.removeBatteryChangeListener()
        assertTrue(logged("Error removing battery change listener"))
    }

    @Test
    fun removeWithPromiseResolvesTrueOrRejectsListenerError() {
        // Removing with no listener registered still resolves true.
        assertEquals(true, settle(module::removeBatteryChangeListenerWithPromise).value)
        module.addBatteryChangeListener()
        assertEquals(true, settle(module::removeBatteryChangeListenerWithPromise).value)
        assertTrue(receivers().isEmpty())

        module.addBatteryChangeListener()
        // As above, a failed unregister here must reject with LISTENER_ERROR.
        app.unregisterReceiver(receivers().single())
        assertEquals("LISTENER_ERROR", settle(module::removeBatteryChangeListenerWithPromise).code)
    }
}
