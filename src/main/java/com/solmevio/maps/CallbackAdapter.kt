/*
 * Routes many unrelated callback interfaces through one object. Each callback casts the shared
 * target field to the type it works on, and kind picks the branch where one method serves several
 * roles. The one-argument constructor also uses kind to create the target, while the other
 * constructors set both. The largest path, l, takes a loaded manifest, counts the periods that now
 * lie before it, rejects stale or out-of-sync dynamic manifests with bounded retries, then stores
 * the manifest and resolves clock timing. Calling a callback whose target has another type throws
 * ClassCastException.
 */
package com.solmevio.maps

import F.f0_2

import L7.E3_2
import L7.Q4
import L7.e6_2

import N1.n_2

import Z5.o_2

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Rational
import android.widget.TextView

import androidx.activity.result.ActivityResultCallback
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk

import com.facebook.react.runtime.ReactInstance
import com.facebook.react.uimanager.ComponentNameResolver
import com.google.mlkit.vision.codescanner.internal.GmsBarcodeScanningDelegateActivity

import expo.modules.filesystem.legacy.RequestBodyDecorator
import expo.modules.imagemanipulator.ResizeOptions
import expo.modules.imagepicker.ImagePickerModule
import expo.modules.imagepicker.contracts.ImagePickerContractResult
import expo.modules.kotlin.Promise

import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference

import k1.Q_2

import okhttp3.RequestBody

import s.B0_2

import u1.O_2

import z.j0
import z.u0_2

