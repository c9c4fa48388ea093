/*
 * Collects stateless one-line static helpers that call Android platform APIs with fixed arguments.
 * They cover expediting a job, requiring user action for an install session, building blur, blend
 * and offset render effects, clearing a view's effect, adding a timeout to a future and reading a
 * window's top rounded corners. Callers supply only the varying values; modes, positions and the
 * timeout are fixed here.
 */
package app.dalderen.androidruntime;

/// Static wrappers around Android platform API calls.
public abstract class ApiCompat {
  public static void setExpedited(
      android.app.job.JobInfo.Builder builder) {
    builder.setExpedited(true);
  }

  public static void setUserActionRequired(
      android.content.pm.PackageInstaller.SessionParams params) {
    // Requests that installing this session asks the user for confirmation.
    params.setRequireUserAction(android.content.pm.PackageInstaller.SessionParams
        .USER_ACTION_REQUIRED);
  }

  public static android.graphics.RenderEffect blendEffect(
      android.graphics.RenderEffect dst, android.graphics.RenderEffect src) {
    // SRC_OVER draws src on top of dst.
    return android.graphics.RenderEffect.createBlendModeEffect(dst, src, android.graphics.BlendMode.SRC_OVER);
  }

  public static android.graphics.RenderEffect blurEffect(float x, float y) {
    // DECAL tile mode treats pixels beyond the edge as transparent, so blurred edges fade out
    // instead of repeating edge pixels.
    return android.graphics.RenderEffect.createBlurEffect(x, y, android.graphics.Shader.TileMode.DECAL);
  }

  public static android.graphics.RenderEffect blurEffectOf(
      float x, float y, android.graphics.RenderEffect input) {
    return android.graphics.RenderEffect.createBlurEffect(x, y, input, android.graphics.Shader.TileMode.DECAL);
  }

  public static android.graphics.RenderEffect offsetEffectOf(android.graphics.RenderEffect input) {
    // A zero offset in both axes leaves the input effect unshifted.
    return android.graphics.RenderEffect.createOffsetEffect(0.0f, 0.0f, input);
  }

  public static android.graphics.RenderEffect zeroOffsetEffect() {
    return android.graphics.RenderEffect.createOffsetEffect(0.0f, 0.0f);
  }

  public static void clearRenderEffect(android.view.View target) {
    // Passing null removes any render effect from the view.
    target.setRenderEffect(null);
  }

  public static java.util.concurrent.CompletableFuture withTimeout(
      java.util.concurrent.CompletableFuture future) {
    // Completes the same future exceptionally with TimeoutException if it has not finished within
    // 10 seconds; orTimeout returns the future it was called on.
    return future.orTimeout(10, java.util.concurrent.TimeUnit.SECONDS);
  }

  public static android.view.RoundedCorner topLeftCorner(android.view.WindowInsets insets) {
    // Returns null when there is no rounded corner at that position.
    return insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_LEFT);
  }

  public static android.view.RoundedCorner topRightCorner(android.view.WindowInsets insets) {
    return insets.getRoundedCorner(android.view.RoundedCorner.POSITION_TOP_RIGHT);
  }
}
