// Stand-in for the host's UploadToolUtils: turns base64 image content given to a tool into an upload.
package io.melbetro.mcp.server.tool.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;

public final class UploadToolUtils {

  private static final int    UPLOADED = 1;

  private static final byte[] PNG      = { (byte) 0x89, 'P', 'N', 'G' };

  private static final byte[] JPEG     = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };

  private static final byte[] GIF      = "GIF8".getBytes(StandardCharsets.US_ASCII);

  private static final byte[] RIFF     = "RIFF".getBytes(StandardCharsets.US_ASCII);

  private static final byte[] WEBP     = "WEBP".getBytes(StandardCharsets.US_ASCII);

  private UploadToolUtils() {
  }

  /**
   * Decodes raw base64 or a base64 data URI ("data:image/png;base64,...");
   * blank gives no bytes.
   *
   * @throws IllegalArgumentException when the text is not base64
   */
  public static byte[] decodeBase64(String value) {
    if (value == null || value.isBlank()) {
      return new byte[0];
    }
    String content = value.strip();
    if (content.regionMatches(true, 0, "data:", 0, 5)) {
      int comma = content.indexOf(',');
      if (comma < 0 || !content.substring(0, comma).toLowerCase().endsWith(";base64")) {
        throw new IllegalArgumentException("Not a base64 data URI");
      }
      content = content.substring(comma + 1);
    }
    return Base64.getDecoder().decode(content.replaceAll("\\s", ""));
  }

  /**
   * Stages the image given as base64 as a new upload and returns its id. Images
   * are never read from a URL.
   *
   * @throws IllegalArgumentException when a URL is given, or the content is not
   *           an image or is larger than maxBytes (when positive)
   * @throws IllegalStateException when the upload cannot be stored
   */
  public static String materializeFromUrlOrBase64(UploadService uploadService, String url, String base64, long maxBytes) {
    if (url != null && !url.isBlank()) {
      throw new IllegalArgumentException("Images are not read from a URL");
    }
    byte[] data = decodeBase64(base64);
    if (data.length == 0) {
      throw new IllegalArgumentException("No image content");
    }
    if (maxBytes > 0 && data.length > maxBytes) {
      throw new IllegalArgumentException("Image larger than " + maxBytes + " bytes");
    }
    String extension = imageExtension(data);
    if (extension == null) {
      throw new IllegalArgumentException("Not a PNG, JPEG, GIF or WebP image");
    }
    UploadResource resource = new UploadResource(UUID.randomUUID().toString());
    resource.setFileName("image." + extension);
    resource.setMimeType("image/" + extension);
    resource.setData(data);
    resource.setUploadedSize(data.length);
    resource.setStatus(UPLOADED);
    try {
      uploadService.createUploadResource(resource);
    } catch (RuntimeException e) {
      throw new IllegalStateException("Image could not be stored", e);
    }
    return resource.getUploadId();
  }

  // the extension of the image type read from the first bytes, null when none matches
  private static String imageExtension(byte[] data) {
    if (startsWith(data, 0, PNG)) {
      return "png";
    } else if (startsWith(data, 0, JPEG)) {
      return "jpeg";
    } else if (startsWith(data, 0, GIF)) {
      return "gif";
    } else if (startsWith(data, 0, RIFF) && startsWith(data, 8, WEBP)) {
      return "webp";
    }
    return null;
  }

  private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
    return data.length >= offset + prefix.length
        && Arrays.equals(data, offset, offset + prefix.length, prefix, 0, prefix.length);
  }

}
