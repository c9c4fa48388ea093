/* Stand-in for React Native's keep annotation (com.facebook.proguard.annotations, react-android). */
package com.facebook.proguard.annotations

@Retention(AnnotationRetention.BINARY)
annotation class DoNotStrip
