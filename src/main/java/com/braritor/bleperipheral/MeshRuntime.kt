/*
 * Lazily builds one shared MeshEngine per process, locking creation so concurrent callers get the
 * same instance.
 */
package com.braritor.bleperipheral

import android.content.Context

/**
 * Process-wide holder for the shared MeshEngine instance.
 */
object MeshRuntime {
  var engine: MeshEngine? = null

  fun get(context: Context): MeshEngine {
    synchronized(this) {
      val existing = engine
      if (existing != null) return existing
      // The application context outlives any Activity passed in.
      val created = MeshEngine(context.applicationContext)
      engine = created
      return created
    }
  }

  /** Optional callback for engine events. */
  var listener: ((String, Map<String, Any?>) -> Unit)? = null
}
