// Stand-in for Expo's error with a code that JavaScript reads.
package expo.modules.kotlin.exception

/**
 * Expo's also infers a missing code from the class name.
 */
open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
