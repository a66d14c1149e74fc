// Stand-in for React Native's Promise: JavaScript hands it in, and the module settles it.
package com.facebook.react.bridge;

public interface Promise {

  void resolve(Object value);

  void reject(String code, Throwable throwable);
}
