// Stand-in for Expo's ReactActivityDelegateWrapper (Expo's modules core builds only on real React
// Native): it forwards to the delegate it wraps.
package expo.modules;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {

  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(
      ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Unlike Expo's, no lifecycle listeners are called.
    delegate.onCreate(savedInstanceState);
  }
}
