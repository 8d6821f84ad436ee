/*
 * The mesh engine that MeshRuntime shares across the process, built on the application context.
 */
package com.braritor.bleperipheral

import android.content.Context

class MeshEngine(val context: Context)
