/*
 * Application object that React Native code finds through getReactNativeHost; its host registers
 * only BatteryPackage.
 */
package com.tortenia

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  /**
   * One host per application, so every caller shares it and the context it caches.
   */
  private val host: ReactNativeHost =
          object : ReactNativeHost(this) {
            // BatteryModule reaches JavaScript through BatteryPackage.
            override fun getPackages(): List<ReactPackage> = listOf(BatteryPackage())
          }

  override fun getReactNativeHost(): ReactNativeHost = host
}
