/*
 * An IOException that wraps any Throwable cause under one fixed message.
 */
package app.dalderen.media

import java.io.IOException

class GlimMediaV2TerminalProducerFailure(cause: Throwable) :
  IOException("media-v2-terminal", cause)
