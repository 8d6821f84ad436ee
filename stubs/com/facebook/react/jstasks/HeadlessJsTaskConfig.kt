/*
 * Stand-in for React Native's HeadlessJsTaskConfig (see HeadlessJsTaskService): the JS task's key,
 * its arguments, its timeout in ms and whether it may run while the app is in the foreground.
 */
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)
