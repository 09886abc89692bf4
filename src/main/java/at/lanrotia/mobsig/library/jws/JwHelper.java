/*
 * Converts between bytes or strings and unpadded base64url text using the Spongy Castle UrlBase64
 * coder, which pads with '.'. Encoding strips that padding and decoding puts it back.
 */
package at.lanrotia.mobsig.library.jws;

import java.nio.charset.StandardCharsets;

import org.spongycastle.util.encoders.UrlBase64;

public class JwHelper {
  public static String base64UrlEncode(String text) {
    return base64UrlEncode(text.getBytes(StandardCharsets.UTF_8));
  }

  public static String base64UrlEncode(byte[] data) {
    try {
      byte[] res = UrlBase64.encode(data);

      String result = new String(res, StandardCharsets.US_ASCII);

      // strip padding and line breaks
      result = result.replaceAll("\\.", "");
      result = result.replaceAll("\n", "");
      result = result.replaceAll("\r", "");

      return result;
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Restores the padding that base64UrlEncode strips ('.' for UrlBase64). Exceptions from the
   * decoder are not caught here.
   */
  public static byte[] base64UrlDecode(String inStr) {
    StringBuilder padded = new StringBuilder(inStr);
    // Pads the length to a multiple of 4, so YQ gets its two dots back before decoding.
    while (padded.length() % 4 != 0) {
      padded.append('.');
    }
    return UrlBase64.decode(padded.toString());
  }

  public static String base64UrlDecodeToString(String inStr) {
    try {
      // Any decoding exception is turned into null here.
      return new String(base64UrlDecode(inStr), StandardCharsets.UTF_8);
    }
    catch (Exception ex) {
    }
    return null;
  }

}
