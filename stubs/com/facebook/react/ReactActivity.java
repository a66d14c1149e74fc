// Stand-in for React Native's ReactActivity (React Native can't run on the JVM): on create, it
// makes the activity's delegate and hands it onCreate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  protected abstract ReactActivityDelegate createReactActivityDelegate();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Unlike React Native's, keeps no delegate past creation.
    createReactActivityDelegate().onCreate(savedInstanceState);
  }
}
