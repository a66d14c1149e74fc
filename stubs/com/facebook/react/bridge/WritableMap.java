// Stand-in for React Native's WritableMap: a plain map, in the order its entries were put.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * Unlike React Native's interface, compares equal to plain maps by entries.
 */
public class WritableMap extends LinkedHashMap<String, Object> {

  public void putDouble(String key, double value) {
    put(key, value);
  }

  public void putInt(String key, int value) {
    put(key, value);
  }

  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  public void putString(String key, String value) {
    put(key, value);
  }
}
