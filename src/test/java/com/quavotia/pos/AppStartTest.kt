/*
 * Checks the app's start-up path. Creating the application must load React Native at the stable
 * release level, report creation and configuration changes to Expo's lifecycle dispatcher, and
 * build one host that holds exactly the two printer modules. Launching MainActivity must apply
 * AppTheme, run its delegate inside Expo's wrapper with Fabric on, and start the main surface. The
 * back key is checked on Android 11 and on a later release, both for a task root and for an
 * activity that is not one.
 */
package com.quavotia.pos

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationStartLoadsReactNativeAndBuildsTheHostWithBothModules() {
    val app = application
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    // This is a copy with a changed font scale, so assertSame proves the dispatcher received this
    // exact object.
    val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)

    val host = app.reactHost
    // Reading reactHost twice must give the same instance, not a new host each time.
    assertSame(host, app.reactHost)
    assertEquals(setOf("IminPrinter", "UsbPrinter"), host.modules.keys)
  }

  @Test
  fun mainActivitySetsAppThemeAndStartsMainThroughTheExpoWrapper() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
    assertEquals(listOf("main"), application.reactHost.startedSurfaces)
  }

  @Test
  fun backKeyMovesTheTaskBackOnAndroid11AndBelowElseFinishes() {
    // SDK_INT is final, so it is set by reflection. On Android 11 the task root moves its task
    // back and keeps running.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    root.onBackPressed()
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)

    val notRoot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(notRoot).setIsTaskRoot(false)
    notRoot.onBackPressed()
    assertFalse(shadowOf(notRoot).isTaskMovedToBack)
    assertTrue(notRoot.isFinishing)

    // From this release on, back finishes even the task root.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    val newer = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    newer.onBackPressed()
    assertFalse(shadowOf(newer).isTaskMovedToBack)
    assertTrue(newer.isFinishing)
  }
}
