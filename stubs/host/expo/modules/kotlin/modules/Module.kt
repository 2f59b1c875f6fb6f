// Stand-in for Expo's module API: a module's definition names it and lists its functions, which
// the React host stand-in calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

/** One function: its body takes the call's arguments and the Promise its outcome goes to. */
class ModuleFunction(val async: Boolean, val body: (List<Any?>, Promise) -> Unit)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val onDestroy: (() -> Unit)?,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, ModuleFunction>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  /** Runs at once on the calling thread; its value resolves the call. */
  fun Function(name: String, body: () -> Any?) {
    // Call arguments are ignored; Expo's Function also has overloads that take them.
    functions[name] = ModuleFunction(false) { _, promise -> promise.resolve(body()) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = ModuleFunction(true) { _, promise -> body(promise) }
  }

  fun <P0> AsyncFunction(name: String, body: (P0, Promise) -> Unit) {
    // No conversion here: Expo converts JavaScript values to the declared parameter types.
    functions[name] = ModuleFunction(true) { args, promise -> body(args[0] as P0, promise) }
  }

  fun <P0, P1> AsyncFunction(name: String, body: (P0, P1, Promise) -> Unit) {
    functions[name] = ModuleFunction(true) { args, promise -> body(args[0] as P0, args[1] as P1, promise) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
