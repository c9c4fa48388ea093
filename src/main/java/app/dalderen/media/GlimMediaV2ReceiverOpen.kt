/*
 * Holds a receiver handle and the handle it replaced, if any.
 */
package app.dalderen.media

data class GlimMediaV2ReceiverOpen(val handle:String,val replacedHandle:String?)
