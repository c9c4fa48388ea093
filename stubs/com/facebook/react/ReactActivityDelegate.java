/* Stand-in for React Native's ReactActivityDelegate (react-android): loading the app starts the React host of the
 * Application; resuming hands the activity to the React context. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactContext;

/**
 * Renders nothing: React Native's delegate also attaches a root view to the activity when it loads
 * an app, while this one only starts the host and records the key.
 */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private String loadedComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public String getLoadedComponentName() {
    return loadedComponentName;
  }

  protected Activity getPlainActivity() {
    return activity;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      loadApp(mainComponentName);
    }
  }

  public void loadApp(String appKey) {
    getReactHost().start();
    loadedComponentName = appKey;
    onResume();
  }

  public void onResume() {
    ReactContext context = getReactHost().getCurrentReactContext();
    if (context != null) {
      context.onHostResume(activity);
    }
  }

  public void onPause() {
    ReactContext context = getReactHost().getCurrentReactContext();
    if (context != null) {
      context.onHostPause();
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    ReactContext context = getReactHost().getCurrentReactContext();
    if (context != null) {
      context.onActivityResult(activity, requestCode, resultCode, data);
    }
  }
}
