// Stand-in for React Native's ReactApplicationContext: holds the native modules by name, and what
// the JavaScript side (here, whoever plays it) registered for each JavaScript module interface.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {

  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private final Map<Class<?>, Object> jsModules = new HashMap<>();

  public ReactApplicationContext(Context context) {
    super(context);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public <T> void registerJSModule(Class<T> jsInterface, T module) {
    jsModules.put(jsInterface, module);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Null when unregistered; React Native's returns a proxy calling into JavaScript.
    return jsInterface.cast(jsModules.get(jsInterface));
  }
}
