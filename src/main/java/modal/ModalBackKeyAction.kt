/*
 * Runs one of many unrelated actions chosen by the integer kind, passing the stored target and
 * extra into that branch. Each branch casts both objects to the types it needs, so the caller must
 * pair kind with matching arguments or the cast throws ClassCastException. As a no-argument
 * function it can be stored and invoked later, as the modal key listener does for back presses.
 * Side-effect branches return Unit; the others return a map, a bitmap, a byte count or null, a
 * Boolean, or a holder.
 */
package modal

import appcontext.WeakAppContextHolder
import bridge.BridgeMapSupplier
import callbacks.RequestCloseHandler
import cameraconfig.CameraConfigEntry
import camerainterop.CameraCompat
import camerainterop.CameraInfoHolder
import datasource.StreamDataSource
import database.TaskClassRegistry
import exceptions.ModuleLookupException
import functions.ReceptionWorkFunction
import app.media.BitmapStore
import network.NetworkCallbackKey
import storage.CoroutineRoom
import storage.UriFormatter
import util.MapUtils
import androidx.activity.k_2
import androidx.work.impl.WorkDatabase
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.views.modal.ReactModalHostManager
import workcore.BackgroundServiceSupplier
import expo.modules.camera.ExpoCameraView
import expo.modules.imagepicker.ImagePickerModule
import expo.modules.interfaces.imageloader.ImageLoaderInterface
import expo.modules.kotlin.AppContext
import workimpl.WorkCleanup
import workimpl.WorkRuntime
import workconstraints.NetworkCallbackRegistry
import workconstraints.NetworkTags
import workcontrollers.ApiCompat
import workcontrollers.ConstraintTracker
import worktrackers.LogTags
import workutils.WorkCancellation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.hardware.camera2.CameraCharacteristics
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ExecutionException

