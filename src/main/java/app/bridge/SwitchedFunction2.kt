/*
 * Holds three two-argument callback bodies behind one Function2, chosen by caseIndex: 0 passes an
 * event to every handler of the receiver, 1 forwards a view click together with the captured
 * argument, and any other value tests whether the two arguments match the captured pair. Each
 * branch casts the captured fields and parameters to the types it expects.
 */
package app.bridge

import android.view.View
import app.views.GalleryClickListener
import descriptors.DeclarationEntry
import descriptors.MemberEntry
import expo.modules.kotlin.Promise

class SwitchedFunction2(
    val caseIndex: Int,
    val receiver: Any?,
    val argument: Any?,
) : Function2<Any?, Any?, Any?> {

    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val promise = p2 as Promise
                val eventName = promise as String
                val recv = receiver as ActivityEventInvoker
                for (notifier in recv.handlers) {
                    notifier.dispatchEvent(argument as EventOwner, eventName)
                }
                Unit
            }
            1 -> {
                val view = p1 as View
                val handler = receiver as GalleryClickListener
                // The handler receives the view, the captured argument and p2 in that order; p2 is
                // passed on without a cast.
                handler.invoke(view, argument, p2)
                Unit
            }
            else -> {
                val recv = receiver as MemberEntry
                val other = argument as MemberEntry
                val first = p1 as DeclarationEntry
                val second = p2 as DeclarationEntry
                // True only when p1 equals the receiver and p2 equals the argument; the same pair
                // in swapped order gives false.
                first == recv && second == other
            }
        }
    }
}
