/*
 * Copies a batch of local media files into the shared gallery under a named album folder and
 * reports, for each source index, either the resulting content URI or a failure. Each export call
 * builds one batch prefix and loops over the payload's paths, and exportOne names each file from
 * that prefix and its index, then picks the storage route by API level. From Android Q onward
 * items go through MediaStore as pending rows. Earlier versions write into the public directory,
 * request a media scan and return a FileProvider URI. A failure on one item is recorded and the
 * loop moves on to the next.
 */
package com.sylabex.moments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MediaStoreExporter {
    /**
     * Default album folder used by export(payload); exportPurchasedImages passes its own folder
     * name instead.
     */
    private static final String ALBUM_NAME = "跟客易朋友圈素材";

    /**
     * Pairs an item's position in payload.mediaPaths with its destination URI string, so callers
     * can match results to inputs even when earlier items failed.
     */
    public static final class ExportedItem {
        public final int sourceIndex;
        public final String destinationUri;

        private ExportedItem(int sourceIndex, String destinationUri) {
            this.sourceIndex = sourceIndex;
            this.destinationUri = destinationUri;
        }
    }

    private final Context context;

    public MediaStoreExporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static final class ExportResult {
        public final List<ExportedItem> exportedItems;
        public final List<Integer> failedIndexes;

        private ExportResult(List<ExportedItem> exportedItems, List<Integer> failedIndexes) {
            this.exportedItems = exportedItems;
            this.failedIndexes = failedIndexes;
        }

        public int preparedCount() {
            return exportedItems.size();
        }

        /**
         * Both checks are needed: with 3 expected, 3 exported and an empty failure list give true,
         * while 2 exported and one failed index give false.
         */
        public boolean isComplete(int expectedCount) {
            return exportedItems.size() == expectedCount && failedIndexes.isEmpty();
        }
    }

    public ExportResult export(SharePayloadValidator.Payload payload) {
        return export(payload, ALBUM_NAME);
    }

    public ExportResult exportPurchasedImages(SharePayloadValidator.Payload payload) {
        return export(payload, "跟客易回访素材");
    }

    /**
     * mediaPaths and mimeTypes are read at the same index, so the two lists must line up item for
     * item.
     */
    private ExportResult export(SharePayloadValidator.Payload payload, String albumName) {
        List<ExportedItem> exported = new ArrayList<>();
        List<Integer> failed = new ArrayList<>();
        // Built once per call, so every item in a batch shares the prefix and differs only in its
        // ordinal suffix.
        String batchPrefix = buildBatchPrefix();
        for (int index = 0; index < payload.mediaPaths.size(); index += 1) {
            try {
                Uri uri = exportOne(
                        new File(payload.mediaPaths.get(index)),
                        payload.mimeTypes.get(index),
                        payload.materialType,
                        batchPrefix,
                        index,
                        albumName);
                exported.add(new ExportedItem(index, uri.toString()));
            } catch (IOException | RuntimeException error) {
                // Catching per item keeps one bad file from aborting the batch: its index goes
                // into failed and the remaining items are still attempted.
                failed.add(index);
            }
        }
        return new ExportResult(exported, failed);
    }

    private Uri exportOne(
            File file,
            String mediaType,
            SharePayloadValidator.MaterialType materialType,
            String batchPrefix,
            int index,
            String albumName) throws IOException {
        String displayName = buildDisplayName(file, mediaType, batchPrefix, index);
        // RELATIVE_PATH and IS_PENDING are used only on the scoped route; older versions take the
        // direct-file route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return exportScoped(file, mediaType, materialType, displayName, albumName);
        }
        return exportLegacy(file, mediaType, materialType, displayName, albumName);
    }

    private Uri exportScoped(
            File file,
            String mediaType,
            SharePayloadValidator.MaterialType materialType,
            String displayName,
            String albumName) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // The material type, not the MIME type, picks both the video or image collection and the
        // Movies or Pictures root.
        boolean video = materialType == SharePayloadValidator.MaterialType.VIDEO;
        Uri collection = video
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        String relativeRoot = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
        values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                relativeRoot + File.separator + albumName);
        // While IS_PENDING is 1 the row stays hidden from other apps until the copy finishes and
        // the flag is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri itemUri = resolver.insert(collection, values);
        if (itemUri == null) {
            throw new IOException("MediaStore insert failed");
        }

        // Set only after the copy and the finalize update both succeed; any earlier exception
        // leaves it false, so the finally block deletes the half-written row.
        boolean completed = false;
        try (InputStream input = new BufferedInputStream(
                     SentryFileInputStream.Factory.create(new FileInputStream(file), file));
             OutputStream output = resolver.openOutputStream(itemUri, "w")) {
            if (output == null) {
                throw new IOException("MediaStore output unavailable");
            }
            // The inner try closes the buffered wrapper, which pushes its bytes into the
            // MediaStore stream before the pending flag is cleared.
            try (OutputStream buffered = new BufferedOutputStream(output)) {
                copy(input, buffered);
                buffered.flush();
            }
            ContentValues finalValues = new ContentValues();
            finalValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update that touches no rows counts as failure, so the row is deleted rather than
            // left pending.
            if (resolver.update(itemUri, finalValues, null, null) <= 0) {
                throw new IOException("MediaStore finalize failed");
            }
            completed = true;
            return itemUri;
        } finally {
            if (!completed) {
                resolver.delete(itemUri, null, null);
            }
        }
    }

    private Uri exportLegacy(
            File file,
            String mediaType,
            SharePayloadValidator.MaterialType materialType,
            String displayName,
            String albumName) throws IOException {
        String publicRoot = materialType == SharePayloadValidator.MaterialType.VIDEO
                ? Environment.DIRECTORY_MOVIES
                : Environment.DIRECTORY_PICTURES;
        File album = new File(Environment.getExternalStoragePublicDirectory(publicRoot), albumName);
        // An existing folder is reused and mkdirs runs only when it is absent; the IOException is
        // caught by export's per-item handler.
        if (!album.isDirectory() && !album.mkdirs()) {
            throw new IOException("material album unavailable");
        }
        File destination = new File(album, displayName);
        boolean completed = false;
        try (InputStream input = new BufferedInputStream(
                     SentryFileInputStream.Factory.create(new FileInputStream(file), file));
             OutputStream output = new BufferedOutputStream(
                     SentryFileOutputStream.Factory.create(new FileOutputStream(destination), destination))) {
            copy(input, output);
            output.flush();
            completed = true;
        } finally {
            // Removes a partially written destination when the copy threw, so no truncated file
            // stays in the album.
            if (!completed && destination.exists()) {
                destination.delete();
            }
        }

        // The scan runs asynchronously with a null callback, so this method returns before the
        // file is indexed.
        MediaScannerConnection.scanFile(
                context,
                new String[] { destination.getAbsolutePath() },
                new String[] { mediaType },
                null);

        // The authority is the package name plus ".fileprovider"; an exception here reaches
        // export's per-item catch after the file has already been written.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                destination);
    }

    /**
     * Copies in COPY_BUFFER_SIZE chunks until read returns -1; the callers' try-with-resources
     * blocks close both streams.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * A millisecond timestamp plus the first 8 characters of a random UUID, so two batches started
     * in the same millisecond still get different names.
     */
    private static String buildBatchPrefix() {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String unique = UUID.randomUUID().toString().substring(0, 8);
        return "moments_" + timestamp + "_" + unique;
    }

    private static String buildDisplayName(File file, String mimeType, String batchPrefix, int index) {
        // Ordinals are 1-based and padded to two digits: index 0 gives "_01", index 9 gives "_10",
        // and from index 99 the ordinal grows to three digits.
        String ordinal = String.format(Locale.US, "%02d", index + 1);
        return batchPrefix + "_" + ordinal + "." + extension(file, mimeType);
    }

    private static String extension(File file, String mimeType) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The file's own extension wins when it is 1 to 8 lowercase letters or digits. For
        // example, "clip.MOV" gives "mov" and "a.tar.gz" gives "gz", while "photo" or "x.jpeg~"
        // fall through to the MIME mapping.
        if (dot >= 0 && dot < name.length() - 1) {
            String candidate = name.substring(dot + 1).toLowerCase(Locale.US);
            if (candidate.matches("[a-z0-9]{1,8}")) {
                return candidate;
            }
        }
        if ("image/png".equals(mimeType)) {
            return "png";
        }
        if ("image/gif".equals(mimeType)) {
            return "gif";
        }
        if ("image/webp".equals(mimeType)) {
            return "webp";
        }
        if ("image/heic".equals(mimeType) || "image/heif".equals(mimeType)) {
            return "heic";
        }
        if ("video/quicktime".equals(mimeType)) {
            return "mov";
        }
        // Any other video MIME type maps to mp4, and everything left, including unknown image
        // types, maps to jpg.
        if (mimeType.startsWith("video/")) {
            return "mp4";
        }
        return "jpg";
    }

    /**
     * 64 KiB per read and write in copy.
     */
    private static final int COPY_BUFFER_SIZE = 65536;
}
