/*
 * Reacts to the result of a location settings activity. An OK result starts location updates
 * through the module, using a SupplierDispatcher bound to the same module, priority and promise;
 * any other result rejects the promise.
 */
package app.dalderen.bridge

import android.app.Activity
import com.google.android.gms.location.LocationRequest
import dispatchers.SupplierDispatcher
import errors.ModuleException
import expo.modules.kotlin.Promise
import expo.modules.location.LocationActivityResultListener
import expo.modules.location.LocationModule

/**
 * Starts location updates once the settings request returned RESULT_OK,
 * otherwise rejects the promise.
 */
class LocationResultListener(
    val locationModule: LocationModule,
    val locationRequest: LocationRequest,
    val priority: Int,
    val promise: Promise,
) : LocationActivityResultListener {
    /**
     * Any result other than RESULT_OK, including cancellation, rejects with ModuleException(15),
     * and no updates are requested.
     */
    override fun a(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val dispatcher = SupplierDispatcher(locationModule, priority, promise, 9)
            locationModule.requestLocationUpdates(locationRequest, priority, dispatcher)
        } else {
            promise.reject(ModuleException(15))
        }
    }
}
