/*
 * Adds a polyline to a map over a binder call. It writes the options into a parcel from the map's
 * delegate proxy and transacts. It then turns the returned binder into a PolylineDelegate, local
 * or proxied, wraps it in a MapPolyline and passes that to the inherited attach.
 */
package polyline;

import maperrors.IllegalStateFault;

import mapbinder.DelegateProxy;
import mapbinder.ParcelWriter;
import mapbinder.PolylineDelegate;
import mapbinder.PolylineDelegateStub;

import mapwrapper.MapHandle;

import mapdelegate.MapDelegateProxy;

import mapmodel.MapPolyline;
import mapmodel.MapPolylineOptions;

import binderbase.BaseProxy;

import checks.Checks;

import app.loader.BaseAction;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solmevio.maps.E_2;

public final class PolylineManager extends BaseAction {
  public final MediaErrorListener delegate;
  public E_2 polyline;

  public PolylineManager(MediaErrorListener delegate) {
    super(delegate);
    this.delegate = delegate;
  }

  public final MapPolyline addPolyline(MapPolylineOptions options) {
    // Both casts throw ClassCastException if the delegate's map, or that map's delegate, is of
    // another type.
    MapHandle map = (MapHandle) this.delegate.map;
    MapPolyline result;
    try {
      Checks.checkNotNull(options, "PolylineOptions must not be null");
      BaseProxy proxy = (MapDelegateProxy) map.delegate;
      Parcel data = proxy.obtainParcel();
      ParcelWriter.writeParcelable(data, options);
      // Remote call 9 answers with the binder of the new polyline's delegate
      Parcel reply = proxy.transact(data, 9);
      IBinder binder = reply.readStrongBinder();
      int stubMarker = PolylineDelegateStub.marker;
      PolylineDelegate polylineDelegate;
      // A null binder still produces a MapPolyline, wrapping a null delegate.
      if (binder == null) {
        polylineDelegate = null;
      } else {
        // A binder from this same process answers queryLocalInterface with its own implementation,
        // which is used directly; otherwise calls go through a DelegateProxy.
        IInterface local = binder.queryLocalInterface("com.google.android.gms.maps.model.internal.IPolylineDelegate");
        polylineDelegate = local instanceof PolylineDelegate ? (PolylineDelegate) local
                : new DelegateProxy(binder, "com.google.android.gms.maps.model.internal.IPolylineDelegate", 3);
      }
      reply.recycle();
      result = new MapPolyline(polylineDelegate);
    } catch (RemoteException e) {
      // RemoteException becomes an unchecked IllegalStateFault, so attach is never reached.
      throw new IllegalStateFault((Throwable) e);
    }

    this.attach(result);
    return result;
  }
}
