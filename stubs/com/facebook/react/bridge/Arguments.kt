/*
 * Stand-in for React Native's WritableMap and Arguments.createMap(): the real maps live in
 * react-android's native libraries, which do not load on the JVM. Here a map is a plain HashMap.
 */
package com.facebook.react.bridge

class WritableMap : HashMap<String, Any?>()

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
