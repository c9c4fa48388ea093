/*
 * Turns scroll and double-tap gestures on a MapView into events. With type 0, the touch point is
 * converted to map coordinates and an F9.a_2 event is sent to the dispatcher y6.b finds for the
 * view's id. Other types keep the default handling.
 */
package com.solmevio.maps

import N7.y6

import android.graphics.Point
import android.view.GestureDetector
import android.view.MotionEvent

class MapGestureListener(@JvmField val type: Int, @JvmField val owner: Any?) : GestureDetector.SimpleOnGestureListener() {
  override fun onScroll(event: MotionEvent?, currentEvent: MotionEvent, x: Float, y: Float): Boolean {
    return when (type) {
      0 -> {
        val mapView = owner as MapView
        // Compared with == true, so a null O0 sends no event; false is returned either way,
        // leaving the scroll unconsumed.
        if (mapView.O0 == true) {
          val touchPoint = Point(currentEvent.x.toInt(), currentEvent.y.toInt())
          val coords = mapView.u(mapView.y.O().C(touchPoint))

          val id = mapView.id
          val context = mapView.n1
          y6.b(context, id)?.b(
            F9.a_2(
              y6.d(context),
              id,
              coords,
              29
            )
          )
        }
        false
      }
      else -> super.onScroll(event, currentEvent, x, y)
    }
  }

  override fun onDoubleTap(event: MotionEvent): Boolean {
    return when (type) {
      0 -> {
        val mapView = owner as MapView
        // A null y skips the event. Type 0 never consumes the double tap, while every other type
        // always does.
        if (mapView.y != null) {
          val clickLocation = Point(event.x.toInt(), event.y.toInt())
          val coords = mapView.u(mapView.y.O().C(clickLocation))

          val id = mapView.id
          val context = mapView.n1
          val eventDispatcher = y6.b(context, id)
          eventDispatcher?.b(
            F9.a_2(
              y6.d(context),
              id,
              coords,
              13
            )
          )
        }
        false
      }
      else -> {
        val x = event.x
        val y = event.y
        true
      }
    }
  }
}
