// Stand-in for React Native's ReactActivity (React Native runs no JavaScript here): it creates the
// activity's delegate, which starts the main component on the React host, and sends Back to
// invokeDefaultOnBackPressed() when JavaScript does not handle it (here it never does).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivity extends Activity {
  private ReactActivityDelegate mDelegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Made here, so getReactActivityDelegate gives null before onCreate; React Native's
    // ReactActivity makes it in its constructor.
    mDelegate = createReactActivityDelegate();
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    if (!mDelegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
