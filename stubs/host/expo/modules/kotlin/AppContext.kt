// Stand-in for Expo's module context and Promise.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException

class AppContext(val reactContext: Context?)

/**
 * Expo's Promise also has reject(code, message, cause).
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
