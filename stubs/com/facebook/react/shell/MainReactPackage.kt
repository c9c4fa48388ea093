/* Stand-in for React Native's core package (react-android): adds no module here. */
package com.facebook.react.shell

import com.facebook.react.ReactPackage

class MainReactPackage : ReactPackage
