/* Stand-in for a third-party Expo library that the app registers: a bare class of the right type. */
package expo.modules.imageloader

import expo.modules.kotlin.services.Service

class ImageLoaderService : Service
