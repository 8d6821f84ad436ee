/*
 * Checks two process-level entry points. Starting MeshRelayTaskService must record exactly one
 * headless JS task with fixed settings. MeshRuntime must hand every caller, on any thread, the
 * same MeshEngine, built on the application context.
 */
package com.braritor.bleperipheral

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class RelayAndEngineTest {
  @Test
  fun startingTheServiceStartsTheRelayTask() {
    val service = Robolectric.buildService(MeshRelayTaskService::class.java).create().startCommand(0, 1).get()
    // single() fails unless exactly one task was recorded, so a start command must not start the
    // task twice.
    val task = service.startedTasks.single()
    assertEquals("BraritorRelay", task.taskKey)
    assertTrue(task.data.isEmpty())
    assertEquals(120_000L, task.timeout)
    assertTrue(task.isAllowedInForeground)
  }

  @Test
  fun everyCallerGetsOneEngineOnTheApplicationContext() {
    // Clears the shared engine, so that one made by another test in the same process cannot make
    // the identity checks pass.
    MeshRuntime.engine = null
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val engines = arrayOfNulls<MeshEngine>(2)
    // Two threads call get at once and both are joined before the checks. An engine built twice
    // would show up as two distinct instances.
    List(2) { i -> thread { engines[i] = MeshRuntime.get(activity) } }.forEach { it.join() }
    assertSame(engines[0], engines[1])
    assertSame(engines[0], MeshRuntime.get(activity))
    assertSame(activity.applicationContext, engines[0]!!.context)
  }
}
