// Stand-in for Expo's Android host (the native side of Expo's module system, served as no Java
// artifact): it builds the React host from the app's packages, creating each Expo module they hand
// over, wraps the activity delegate, and hears the application's lifecycle.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    val definitions = packageList.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }.map { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = AppContext(context)
      module.definition()
    }
    return ReactHost(definitions.associateBy { it.name })
  }
}

object ApplicationLifecycleDispatcher {
  /** The application that reported its creation, and the last configuration it reported. */
  @Volatile var createdApplication: Application? = null
  @Volatile var configuration: Configuration? = null

  /**
   * Only records the application; Expo's dispatcher also calls its packages' application lifecycle
   * listeners.
   */
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  /**
   * Only forwards; Expo's wrapper also notifies its packages' activity lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onBackPressed() = delegate.onBackPressed()
}
