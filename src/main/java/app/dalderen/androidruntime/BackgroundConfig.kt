/*
 * An immutable value of url, token, language and owner, compared field by field as a data class.
 */
package app.dalderen.androidruntime

data class BackgroundConfig(
    val url: String,
    val token: String,
    val language: String,
    val owner: String,
)
