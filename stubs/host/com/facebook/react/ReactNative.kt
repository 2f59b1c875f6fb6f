// Stand-in for React Native's host runtime (a JavaScript engine with a native bridge, which can't
// run here): the React host holds the native modules it is handed and lets a caller (the example,
// a test) call their functions by module and function name, as JavaScript would.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors

/**
 * Empty here; React Native's ReactPackage declares createNativeModules and createViewManagers.
 */
interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

object ReactNativeApplicationEntryPoint {
  /** Set once the application has loaded React Native. */
  @Volatile var loaded = false

  /**
   * Only sets the flag here; React Native's entry point loads its native libraries.
   */
  fun loadReactNative(context: Context) {
    loaded = true
  }
}

class ReactHost(val modules: Map<String, ModuleDefinitionData>) {
  /** The components started on this host, in order. */
  val startedSurfaces = mutableListOf<String>()
  /** Runs asynchronous functions off the calling thread, as Expo does. */
  private val background = Executors.newSingleThreadExecutor { Thread(it, "expo-modules").apply { isDaemon = true } }

  fun startSurface(moduleName: String) {
    startedSurfaces += moduleName
  }

  /** Calls a module's function as JavaScript would; the future holds what its Promise is given. */
  fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val definition = modules[module]?.functions?.get(function)
      ?: throw IllegalArgumentException("No function $module.$function")
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(exception: CodedException) {
        result.completeExceptionally(exception)
      }
    }
    val run = Runnable {
      try {
        definition.body(args.toList(), promise)
      } catch (error: Exception) {
        result.completeExceptionally(error)
      }
    }
    if (definition.async) background.execute(run) else run.run()
    return result
  }

  fun destroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
  }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { (activity.application as ReactApplication).reactHost.startSurface(it) }
  }

  /** Whether JavaScript handled the Back key; no JavaScript runs here. */
  open fun onBackPressed(): Boolean = false
}
