// Stand-in for React Native's ReactActivityDelegate: it loads the app's ReactNativeHost and logs
// the component it runs.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {

  private final ReactActivity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  /**
   * Unlike React Native's, starts no root view or JavaScript app.
   */
  public void onCreate(Bundle savedInstanceState) {
    ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
    Log.i("ReactActivityDelegate", "Running \"" + mainComponentName + "\"");
  }
}
