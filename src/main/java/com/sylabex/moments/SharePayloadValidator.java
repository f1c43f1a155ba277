/*
 * Checks a share request from JavaScript and turns it into an immutable Payload. validate reads
 * five fields from a ReadableMap with exact string and string-array types, then passes them to
 * validateValues. validateValues checks the client event id, the caption length and that paths and
 * MIME types pair up. It then applies the rules for each material type. Text needs non-blank
 * content and no media. Images need one to MAX_IMAGE_COUNT files with image MIME types, and video
 * needs exactly one video file. Each media path must also be a bare path to a non-empty readable
 * file. Any failure throws ValidationException with a stable code.
 */
package com.sylabex.moments;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class SharePayloadValidator {
  /**
   * Counted in Unicode code points, so a character stored as a surrogate pair counts once.
   */
  public static final int MAX_CONTENT_CODE_POINTS = 2000;
  public static final int MAX_IMAGE_COUNT = 9;
  /**
   * Accepts hyphenated ids in either letter case, with a version digit of 1 to 5 and a variant
   * digit of 8, 9, a or b.
   */
  private static final Pattern UUID_PATTERN = Pattern.compile(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$");

  private SharePayloadValidator() {}

  public static Payload validate(ReadableMap source) throws ValidationException {
    if (source == null) {
      throw new ValidationException("MOMENTS_SHARE_PAYLOAD_INVALID", "payload is required");
    }
    // Arguments are evaluated left to right, so the first missing or mistyped field in this order
    // is the one reported.
    return validateValues(
        requireString(source, "clientEventId"),
        requireString(source, "materialType"),
        requireString(source, "content"),
        requireStringArray(source, "mediaPaths"),
        requireStringArray(source, "mimeTypes"));
  }

  public static Payload validateValues(
      String clientEventId,
      String materialTypeName,
      String content,
      List<String> mediaPaths,
      List<String> mimeTypes) throws ValidationException {
    if (clientEventId == null || !UUID_PATTERN.matcher(clientEventId).matches()) {
      throw new ValidationException("MOMENTS_CLIENT_EVENT_ID_INVALID", "clientEventId must be a UUID");
    }
    if (content == null) {
      throw new ValidationException("MOMENTS_CONTENT_INVALID", "content is required");
    }
    // 2000 code points pass and 2001 fail. length() would count UTF-16 units instead.
    if (content.codePointCount(0, content.length()) > MAX_CONTENT_CODE_POINTS) {
      throw new ValidationException("MOMENTS_CONTENT_TOO_LONG", "content is too long");
    }
    // Pairing is checked before the material type, so text material must also send two empty
    // lists.
    if (mediaPaths == null || mimeTypes == null || mediaPaths.size() != mimeTypes.size()) {
      throw new ValidationException("MOMENTS_MEDIA_METADATA_INVALID", "media paths and MIME types must align");
    }

    final MaterialType materialType;
    try {
      // valueOf is case-sensitive, so only TEXT, IMAGES or VIDEO match exactly. Null is mapped
      // first so that it fails as an unknown name instead of throwing NullPointerException.
      materialType = MaterialType.valueOf(materialTypeName == null ? "" : materialTypeName);
    } catch (IllegalArgumentException error) {
      throw new ValidationException("MOMENTS_MATERIAL_TYPE_INVALID", "unknown material type");
    }

    switch (materialType) {
      case TEXT:
        // Whitespace-only content counts as empty. mimeTypes needs no check here because the
        // pairing rule already forced it to be empty.
        if (content.trim().isEmpty() || !mediaPaths.isEmpty()) {
          throw new ValidationException("MOMENTS_TEXT_PAYLOAD_INVALID", "text material must contain only text");
        }
        break;
      case IMAGES:
        if (mediaPaths.isEmpty() || mediaPaths.size() > MAX_IMAGE_COUNT) {
          throw new ValidationException("MOMENTS_IMAGE_COUNT_INVALID", "image material requires one to nine images");
        }
        validateMedia(mediaPaths, mimeTypes, "image/");
        break;
      case VIDEO:
        if (mediaPaths.size() != 1) {
          throw new ValidationException("MOMENTS_VIDEO_COUNT_INVALID", "video material requires one video");
        }
        validateMedia(mediaPaths, mimeTypes, "video/");
        break;
      default:
        throw new ValidationException("MOMENTS_MATERIAL_TYPE_INVALID", "unknown material type");
    }

    // Only the id and the MIME types are lowercased; content and paths keep their original form.
    return new Payload(
        clientEventId.toLowerCase(Locale.US),
        materialType,
        content,
        immutableCopy(mediaPaths),
        immutableLowercaseCopy(mimeTypes));
  }

  /**
   * Pairs are checked by index, so the i-th MIME type must describe the i-th path. The prefix is
   * compared after lowercasing, so IMAGE/JPEG passes for images.
   */
  private static void validateMedia(
      List<String> mediaPaths,
      List<String> mimeTypes,
      String mimePrefix) throws ValidationException {
    for (int index = 0; index < mediaPaths.size(); index++) {
      final String mediaPath = mediaPaths.get(index);
      final String mimeType = mimeTypes.get(index);
      // Only bare filesystem paths are accepted. The file: and content: prefix tests are
      // case-sensitive.
      if (mediaPath == null
          || mediaPath.trim().isEmpty()
          || mediaPath.startsWith("file:")
          || mediaPath.startsWith("content:")) {
        throw new ValidationException("MOMENTS_MEDIA_PATH_INVALID", "media path must be a local absolute path");
      }
      if (mimeType == null || !mimeType.toLowerCase(Locale.US).startsWith(mimePrefix)) {
        throw new ValidationException("MOMENTS_MEDIA_MIME_INVALID", "media MIME does not match material type");
      }
      final File file;
      try {
        // Canonicalizing resolves links and relative parts so that the checks below see the real
        // file. An I/O error here counts as an invalid path.
        file = new File(mediaPath).getCanonicalFile();
      } catch (IOException error) {
        throw new ValidationException("MOMENTS_MEDIA_PATH_INVALID", "media path is invalid");
      }
      // Missing files, directories, unreadable files and empty files all fail here.
      if (!file.isAbsolute() || !file.isFile() || !file.canRead() || file.length() <= 0) {
        throw new ValidationException("MOMENTS_MEDIA_UNREADABLE", "media file is missing or unreadable");
      }
    }
  }

  private static String requireString(ReadableMap source, String key) throws ValidationException {
    if (!source.hasKey(key) || source.isNull(key) || source.getType(key) != ReadableType.String) {
      throw new ValidationException("MOMENTS_SHARE_PAYLOAD_INVALID", key + " must be a string");
    }
    return source.getString(key);
  }

  private static List<String> requireStringArray(ReadableMap source, String key) throws ValidationException {
    if (!source.hasKey(key) || source.isNull(key) || source.getType(key) != ReadableType.Array) {
      throw new ValidationException("MOMENTS_SHARE_PAYLOAD_INVALID", key + " must be an array");
    }
    final ReadableArray array = source.getArray(key);
    if (array == null) {
      throw new ValidationException("MOMENTS_SHARE_PAYLOAD_INVALID", key + " must be an array");
    }
    final ArrayList<String> values = new ArrayList<>(array.size());
    for (int index = 0; index < array.size(); index++) {
      // A null or non-string element rejects the whole array. Empty arrays are allowed here and
      // are judged later by the material rules.
      if (array.isNull(index) || array.getType(index) != ReadableType.String) {
        throw new ValidationException("MOMENTS_SHARE_PAYLOAD_INVALID", key + " must contain only strings");
      }
      values.add(array.getString(index));
    }
    return values;
  }

  private static List<String> immutableCopy(List<String> values) {
    // The list is copied first, so later changes to the caller's list do not reach the payload.
    return Collections.unmodifiableList(new ArrayList<>(values));
  }

  private static List<String> immutableLowercaseCopy(List<String> values) {
    final ArrayList<String> lowercase = new ArrayList<>(values.size());
    for (String value : values) {
      // value is non-null here, because validateMedia rejected null MIME types, or text material
      // forced the list to be empty.
      lowercase.add(value.toLowerCase(Locale.US));
    }
    return Collections.unmodifiableList(lowercase);
  }

  public static final class ValidationException extends Exception {
    /**
     * A stable machine-readable code, kept apart from the English message.
     */
    public final String code;

    private ValidationException(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  /**
   * Built only by validateValues, since the constructor is private. Both list fields are
   * unmodifiable.
   */
  public static final class Payload {
    public final String clientEventId;
    public final MaterialType materialType;
    public final String content;
    public final List<String> mediaPaths;
    public final List<String> mimeTypes;

    private Payload(
        String clientEventId,
        MaterialType materialType,
        String content,
        List<String> mediaPaths,
        List<String> mimeTypes) {
      this.clientEventId = clientEventId;
      this.materialType = materialType;
      this.content = content;
      this.mediaPaths = mediaPaths;
      this.mimeTypes = mimeTypes;
    }
  }

  public enum MaterialType {
    TEXT,
    IMAGES,
    VIDEO
  }
}
