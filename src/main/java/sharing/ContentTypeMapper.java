/*
 * Maps a MIME type string to a ContentType.
 */
package sharing;

import text.StringSplits;
import text.StringUtils;

import expo.modules.sharing.ContentType;

public final class ContentTypeMapper {
   public static ContentType toContentType(String contentType) {
      // Any occurrence of text/html or application/xhtml+xml wins first, so "text/html;
      // charset=utf-8" is Website, not Text. Otherwise the prefixes image/, video/, audio/ and
      // text/ pick the type, and anything else, such as "application/pdf", is File.
      return (ContentType)(StringSplits.contains(contentType, "text/html", false) ^ true && StringSplits.contains(contentType, "application/xhtml+xml", false) ^ true ? (StringUtils.startsWith(contentType, "image/", false) ? ContentType.Image : (StringUtils.startsWith(contentType, "video/", false) ? ContentType.Video : (StringUtils.startsWith(contentType, "audio/", false) ? ContentType.Audio : (StringUtils.startsWith(contentType, "text/", false) ? ContentType.Text : ContentType.File)))) : ContentType.Website);
   }
}
