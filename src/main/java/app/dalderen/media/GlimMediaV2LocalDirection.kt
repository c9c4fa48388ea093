/*
 * Direction; `wire` is the prefix used in session and saved-file names.
 */
package app.dalderen.media

enum class GlimMediaV2LocalDirection(val wire: String) {
    SEND("send"),
    RECEIVE("receive"),
}
