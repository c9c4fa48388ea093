/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.logbox

import expo.modules.core.BasePackage

class ExpoLogBoxPackage : BasePackage()
