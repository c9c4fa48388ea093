/* Stand-in for React Native's Fabric component factory (react-android); no renderer runs here. */
package com.facebook.react.fabric

class ComponentFactory {
  var registered = false
}
