package app.dalderen.media

/** Thrown by the still-image check when the file is an animated image, which is sent as it is. */
class SvoiAnimatedImageException : Exception("Animated image")
