/*
 * Saves a URI to the gallery with a name and MIME type, failing without a React context.
 */
package app.dalderen.media

suspend fun SvoiMediaModule.saveToGallery(
    uri: String,
    name: String,
    mime: String,
) {
    SvoiMediaSave.gallery(
        context = appContext.reactContext
            ?: throw IllegalStateException("No application context"),
        uri = uri,
        name = name,
        mime = mime,
    )
}
