/*
 * Runs the app once under Robolectric and prints what BatteryModule gives a JavaScript caller: the
 * stats promise while charging over USB, the batteryChange events once a listener is added and the
 * battery is unplugged, then the result of removing the listener. ShadowLog goes to standard
 * output, so the module's log lines print among the results.
 */
package com.tortenia

import android.content.Intent
import android.os.BatteryManager
import android.os.BatteryManager.*
import android.os.Looper

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app under Robolectric and plays the JavaScript side: mvn test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Prints rather than records, so the run asserts nothing; the stats call and the removal share
     * it.
     */
    private val printed = object : Promise {
        override fun resolve(value: Any?) = println("resolved: $value")
        override fun reject(code: String, throwable: Throwable) = println("rejected: $code $throwable")
    }

    /**
     * Only voltage, temperature and plug type are sent; all other extras are absent from the
     * intent.
     */
    private fun battery(voltage: Int, temperature: Int, plugged: Int) =
            Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(EXTRA_VOLTAGE, voltage)
                    .putExtra(EXTRA_TEMPERATURE, temperature)
                    .putExtra(EXTRA_PLUGGED, plugged)

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get().application

        // The device: charging over USB at 1.2 A, 4 of 5 Ah left.
        app.sendStickyBroadcast(battery(4150, 301, BATTERY_PLUGGED_USB))
        val batteryManager = shadowOf(app.getSystemService(BatteryManager::class.java))
        batteryManager.apply {
            setIntProperty(BATTERY_PROPERTY_STATUS, BATTERY_STATUS_CHARGING)
            setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, 1200000)
            // Charge counter and current are in microampere-hours and microamperes, so 4000000 is
            // 4 Ah (80 percent of 5 Ah) and 1200000 is 1.2 A.
            setIntProperty(BATTERY_PROPERTY_CHARGE_COUNTER, 4000000)
            setIntProperty(BATTERY_PROPERTY_CAPACITY, 80)
        }

        // JavaScript: NativeModules.BatteryModule.getBatteryStats()
        val context = (app as ReactApplication).reactNativeHost.reactApplicationContext
        val module = context.getNativeModule("BatteryModule") as BatteryModule
        module.getBatteryStats(printed)

        // JavaScript: new NativeEventEmitter(BatteryModule).addListener("batteryChange", print)
        context.registerJSModule(RCTDeviceEventEmitter::class.java,
                RCTDeviceEventEmitter { name, data -> println("$name: $data") })
        // The emitter is registered first, so any event sent on registration is printed too.
        module.addBatteryChangeListener()

        // The device: unplugged, draining at 0.5 A.
        batteryManager.apply {
            // Properties change before the broadcast, so the receiver reads the unplugged status
            // and current when idle() delivers it.
            setIntProperty(BATTERY_PROPERTY_STATUS, BATTERY_STATUS_DISCHARGING)
            setIntProperty(BATTERY_PROPERTY_CURRENT_NOW, -500000)
        }
        app.sendStickyBroadcast(battery(4020, 296, 0))
        shadowOf(Looper.getMainLooper()).idle()

        module.removeBatteryChangeListenerWithPromise(printed)
    }
}
