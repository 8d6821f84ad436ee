/*
 * Configures React Native's headless JS service so each start runs the relay task with no input
 * arguments.
 */
package com.braritor.bleperipheral

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the BraritorRelay headless JS task. 120 s timeout; allowed to run
 * when the app is in the foreground too.
 */
class MeshRelayTaskService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
    // The intent is never read, so a null intent still yields a valid empty map.
    val data: WritableMap = Arguments.createMap()
    return HeadlessJsTaskConfig("BraritorRelay", data, 120_000L, true)
  }
}
