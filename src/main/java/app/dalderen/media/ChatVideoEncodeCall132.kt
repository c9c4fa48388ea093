/*
 * Runs a chat video encode from a positional argument array: two strings and an options map are
 * parsed and passed with the React context to the module's encoder.
 */
package app.dalderen.media

import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.CoroutineScope

class ChatVideoEncodeCall132(private val module: SvoiMediaModule) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  public override suspend operator fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val input = (args[0] as String)
    val outputBaseName = (args[1] as String)
    val options = (args[2] as Map<String, Any?>)
    return (encoder.encodeChat(requireContext(), input, outputBaseName, SvoiChatVideoArguments.parse(options)))
  }

  private val encoder: SvoiVideoEncoder
    get() = module.encoder

  private val appContextHolder
    get() = module.appContext

  /**
   * Evaluated before the options are parsed, so a missing React context fails the call with
   * IllegalStateException first.
   */
  private fun requireContext(): ReactContext {
    return appContextHolder.reactContext ?: throw IllegalStateException("No application context")
  }
}
