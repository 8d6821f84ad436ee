/*
 * Stand-in for Expo modules core's Module and its ModuleDefinition builder: no jar of it is served,
 * and it needs React Native. A definition records the module's name, functions and handlers. The
 * host's part, which Expo plays from JS and from the activity, is call(), activityResult() and
 * destroy().
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinitionBuilder

  private val definition by lazy { definition() }

  /** Calls a function by its name with JS-like arguments; an async one takes its Promise last. */
  fun call(name: String, vararg args: Any?) = definition.functions.getValue(name)(args.toList())

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    definition.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data))

  fun destroy() = definition.onDestroy?.invoke()
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val functions = mutableMapOf<String, (List<Any?>) -> Unit>()
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <A> AsyncFunction(name: String, body: (A) -> Unit) {
    functions[name] = { body(it[0] as A) }
  }

  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C) -> Unit) {
    functions[name] = { body(it[0] as A, it[1] as B, it[2] as C) }
  }

  fun Function(name: String, body: () -> Unit) {
    functions[name] = { body() }
  }

  fun <A, B> Function(name: String, body: (A, B) -> Unit) {
    functions[name] = { body(it[0] as A, it[1] as B) }
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}