/** Runs one of several merged actions, selected by [kind], on [target] and [extra]. */
class ModalBackKeyAction(
  val kind: Int,
  val target: Any?,
  val extra: Any?,
) : Function0<Any?> {

  /**
   * Any kind outside 0 to 12 falls to the else branch, which wraps target and extra in a
   * WeakAppContextHolder.
   */
  override fun invoke(): Any? = when (kind) {
    0 -> {
      val view = target as SecureStoreSupplier
      val event = extra as k_2
      // Closing on the back key requires a registered callback; without one the action throws
      // instead of ignoring the key.
      val callback =
        view.onRequestCloseCallback
          ?: throw IllegalStateException(
            "onRequestClose callback must be set if back key is expected to close the modal",
          )
      val handler = callback as RequestCloseHandler
      ReactModalHostManager.b(
        handler.payload as EventDispatcher,
        handler.extra as ThemedReactContext,
        handler.context as SecureStoreSupplier,
        event
      )
      Unit
    }
    1 -> {
      val left = target as BridgeMapSupplier
      val right = extra as BridgeMapSupplier
      MapUtils.merge(
        left.supplier.invoke() as Map<*, *>,
        right.supplier.invoke() as Map<*, *>,
      )
    }
    2 -> {
      val registry = target as TaskClassRegistry
      val clazz = extra as Class<*>
      registry.classes.remove(clazz)
      Unit
    }
    3 -> {
      val stream = target as StreamDataSource
      val buffer = extra as ByteArray
      val bytesRead = stream.read(buffer, 0, buffer.size)
      // read returns -1 at end of stream, which becomes null, so callers get either a byte count
      // or null.
      if (bytesRead != -1) bytesRead else null
    }
    4 -> ExpoCameraView.d(target as AppContext, extra as ExpoCameraView)
    5 -> {
      val context = target as Context
      val uri = extra as Uri
      val source = ImageDecoder.createSource(context.contentResolver, uri)
      ImageDecoder.decodeBitmap(source)
    }
    6 -> {
      val callback = target as NetworkCallbackKey
      val connectivityManager = extra as ConnectivityManager
      // Removal and the emptiness check share one lock so no registration can slip in between
      // them; the shared callback is unregistered and cached network state cleared only when the
      // last callback leaves.
      synchronized(NetworkCallbackRegistry.lock) {
        val callbacks = NetworkCallbackRegistry.callbacks
        callbacks.remove(callback)
        if (callbacks.isEmpty()) {
          BackgroundServiceSupplier.get().debug(
            NetworkTags.TAG,
            "NetworkRequestConstraintController unregister shared callback",
          )
          connectivityManager.unregisterNetworkCallback(NetworkCallbackRegistry.sharedCallback)
          NetworkCallbackRegistry.lastNetwork = null
          NetworkCallbackRegistry.networkCapabilities = null
          NetworkCallbackRegistry.isRegistered = false
        }
      }
    }
    7 -> {
      val controller = target as ConstraintTracker
      val service = extra as ApiCompat
      val tracker = controller.receiverTracker
      val lock = tracker.lock
      synchronized(lock) {
        // remove returns false for a listener that was not present, so a repeated removal cannot
        // unregister the receiver twice.
        if (tracker.listeners.remove(service) && tracker.listeners.isEmpty()) {
          val runtime = tracker.javaClass
          BackgroundServiceSupplier.get().debug(
            LogTags.TAG,
            runtime.simpleName + ": unregistering receiver",
          )
          tracker.context.unregisterReceiver(tracker.receiver)
        }
      }
    }
    8 -> {
      val workSpecId = target as String
      val runtime = extra as WorkRuntime
      val database = runtime.workDatabase
      // All cancellations for the ids returned by the query commit together in one transaction;
      // cleanup runs only after endTransaction, outside it.
      database.beginTransaction()
      try {
        val dao = database.workSpecDao()
        val ids = CoroutineRoom.execute(dao.db, true, false, ReceptionWorkFunction(workSpecId, 12)) as List<*>
        val iterator = ids.iterator()
        while (iterator.hasNext()) {
          WorkCancellation.cancel(runtime, iterator.next() as String)
        }
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
      WorkCleanup.cleanup(runtime.context, database, runtime.schedulers)
      Unit
    }
    9 -> {
      val runtime = target as WorkRuntime
      val workId = extra as UUID
      val database = runtime.workDatabase
      database.beginTransaction()
      try {
        val id = workId.toString()
        WorkCancellation.cancel(runtime, id)
        database.setTransactionSuccessful()
      } finally {
        database.endTransaction()
      }
      // As in branch 8, cleanup waits until the transaction has closed.
      WorkCleanup.cleanup(runtime.context, runtime.workDatabase, runtime.schedulers)
      Unit
    }
    10 -> {
      val lambda = target as ReceptionWorkFunction
      val db = extra as WorkDatabase
      lambda(db)
    }
    11 -> {
      val store = target as BitmapStore
      val uri = extra as Uri
      // The image loader is found by its interface class in the app context's module map; a
      // missing or differently typed entry throws ModuleLookupException.
      val module = ((store.data as ImagePickerModule).appContext.j.X as LinkedHashMap<*, *>)[ImageLoaderInterface::class.java]
        as? ImageLoaderInterface
        ?: throw ModuleLookupException("Module 'ImageLoader' not found. Are you sure all modules are linked correctly?", null)
      val result = module.c(uri.toString())
      try {
        // get blocks until loading finishes; a failure inside the load arrives as
        // ExecutionException and is rethrown with the formatted uri as its message.
        result.get() as Bitmap
      } catch (e: ExecutionException) {
        throw ModuleLookupException(UriFormatter.formatUri(uri), e)
      }
    }
    12 -> run {
      val holder = target as CameraInfoHolder
      val entries = extra as List<CameraConfigEntry>
      val characteristicsCompat = holder.characteristicsCompat
      val cameraCompat = CameraCompat.defaultConfig
      // Stream use cases are queried only on API 33 and above; on older versions, or when the
      // camera reports none, the result is false.
      if (Build.VERSION.SDK_INT >= 33) {
        val availableUseCases = characteristicsCompat.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES)
        if (availableUseCases != null && availableUseCases.isNotEmpty()) {
          val supportedUseCases = HashSet<Long>()
          for (useCase in availableUseCases) {
            supportedUseCases.add(useCase)
          }
          // Supported only when every entry's stream use case is available.
          val iterator = entries.iterator()
          while (iterator.hasNext()) {
            val configuration = iterator.next()
            if (!supportedUseCases.contains(configuration.config.x)) {
              return@run false
            }
          }
          // For example, available use cases {1, 2} with entries using 1 and 2 give true, while
          // entries using 1 and 3 stop at 3 with false; an empty entry list also gives true.
          return@run true
        }
      }
      false
    }
    else -> WeakAppContextHolder(target as AppContext, extra as WeakReference<*>)
  }
}
