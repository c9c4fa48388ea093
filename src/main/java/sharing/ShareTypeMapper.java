/*
 * Maps a MIME type to a ShareType by prefix. It checks image/, video/, audio/ and text/ in that
 * order, and anything else is File; there is no website case, so "text/html" gives Text.
 */
package sharing;

import text.StringUtils;

import expo.modules.sharing.ShareType;

public final class ShareTypeMapper {
   public static ShareType toShareType(String contentType) {
      return (ShareType)(StringUtils.startsWith(contentType, "image/", false) ? ShareType.Image : (StringUtils.startsWith(contentType, "video/", false) ? ShareType.Video : (StringUtils.startsWith(contentType, "audio/", false) ? ShareType.Audio : (StringUtils.startsWith(contentType, "text/", false) ? ShareType.Text : ShareType.File))));
   }
}
