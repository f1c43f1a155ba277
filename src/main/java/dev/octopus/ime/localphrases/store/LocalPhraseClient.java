package dev.octopus.ime.localphrases.store;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Reaches LocalPhraseProvider from any process of the app. Calls run one at a time off the main
 * thread; replies are posted to the main thread and dropped once the client is closed. A provider
 * that can't be reached, throws or answers outside the wire format gives UNAVAILABLE.
 */
public final class LocalPhraseClient {
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private volatile boolean closed;

    public LocalPhraseClient(Context context) { this.context = context.getApplicationContext(); }

    public void reload(BiConsumer<LocalPhraseAuthority.Status, PhraseSnapshot> callback) { call("read", null, callback); }

    /** expectedRevision is the revision the items were edited from. */
    void replace(long expectedRevision, List<Phrase> items, BiConsumer<LocalPhraseAuthority.Status, PhraseSnapshot> callback) {
        call("replace", LocalPhraseWire.encode(new PhraseSnapshot(expectedRevision, items)), callback);
    }

    private void call(String method, Bundle extras, BiConsumer<LocalPhraseAuthority.Status, PhraseSnapshot> callback) {
        if (closed) return;
        io.execute(() -> {
            LocalPhraseAuthority.Reply reply;
            try {
                reply = LocalPhraseWire.reply(context.getContentResolver().call(
                        Uri.parse("content://" + context.getPackageName() + ".octopus.local.phrases"), method, null, extras));
            } catch (RuntimeException failure) {
                reply = new LocalPhraseAuthority.Reply(LocalPhraseAuthority.Status.UNAVAILABLE, null);
            }
            LocalPhraseAuthority.Reply result = reply;
            main.post(() -> { if (!closed) callback.accept(result.status, result.snapshot); });
        });
    }

    public void close() {
        closed = true;
        io.shutdown();
    }
}
