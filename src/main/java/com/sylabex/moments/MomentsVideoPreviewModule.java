package com.sylabex.moments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class MomentsVideoPreviewModule extends ReactContextBaseJavaModule {
  private static final String QUICKTIME_MIME = "video/quicktime";
  private static final String MP4_MIME = "video/mp4";
  private final ReactApplicationContext reactContext;

  public MomentsVideoPreviewModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "MomentsVideoPreviewModule";
  }

  @ReactMethod
  public void open(String uri, String mimeType, Promise promise) {
    final String normalizedMime;
    try {
      // The MIME type is checked before the URI is touched, so an unsupported type is rejected
      // even when the path does not exist.
      normalizedMime = requireSupportedMime(mimeType);
    } catch (PreviewException error) {
      promise.reject(error.code, "视频文件无法预览");
      return;
    }

    try {
      final Uri videoUri;
      if (isContentUri(uri)) {
        videoUri = Uri.parse(uri);
        // Reading one byte shows that the provider both allows access and has data, so an empty
        // stream counts as unreadable.
        if (!isReadableContentUri(videoUri)) {
          promise.reject("MOMENTS_VIDEO_PREVIEW_FILE_UNREADABLE", "视频文件无法预览");
          return;
        }
      } else {
        final File file = requireReadableFile(uri);
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots, and that is caught below as URI_UNAVAILABLE.
        videoUri = FileProvider.getUriForFile(
            reactContext,
            reactContext.getPackageName() + ".fileprovider",
            file);
      }

      final Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(videoUri, normalizedMime);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // ClipData is set as well as the data URI so that the read grant travels with the intent
      // once the chooser below wraps it.
      intent.setClipData(ClipData.newUri(reactContext.getContentResolver(), "朋友圈视频", videoUri));

      final PackageManager packageManager = reactContext.getPackageManager();
      if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
        promise.reject("MOMENTS_VIDEO_PLAYER_MISSING", "未找到可播放视频的应用");
        return;
      }

      final Intent chooser = Intent.createChooser(intent, "选择视频播放器");
      // NEW_TASK is needed because the activity is started from an application context and not
      // from an Activity.
      chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      reactContext.startActivity(chooser);
      promise.resolve(true);
    } catch (ActivityNotFoundException error) {
      promise.reject("MOMENTS_VIDEO_PLAYER_MISSING", "未找到可播放视频的应用");
    } catch (PreviewException error) {
      promise.reject(error.code, "视频文件无法预览");
    } catch (IllegalArgumentException | SecurityException error) {
      promise.reject("MOMENTS_VIDEO_PREVIEW_URI_UNAVAILABLE", "视频文件无法预览");
    } catch (RuntimeException error) {
      promise.reject("MOMENTS_VIDEO_PREVIEW_OPEN_FAILED", "暂时无法打开视频");
    }
  }

  /**
   * Null becomes the empty string and fails. For example, " Video/MP4 " is trimmed and lowercased
   * to video/mp4, and that normalized value is what the intent uses.
   */
  static String requireSupportedMime(String mimeType) throws PreviewException {
    final String normalized = mimeType == null ? "" : mimeType.trim().toLowerCase(Locale.US);
    if (!MP4_MIME.equals(normalized) && !QUICKTIME_MIME.equals(normalized)) {
      throw new PreviewException("MOMENTS_VIDEO_PREVIEW_MIME_UNSUPPORTED");
    }
    return normalized;
  }

  static boolean isContentUri(String value) {
    return value != null && value.startsWith("content://");
  }

  private boolean isReadableContentUri(Uri uri) {
    try (InputStream input = reactContext.getContentResolver().openInputStream(uri)) {
      return input != null && input.read() != -1;
    } catch (Exception ignored) {
      return false;
    }
  }

  static File requireReadableFile(String path) throws PreviewException {
    if (path == null || path.trim().isEmpty() || path.startsWith("file:") || path.startsWith("content:")) {
      throw new PreviewException("MOMENTS_VIDEO_PREVIEW_PATH_INVALID");
    }
    final File file;
    try {
      // Canonicalizing resolves relative segments and symbolic links, so the checks below test the
      // real target file.
      file = new File(path).getCanonicalFile();
    } catch (IOException error) {
      throw new PreviewException("MOMENTS_VIDEO_PREVIEW_PATH_INVALID");
    }
    if (!file.isAbsolute() || !file.isFile() || !file.canRead() || file.length() <= 0L) {
      throw new PreviewException("MOMENTS_VIDEO_PREVIEW_FILE_UNREADABLE");
    }
    return file;
  }

  /**
   * Carries only a machine-readable code, which open turns into a rejection with a fixed
   * user-facing message.
   */
  static final class PreviewException extends Exception {
    final String code;

    PreviewException(String code) {
      super(code);
      this.code = code;
    }
  }
}