class CallbackAdapter(@JvmField val kind: Int, @JvmField var target: Any?) : l.w_2, RequestBodyDecorator, j0,
  ComponentNameResolver, lb.b_2, vb.f_2, Sa.c_2, J.c_2<Void?>, ActivityResultCallback<Any?>, N1.j_2<N1.l_2> {
  constructor(kind: Int) : this(kind, null as Any?) {
    // Kind 13 gets a new r3.e_2, kind 19 a value looked up for ExtraCroppingQuirk, and every other
    // kind an asynchronous Handler on the main looper.
    when (kind) {
      13 -> target = r3.e_2()
      19 -> {
        target = v.a_2.a.g(ExtraCroppingQuirk::class.java)
      }
      else -> target = Handler.createAsync(Looper.getMainLooper())
    }
  }

  constructor(kind: Int, unused: Boolean) : this(kind, null as Any?)

  constructor(resizeOptions: ResizeOptions) : this(8, resizeOptions)

  constructor(config: T4.h?) : this(11, b4.i(java.lang.Boolean.FALSE))

  constructor(view: TextView) : this(1, d1.g_2(view))

  override fun f(mediaPeriod: N1.l_2, elapsedRealtimeMs: Long, loadDurationMs: Long, eventIndex: Int) {
    val chunk = mediaPeriod as N1.r_2
    val dashMediaPeriod = target as y1.f_2
    val loadEventInfo: J1.v_2
    // Event index 0 builds the load info from chunk.y; any other index builds it from
    // loadDurationMs.
    if (eventIndex == 0) {
      J1.v_2.b
      chunk.x
      loadEventInfo = J1.v_2(chunk.y)
    } else {
      J1.v_2.b
      chunk.x
      chunk.Y.X
      loadEventInfo = J1.v_2(loadDurationMs)
    }
    dashMediaPeriod.A0
      .w(
        loadEventInfo, chunk.X, -1, null,
        0,
        null,
        -9223372036854775807L,
        -9223372036854775807L,
        eventIndex
      )
  }

  override fun l(mediaPeriod: N1.l_2, elapsedRealtimeMs: Long, loadDurationMs: Long) {
    val chunk = mediaPeriod as N1.r_2
    val dashMediaPeriod = target as y1.f_2
    J1.v_2.b
    chunk.x
    chunk.Y.X
    val loadEventInfo = J1.v_2(loadDurationMs)
    dashMediaPeriod.A0.r(loadEventInfo, chunk.X)
    val newManifest = chunk.p0 as z1.c_2
    val previousManifest = dashMediaPeriod.R0
    val previousPeriodCount = if ((previousManifest == null)) 0 else previousManifest.m.size
    val newFirstPeriodStartTimeMs = newManifest.b(0).b

    // Counts the leading old periods that start before the new first period, e.g. old starts 0,
    // 10000 and 20000 against a new first start of 20000 give 2.
    var removedPeriodCount = 0
    while (removedPeriodCount < previousPeriodCount
      && dashMediaPeriod.R0.b(removedPeriodCount).b < newFirstPeriodStartTimeMs
    ) {
      removedPeriodCount++
    }
    if (newManifest.d) {
      var isUsable = false
      // More surviving old periods than the new manifest holds means it is out of sync and not
      // used.
      if (previousPeriodCount - removedPeriodCount > newManifest.m.size) {
        n1.e_2.p(TAG, "Loaded out of sync manifest")
      } else {
        val expiryMs = dashMediaPeriod.X0
        // The sentinel expiry accepts any manifest; otherwise h is scaled by 1000 and must exceed
        // X0.
        if (expiryMs == -9223372036854775807L || newManifest.h * 1000L > expiryMs) {
          dashMediaPeriod.W0 = 0
          isUsable = true
        } else {
          n1.e_2.p(
            TAG,
            "Loaded stale dynamic manifest: "
              + newManifest.h
              + ", "
              + dashMediaPeriod.X0
          )
        }
      }
      if (!isUsable) {
        // W0 is compared before it is incremented, so retry delays run 0, 1000, 2000 ms and so on,
        // capped at 5000, until the limit from w0.i is reached; then M0 is set and the manifest is
        // dropped.
        if (dashMediaPeriod.W0++ < dashMediaPeriod.w0.i(chunk.X)) {
          val retryDelayMs = Math.min((dashMediaPeriod.W0 - 1) * 1000, 5000).toLong()
          dashMediaPeriod.N0.postDelayed(dashMediaPeriod.F0, retryDelayMs)
          return
        }
        dashMediaPeriod.M0 = A1.d_2()
        return
      }
    }

    dashMediaPeriod.R0 = newManifest
    dashMediaPeriod.S0 = dashMediaPeriod.S0 and newManifest.d
    // T0 is the time the load started, e.g. elapsed 9000 and duration 400 give 8600.
    dashMediaPeriod.T0 = elapsedRealtimeMs - loadDurationMs
    dashMediaPeriod.U0 = elapsedRealtimeMs
    // Y0 accumulates the dropped period count across loads.
    dashMediaPeriod.Y0 += removedPeriodCount

    synchronized(dashMediaPeriod.D0) {
      // Only take over the new location if the manifest URI is still the one that was loaded
      if (chunk.y.a == dashMediaPeriod.P0) {
        // A location in the manifest wins; otherwise the URI from chunk.Y.X is used.
        val location = dashMediaPeriod.R0.k
        if (location != null) {
          dashMediaPeriod.P0 = location
        } else {
          dashMediaPeriod.P0 = Q4.a(chunk.Y.X)
        }
      }
    }

    // Timing is resolved only once for a manifest with d set while V0 still holds the sentinel;
    // every other case goes straight to E(true).
    if (dashMediaPeriod.R0.d
      && dashMediaPeriod.V0 == -9223372036854775807L
    ) {
      val utcTiming = dashMediaPeriod.R0.i
      if (utcTiming != null) {
        val schemeIdUri: String? = utcTiming.b
        if ((schemeIdUri == "urn:mpeg:dash:utc:direct:2014"
            || schemeIdUri == "urn:mpeg:dash:utc:direct:2012")
        ) {
          try {
            // The direct scheme carries the time inline, so V0 is that parsed time minus U0; a
            // parse failure of type Q_2 goes to D.
            dashMediaPeriod.V0 = app.tasks3.G_2.R(utcTiming.c) - dashMediaPeriod.U0
            dashMediaPeriod.E(true)
          } catch (e: Q_2) {
            dashMediaPeriod.D(e)
          }
        } else if ((schemeIdUri == "urn:mpeg:dash:utc:http-iso:2014" || schemeIdUri == "urn:mpeg:dash:utc:http-iso:2012")) {
          // Both http schemes call F and differ only in the parser object passed.
          dashMediaPeriod.F(utcTiming, y1.e_2())
        } else if ((schemeIdUri == "urn:mpeg:dash:utc:http-xsdate:2014" || schemeIdUri == "urn:mpeg:dash:utc:http-xsdate:2012")) {
          dashMediaPeriod.F(utcTiming, s8.f_2())
        } else if ((schemeIdUri == "urn:mpeg:dash:utc:ntp:2014" || schemeIdUri == "urn:mpeg:dash:utc:ntp:2012")) {
          dashMediaPeriod.B()
        } else {
          // An unknown scheme is reported through D, and a missing timing element falls back to B.
          dashMediaPeriod.D(IOException("Unsupported UTC timing scheme"))
        }
      } else {
        dashMediaPeriod.B()
      }
    } else {
      dashMediaPeriod.E(true)
    }
  }

  override fun h(mediaPeriod: N1.l_2, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
    val chunk = mediaPeriod as N1.r_2
    val dashMediaPeriod = target as y1.f_2
    // Every h call is handed to C with the chunk and load duration; released is not used.
    dashMediaPeriod.C(chunk, loadDurationMs)
  }

  override fun e(
    mediaPeriod: N1.l_2, elapsedRealtimeMs: Long, loadDurationMs: Long, e: IOException?,
    errorCount: Int
  ): N1.i {
    val chunk = mediaPeriod as N1.r_2
    val dashMediaPeriod = target as y1.f_2
    J1.v_2.b
    chunk.x
    chunk.Y.X
    val loadEventInfo = J1.v_2(loadDurationMs)
    val dataType = chunk.X
    var retryDelayMs: Long = -9223372036854775807L
    // These four exception types never get a retry delay.
    if (e !is Q_2 && e !is FileNotFoundException && e !is q1.u_2 && e !is n_2) {
      q1.j_2.y
      var cause: Throwable? = e
      // no retry delay if some cause carries error code 2008
      while (cause != null) {
        if (cause is q1.j_2 && cause.x == 2008) {
          break
        }
        cause = cause.cause
      }
      if (cause == null) {
        // e.g. errorCount 1 gives 0 ms, 4 gives 3000 ms, and 9 or more gives the 5000 ms cap.
        retryDelayMs = Math.min((errorCount - 1) * 1000, 5000).toLong()
      }
    }
    val action = if ((retryDelayMs == -9223372036854775807L))
      N1.o_2.p0
    else
      N1.i(0, retryDelayMs, false)
    // The event is reported as canceled when the chosen action's a() is false.
    val isCanceled = !action.a()
    dashMediaPeriod.A0.u(loadEventInfo, dataType, e, isCanceled)
    return action
  }

  override fun a(body: o_2): RequestBody {
    return o_2(1, body, target as T.h)
  }

  /**
   * Only the y field of the options is passed on with the picker result.
   */
  override fun C(serializable: Serializable, result: Any?) {
    val mediaPickerOptions = serializable as nb.a_2
    val contractResult = result as ImagePickerContractResult

    (target as ImagePickerModule).handleResultUponActivityDestruction(contractResult, mediaPickerOptions.y)
  }

  fun drain() {
    val processor = target as O_2
    processor.r = true
    // r is set first; an empty j calls o.i() in place of n().
    if (processor.j.isEmpty()) {
      processor.o.i()
      return
    }

    processor.n()
  }

  /**
   * A null bundle is passed to resolve unchanged.
   */
  override fun q(bundle: Bundle?) {
    (target as Promise).resolve(bundle)
  }

  /**
   * Returns without doing anything for every kind.
   */
  override fun c(result: Void?) {
    when (kind) {
      14 -> return
      else -> return
    }
  }

  override fun j(throwable: Throwable?) {
    when (kind) {
      14 -> {
        val session = target as B0_2
        // Pending items are run and j is cleared under the session's own lock, so a second pass
        // finds null and runs nothing.
        synchronized(session.a) {
          val pending = session.j
          if (pending != null) {
            for (item in pending as List<f0_2>) {
              item.b()
            }
            session.j = null
          }
        }
        session.t.c()
        val repository = session.b
        // release the sessions created before this one
        for (other in repository.D() as ArrayList<B0_2>) {
          // Sessions are handled in the order D() returns them, stopping at this session by
          // identity; if it is absent, every session in the list is handled.
          if (other === session) {
            break
          }
          synchronized(other.a) {
            val pending = other.j
            if (pending != null) {
              for (item in pending as List<f0_2>) {
                item.b()
              }
              other.j = null
            }
          }
          other.t.c()
        }
        // The session is removed from Z while holding repository.y.
        synchronized(repository.y) {
          (repository.Z as LinkedHashSet<Any?>).remove(session)
        }
        return
      }
      else -> {
        (target as z.Q_2).close()
        return
      }
    }
  }

  fun setException(e: Exception?) {
    val complete = target as r3.e_2
    // A second call on the same r3.e_2 throws, because b stays true after the first call.
    synchronized(complete.a) {
      if (complete.b) {
        throw IllegalStateException("Cannot set the error on a completed task.")
      }
      complete.b = true
      complete.e = e
      (complete.a as java.lang.Object).notifyAll()
      // notifyAll wakes threads waiting on complete.a before e() runs.
      complete.e()
    }
  }

  override fun o(result: Any?) {
    when (kind) {
      18 -> {
        val continuation = target as be.k_2<Any?>
        // The continuation is resumed only when a() returns true.
        if (continuation.a()) {
          continuation.resumeWith(Result.success(result))
        }
      }
      else -> {
        val activity: Activity = target as GmsBarcodeScanningDelegateActivity
        val activityResult = result as d.a_2
        val data = activityResult.y
        // -1 is Activity.RESULT_OK; the barcode is read only when that code and the extra are both
        // present.
        if (activityResult.x == -1 && data != null && data.hasExtra("extra_barcode_result")) {
          val bytes = data.getByteArrayExtra("extra_barcode_result")
          v7.v_2.f(bytes)
          val creator: Parcelable.Creator<e6_2> = e6_2.CREATOR
          v7.v_2.f(creator)
          val parcel = Parcel.obtain()
          parcel.unmarshall(bytes, 0, bytes.size)
          // The position is reset to 0 after unmarshall so createFromParcel reads from the start;
          // the parcel is recycled once read.
          parcel.setDataPosition(0)
          val parcelable: w7.b_2 = creator.createFromParcel(parcel)
          parcel.recycle()
          val barcode = parcelable as e6_2
          y9.c_2.d(u9.d_2(c5.c_2(25, barcode)), 0)
        } else {
          // A missing intent or missing extra reports error code 13; the activity finishes on both
          // paths.
          y9.c_2.d(null, data?.getIntExtra("extra_error_code", 13) ?: 13)
        }
        activity.finish()
      }
    }
  }

  override fun n(bitmap: Bitmap): Bitmap {
    val resultRatio = bitmap.width.toDouble() / bitmap.height
    val options = target as ResizeOptions
    var resultWidth: Int
    var resultHeight: Int

    // Width wins when set, e.g. 400x200 (ratio 2.0) with width 100 gives 100x50; only height 100
    // gives 200x100; both set are used as given.
    if (options.width != null) {
      resultWidth = options.width!!
      resultHeight = (options.width!! / resultRatio).toInt()
    } else {
      resultWidth = 0
      resultHeight = 0
    }

    if (options.height != null) {
      resultHeight = options.height!!
      if (resultWidth == 0) {
        resultWidth = (options.height!! * resultRatio).toInt()
      }
    }

    val resultBitmap = Bitmap.createScaledBitmap(bitmap, resultWidth, resultHeight, true)
    return resultBitmap
  }

  override fun getComponentNames(): Array<String> {
    val componentNames = (target as ReactInstance).d.x()

    // An empty name set is logged and returns an empty array.
    if (componentNames.isEmpty()) {
      ReactInstance.h
      c4.a_2.g("ReactInstance", "No ViewManager names found")

      return arrayOf()
    }

    @Suppress("UNCHECKED_CAST")
    val names = componentNames as Set<String>
    return names.toTypedArray()
  }

  override fun d(menu: l.l_2, allMenusAreClosing: Boolean) {
    val delegate = target as androidx.appcompat.app.a_2
    val rootMenu = menu.k()
    var panel: g.x_2? = null
    // For a submenu, the panel is looked up by its root menu.
    val isSubMenu = rootMenu !== menu
    var closedMenu: l.l_2 = menu

    if (isSubMenu) {
      closedMenu = rootMenu
    }

    val panels = delegate.V0
    val size = panels?.size ?: 0
    var i = 0

    while (true) {
      if (i >= size) {
        break
      }

      val candidate = panels!![i]
      if (candidate != null && candidate.h === closedMenu) {
        panel = candidate
        break
      }

      i++
    }

    if (panel != null) {
      // A submenu closes its panel with true after calling I; a root menu passes
      // allMenusAreClosing; no match does nothing.
      if (isSubMenu) {
        delegate.I(panel.a, panel, rootMenu)
        delegate.K(panel, true)
      } else {
        delegate.K(panel, allMenusAreClosing)
      }
    }
  }

  override fun x(menu: l.l_2): Boolean {
    val delegate = target as androidx.appcompat.app.a_2

    // onMenuOpened is called only for a root menu while P0 is set and a1 is not; the method
    // returns true in every case.
    if (menu === menu.k() && delegate.P0) {
      val callback = delegate.v0.callback

      if (callback != null && !delegate.a1) {
        callback.onMenuOpened(108, menu)
      }
    }

    return true
  }

  override fun b(request: u0_2) {
    val selfReference = target as i0.j_2

    // Off the thread E3_2.b() accepts, the same request is re-posted to the main executor and
    // handled from the start.
    if (!E3_2.b()) {
      selfReference.context.mainExecutor.execute(b0.b_2(20, this, request))
      return
    }

    com.bumptech.glide.d_2.a("PreviewView", "Surface requested by Preview.")
    val camera = request.e
    selfReference.v0 = camera.r()
    val viewInfo = selfReference.u0

    val sensorRect = camera.r().g()
    Rational(sensorRect.width(), sensorRect.height())
    // The sensor rect is written under viewInfo's own lock.
    synchronized(viewInfo) {
      viewInfo.b = sensorRect
    }
    request.c(selfReference.context.mainExecutor, C2.K_2(this, camera, request, 16))

    val previousImplementation = selfReference.y
    val mode = selfReference.x
    // An existing r_2 is kept only while b(request, mode) is false; otherwise t_2 is built when b
    // is true and r_2 when it is false.
    if (previousImplementation !is i0.r_2 || i0.j_2.b(request, mode)) {
      val implementation: i0.k_2
      if (i0.j_2.b(request, selfReference.x)) {
        val replacement = i0.t_2(selfReference, selfReference.q0)
        implementation = replacement
        replacement.i = false
        replacement.k = AtomicReference()
      } else {
        implementation = i0.r_2(selfReference, selfReference.q0)
      }
      selfReference.y = implementation
    }

    val stateObserver = i0.d_2(camera.r(), selfReference.s0, selfReference.y)
    selfReference.t0.set(stateObserver)
    camera.b().d(selfReference.context.mainExecutor, stateObserver)

    selfReference.y.e(request, C2.K_2(this, stateObserver, camera, 17))
    // p0 is added only if it is not already a child, so repeated requests do not add it twice.
    if (selfReference.indexOfChild(selfReference.p0) == -1) {
      selfReference.addView(selfReference.p0)
    }
  }

  fun onAudioSinkError(error: Exception?) {
    n1.e_2.f("MediaCodecAudioRenderer", "Audio sink error", error)
    val renderer = target as x1.w_2

    val logger = renderer.P1
    val handler = logger.a
    // With a null handler, the error is only logged.
    if (handler != null) {
      handler.post(x1.g_2(logger, error, 5))
    }
  }

  companion object {
    private val TAG: String = "DashMediaSource"
  }
}
