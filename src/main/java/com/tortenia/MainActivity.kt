package com.tortenia

import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

/**
 * getMainComponentName must equal the name the JS side registers, or nothing renders.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "TorteNia"

  /**
   * Passing null ignores the saved bundle, so a recreated activity starts from a fresh React tree
   * instead of restored view state.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Saved state is deliberately not restored
    super.onCreate(null)
  }

  /** Returns the instance of the [ReactActivityDelegate]. */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
          ReactActivityDelegateWrapper(
                  this,
                  false,
                  DefaultReactActivityDelegate(
                          this,
                          mainComponentName,
                          // If you opted-in for the New Architecture, we enable the Fabric
                          // Renderer.
                          DefaultNewArchitectureEntryPoint.fabricEnabled
                  )
          )
}
