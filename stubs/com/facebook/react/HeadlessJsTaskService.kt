/*
 * Stand-in for React Native's HeadlessJsTaskService: react-android's task runner needs its
 * Android-only native libraries, which do not load on the JVM. A start command asks
 * getTaskConfig(intent) for its task and starts it; with no JS runtime here, a started task is
 * kept in startedTasks, where the host side reads it.
 */
package com.facebook.react

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.facebook.react.jstasks.HeadlessJsTaskConfig

abstract class HeadlessJsTaskService : Service() {
  val startedTasks = mutableListOf<HeadlessJsTaskConfig>()

  protected abstract fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig?

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val task = getTaskConfig(intent) ?: return START_NOT_STICKY
    startedTasks += task
    return START_REDELIVER_INTENT
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
