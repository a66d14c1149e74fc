/*
 * Gives the host one BatteryModule, built on the context the host passes in, so JavaScript can
 * find it by name.
 */
package com.tortenia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class BatteryPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(BatteryModule(reactContext))
    }
}
