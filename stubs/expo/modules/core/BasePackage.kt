/* Stand-in for Expo's BasePackage (expo-modules-core): a package that adds nothing. */
package expo.modules.core

import expo.modules.core.interfaces.Package

open class BasePackage : Package
