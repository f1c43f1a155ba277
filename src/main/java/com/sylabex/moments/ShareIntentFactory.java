/*
 * Builds an explicit intent that hands one to MAX_IMAGE_COUNT images and a caption to WeChat's
 * timeline share screen. createDirectTimeline first checks that the payload is image material and
 * that the target activity exists and is exported. It then turns every media path into a
 * FileProvider content URI that must yield at least one byte. Finally it fills in the stream
 * extras, the caption extras, the ClipData and the read permission. Failures surface as
 * ShareIntentException carrying a string code.
 */
package com.sylabex.moments;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public final class ShareIntentFactory {
  private static final String WECHAT_PACKAGE = "com.tencent.mm";

  private static final boolean DEVICE_MATRIX_VERIFIED = false;

  private static final ComponentName WECHAT_TIMELINE_COMPONENT = new ComponentName(
      WECHAT_PACKAGE,
      "com.tencent.mm.ui.tools.ShareToTimeLineUI");

  private ShareIntentFactory() {}

  /**
   * A missing package or component throws NameNotFoundException, and an unexported activity cannot
   * be started by another app; both cases give false.
   */
  public static boolean hasDirectTimelineTarget(Context context) {
    try {
      final ActivityInfo activityInfo = context
          .getPackageManager()
          .getActivityInfo(WECHAT_TIMELINE_COMPONENT, 0);
      return activityInfo != null
          && activityInfo.exported;
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      return false;
    }
  }

  public static boolean hasRuntimeShareTarget(Context context) {
    return false;
  }

  public static boolean isBuildRouteIncluded() {
    return false;
  }

  public static Intent createDirectTimeline(
      Context context,
      SharePayloadValidator.Payload payload) throws ShareIntentException {
    // The payload shape is checked before the package manager or any files are queried.
    requireDirectTimelinePayload(payload);
    if (!hasDirectTimelineTarget(context)) {
      throw new ShareIntentException("DIRECT_TIMELINE_NO_TARGET");
    }
    // Every path must map to a readable content URI, and the first one that fails aborts the whole
    // share.
    final ArrayList<Uri> uris = readableUris(context, payload, "DIRECT_TIMELINE");
    final boolean multipleUris = uris.size() > 1;
    // One image uses ACTION_SEND with a single Uri extra, while two or more use
    // ACTION_SEND_MULTIPLE with an ArrayList extra.
    final Intent intent = new Intent(multipleUris ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
    intent.setComponent(WECHAT_TIMELINE_COMPONENT);
    intent.setType("image/*");
    if (multipleUris) {
      intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    } else {
      intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    }
    intent.putExtra("Kdescription", payload.content);
    intent.putExtra(Intent.EXTRA_TEXT, payload.content);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // ClipData lists every URI so that the read-grant flag covers all of them, not just the data
    // URI.
    intent.setClipData(clipData(context, uris));
    try {
      // Also grants read access to the WeChat package directly. If any grant throws, no intent is
      // returned.
      for (Uri uri : uris) {
        context.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    } catch (RuntimeException ignored) {
      throw new ShareIntentException("DIRECT_TIMELINE_URI_GRANT_FAILED");
    }
    return intent;
  }

  static void requireDirectTimelinePayload(SharePayloadValidator.Payload payload)
      throws ShareIntentException {
    // Repeats the validator's image rules here so this route enforces them on its own; text and
    // video material are refused.
    if (payload.materialType != SharePayloadValidator.MaterialType.IMAGES
        || payload.mediaPaths.isEmpty()
        || payload.mediaPaths.size() > SharePayloadValidator.MAX_IMAGE_COUNT) {
      throw new ShareIntentException("DIRECT_TIMELINE_UNSUPPORTED_MATERIAL");
    }
  }

  public static Intent createChooser(Context context, SharePayloadValidator.Payload payload)
      throws ShareIntentException {
    throw new ShareIntentException("SYSTEM_CHOOSER_ROUTE_NOT_VERIFIED");
  }

  private static ArrayList<Uri> readableUris(
      Context context,
      SharePayloadValidator.Payload payload,
      String errorPrefix)
      throws ShareIntentException {
    final ArrayList<Uri> uris = new ArrayList<>(payload.mediaPaths.size());
    for (String mediaPath : payload.mediaPaths) {
      final Uri uri;
      try {
        // The authority is the package name plus .fileprovider. A path outside the provider's
        // configured roots throws IllegalArgumentException.
        uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            new File(mediaPath));
      } catch (IllegalArgumentException | SecurityException ignored) {
        throw new ShareIntentException(errorPrefix + "_URI_UNAVAILABLE");
      }
      if (!ContentResolverProbe.isReadableContentUri(context, uri)) {
        throw new ShareIntentException(errorPrefix + "_URI_UNREADABLE");
      }
      uris.add(uri);
    }
    // The list keeps the order of mediaPaths.
    return uris;
  }

  private static ClipData clipData(Context context, ArrayList<Uri> uris) {
    // uris.get(0) needs a non-empty list, which holds because requireDirectTimelinePayload has
    // already refused empty mediaPaths.
    final ClipData clipData = ClipData.newUri(context.getContentResolver(), "朋友圈素材", uris.get(0));
    for (int index = 1; index < uris.size(); index++) {
      clipData.addItem(new ClipData.Item(uris.get(index)));
    }
    return clipData;
  }

  private static final class ContentResolverProbe {
    private static boolean isReadableContentUri(Context context, Uri uri) {
      if (uri == null || !"content".equals(uri.getScheme())) {
        return false;
      }
      try (InputStream input = context.getContentResolver().openInputStream(uri)) {
        // A single read shows the provider serves data; an empty file or any exception counts as
        // unreadable.
        return input != null && input.read() != -1;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  public static final class ShareIntentException extends Exception {
    public final String code;

    private ShareIntentException(String code) {
      super(code);
      this.code = code;
    }
  }
}
