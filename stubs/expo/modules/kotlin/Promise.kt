/*
 * Stand-in for Expo modules core's Promise and AppContext: no jar of it is served, and it needs
 * React Native. The host hands a Promise to each async call and sets the module's AppContext.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

fun interface Promise {
  fun resolve(value: Any?)
}

class AppContext(var currentActivity: Activity? = null, var reactContext: Context? = null)
