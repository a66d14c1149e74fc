// Stand-in for React Native's Arguments: makes the maps that go to JavaScript.
package com.facebook.react.bridge;

public final class Arguments {

  public static WritableMap createMap() {
    // Unlike React Native's, returns a plain Java map, not WritableNativeMap.
    return new WritableMap();
  }
}
