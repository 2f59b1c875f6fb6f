/*
 * Helpers shared by the tests and the example: the running application, and a call into a host
 * module that blocks until its Promise settles.
 */
package com.quavotia.pos

import android.os.Looper
import com.facebook.react.ReactHost
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The application as Robolectric created it from the manifest, and its React host. */
val application: MainApplication
  get() = RuntimeEnvironment.getApplication() as MainApplication

/**
 * Calls a module's function as JavaScript would and waits for its outcome, running the main looper
 * meanwhile (service connections and broadcasts arrive there). Throws what the Promise was rejected with.
 */
fun ReactHost.await(module: String, function: String, vararg args: Any?): Any? {
  val result = call(module, function, *args)
  // The wait is capped at 20 seconds. After that, get with zero wait throws TimeoutException
  // instead of hanging.
  val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
  while (!result.isDone && System.nanoTime() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(1)
  }
  return try {
    result.get(0, TimeUnit.MILLISECONDS)
  } catch (error: ExecutionException) {
    // The cause is unwrapped so callers catch the CodedException itself.
    throw error.cause!!
  }
}
