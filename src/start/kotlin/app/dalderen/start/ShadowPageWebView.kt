/* Stand-in for the WebView's renderer (Chromium), which can't run here: Robolectric's WebView has no provider, so the
 * frame its parent lays out never sticks and a page stays 0x0. This shadow keeps the frame as a plain View does;
 * everything else is Robolectric's ShadowWebView (no page renders, no JS runs). Named in robolectric.properties. */
package app.dalderen.start

import android.view.View
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
  @RealObject
  private lateinit var page: WebView

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean = Shadow.directlyOn(
      page, View::class.java, "setFrame", ClassParameter.from(Int::class.javaPrimitiveType, left),
      ClassParameter.from(Int::class.javaPrimitiveType, top), ClassParameter.from(Int::class.javaPrimitiveType, right),
      ClassParameter.from(Int::class.javaPrimitiveType, bottom))
}
