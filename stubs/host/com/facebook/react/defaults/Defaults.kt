// Stand-in for React Native's default entry point and activity delegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel
  /**
   * Fixed true here; React Native sets it on load.
   */
  val fabricEnabled = true
}

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
