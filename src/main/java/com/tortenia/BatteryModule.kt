/*
 * Sends Android battery readings to React Native JavaScript, either once through a promise or as
 * "batteryChange" events. Both paths go through getCurrentBatteryStats, which reads the sticky
 * battery broadcast and BatteryManager properties, works out current, capacity and time estimates,
 * and packs them into a map through createBatteryStats. The only shared state is the receiver
 * field: addBatteryChangeListener sets it, and the two remove methods and invalidate clear it.
 * Values that cannot be read fall back to -1 or a placeholder string instead of failing the call.
 */
package com.tortenia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import kotlin.math.abs

class BatteryModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Non-null only while a receiver registered by this module is active; the add and remove
     * methods use it as the registration flag.
     */
    private var batteryChangeReceiver: BroadcastReceiver? = null

    override fun getName(): String {
        return "BatteryModule"
    }

    @ReactMethod
    fun getBatteryStats(promise: Promise) {
        // Any exception while reading stats rejects the promise with the code BATTERY_ERROR
        // instead of reaching the bridge.
        try {
            val batteryStats = getCurrentBatteryStats()
            promise.resolve(batteryStats)
        } catch (e: Exception) {
            promise.reject("BATTERY_ERROR", e)
        }
    }

    @ReactMethod
    fun addBatteryChangeListener() {
        // The null check stops repeated calls from registering a second receiver.
        // ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current state, and JS
        // gets a first event straight away.
        if (batteryChangeReceiver == null) {
            batteryChangeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The broadcast intent is ignored; each event rebuilds the full stats from
                    // fresh reads, the same way getBatteryStats does.
                    val stats = getCurrentBatteryStats()
                    sendEvent("batteryChange", stats)
                }
            }

            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            reactApplicationContext.registerReceiver(batteryChangeReceiver, filter)
        }
    }

    @ReactMethod
    fun removeBatteryChangeListener() {
        try {
            // Clearing the field after unregistering lets a later add call register again; with no
            // receiver this does nothing, and unregister errors are only logged.
            batteryChangeReceiver?.let {
                reactApplicationContext.unregisterReceiver(it)
                batteryChangeReceiver = null
            }
        } catch (e: Exception) {
            // Log the error but don't crash
            Log.e("BatteryModule", "Error removing battery change listener: ${e.message}")
        }
    }

    // Separate method for when we need to return a result
    @ReactMethod
    fun removeBatteryChangeListenerWithPromise(promise: Promise) {
        try {
            // Resolves true even when no receiver was registered; only a failed unregister
            // rejects, with LISTENER_ERROR.
            batteryChangeReceiver?.let {
                reactApplicationContext.unregisterReceiver(it)
                batteryChangeReceiver = null
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("LISTENER_ERROR", e)
        }
    }

    /**
     * Runs when the React context tears the module down, so the receiver does not outlive it.
     */
    override fun invalidate() {
        removeBatteryChangeListener()
    }

    /**
     * BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percentage;
     * getCurrentBatteryStats divides by it, so a value of 0 matters there.
     */
    private fun getBatteryPercentage(context: Context): Int {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun getCurrentBatteryStats(): WritableMap {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // With a null receiver this returns the last sticky battery intent without registering
        // anything; it can be null, hence the fallbacks below.
        val batteryStatus = reactApplicationContext.registerReceiver(null, intentFilter)
        val batteryManager = reactApplicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // Get voltage in millivolts (mV) and convert to volts (V)
        val voltageMv = batteryStatus?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
        // The -1 fallback becomes -0.001 here, not -1.
        val voltage = voltageMv / 1000.0

        // Get current (instant) in microamperes (μA)
        val instantCurrentMicroAmps = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)

        // Check charging status
        val status = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS)
        // Full and not-charging statuses count as not charging, so they take the discharge
        // branches for the sign and the time estimate below.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING

        val health = batteryStatus?.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
                ?: BatteryManager.BATTERY_HEALTH_UNKNOWN
        // The value is in tenths of a degree, so 312 becomes 31.2 after the division at the
        // return.
        val temperature = batteryStatus?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        val deviceModel = Build.MODEL

        // Cycle count extra is only read on Android P and above
        val cycleCount = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && batteryStatus != null) {
                batteryStatus.getIntExtra("android.os.extra.CYCLE_COUNT", -1)
            } else {
                -1
            }
        } catch (e: Exception) {
            -1
        }

        // Charge counter (µAh) converted to mAh
        val batteryCapacity = try {
            // Integer division truncates, so 2,345,678 µAh becomes 2345; a failed read falls back
            // to -1.
            batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER) / 1000
        } catch (e: Exception) {
            -1
        }

        // Large readings are scaled down by 1000, smaller ones are kept as-is
        val decimalCurrent = if (abs(instantCurrentMicroAmps) > 10000) {
            // For example -1,500,000 becomes -1500.0, while 800 stays 800.0, so the unit of the
            // result depends on the size of the reading.
            instantCurrentMicroAmps.toDouble() / 1000.0
        } else {
            instantCurrentMicroAmps.toDouble()
        }

        // Flip the sign so that charging reads positive and discharging reads negative
        val rectifiedCurrent = if ((isCharging && instantCurrentMicroAmps < 0) || (!isCharging && instantCurrentMicroAmps > 0)) {
            -decimalCurrent
        } else {
            // For example, while charging, a reading of -1,500,000 scales to -1500.0 and then
            // flips to 1500.0; a reading of 0 is left unchanged.
            decimalCurrent
        }

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

        // Battery technology
        val batteryTechnology = batteryStatus?.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: "Unknown"

        // Get battery percentage
        val batteryPercentage = getBatteryPercentage(reactApplicationContext)

        // Charge type
        val chargingType = when (batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            // A null intent, a plugged value of 0, or any source not listed here gives "On
            // Battery".
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
            else -> "On Battery"
        }

        // For example a 1500 mAh charge at 50% gives 3000; integer arithmetic truncates, so 1000
        // at 30% gives 3333.
        var fullCapacity = -1
        try {
            // batteryCapacity is the charge left, so dividing it by the percentage gives the full
            // capacity. It stays -1 if the percentage is 0, and is negative if the read failed.
            fullCapacity = batteryCapacity * 100 / batteryPercentage
        } catch (e: Exception) {
        }

        // Get current capacity
        val currentCapacity = if (fullCapacity > 0 && batteryPercentage > 0) {
            // Equals batteryCapacity when both checks pass; otherwise it is -1.
            batteryCapacity
        } else {
            -1
        }

        // Calculate time remaining (seconds) until full charge or empty
        var timeRemaining = -1
        // The sign has already been set from isCharging, so only a current of exactly 0 skips both
        // estimates and leaves -1.
        if (isCharging) {
            if (rectifiedCurrent > 0) {
                // currentCapacity is the charge left, so 2400 at 80% gives a fullCapacity of 3000.
                // It is -1 when either input is not positive.
                val remainingCharge = fullCapacity - currentCapacity
                // For example 600 mAh still to fill at 1200 gives 0.5 hours, or 1800 seconds; the
                // division is done in Double because rectifiedCurrent is a Double, and toInt
                // truncates.
                timeRemaining = ((remainingCharge / rectifiedCurrent) * 3600).toInt()
            }
        } else {
            if (rectifiedCurrent < 0) {
                // For example 1500 mAh left at -750 gives 2 hours, or 7200 seconds.
                timeRemaining = ((currentCapacity / abs(rectifiedCurrent)) * 3600).toInt()
            }
        }

        // The computed fullCapacity is sent under the key designCapacity, and a missing
        // temperature of -1 arrives as -0.1.
        return createBatteryStats(
                voltage,
                rectifiedCurrent,
                isCharging,
                health,
                deviceModel,
                temperature / 10.0, // Convert to Celsius
                cycleCount,
                batteryCapacity,
                batteryPercentage,
                chargingType,
                timeRemaining,
                batteryTechnology,
                currentCapacity,
                fullCapacity
        )
    }

    /**
     * Copies the derived values into a bridge map; these keys are the field names JavaScript
     * reads, so renaming one changes what JS receives.
     */
    private fun createBatteryStats(
            voltage: Double,
            current: Double,
            isCharging: Boolean,
            health: Int,
            deviceModel: String,
            temperature: Double,
            cycleCount: Int,
            batteryCapacity: Int,
            batteryLevel: Int,
            chargingType: String,
            timeRemaining: Int,
            batteryTechnology: String,
            currentCapacity: Int,
            designCapacity: Int
    ): WritableMap {
        return Arguments.createMap().apply {
            putDouble("voltage", voltage)
            putDouble("current", current)
            putBoolean("isCharging", isCharging)
            putInt("health", health)
            putString("deviceModel", deviceModel)
            putDouble("temperature", temperature)
            putInt("cycleCount", cycleCount)
            putInt("batteryCapacity", batteryCapacity)
            putInt("batteryLevel", batteryLevel)
            putString("chargingType", chargingType)
            putInt("timeRemaining", timeRemaining)
            putString("batteryTechnology", batteryTechnology)
            putInt("currentCapacity", currentCapacity)
            putInt("designCapacity", designCapacity)
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        try {
            // Errors while emitting are logged and not rethrown, so a failed send does not throw
            // out of the broadcast receiver.
            reactApplicationContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    ?.emit(eventName, params)
        } catch (e: Exception) {
            Log.e("BatteryModule", "Error sending event: ${e.message}")
        }
    }

    // Required for React Native to make the module work properly
    @ReactMethod
    fun addListener(eventName: String) {
        // Required for RN built in Event Emitter Calls
    }

    /**
     * These accept the listener bookkeeping calls from the JS event emitter but keep no count;
     * whether events are sent depends only on the receiver field.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // Required for RN built in Event Emitter Calls
    }
}
