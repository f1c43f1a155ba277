/*
 * Lets the app's own process read or replace the phrase list through ContentProvider.call; the
 * row-based methods do nothing useful. A "read" call returns the authority's current snapshot. A
 * "replace" call decodes a snapshot Bundle and passes its revision and items to the authority.
 * Each reply is encoded back into a Bundle. onCreate must run first: it builds the single
 * authority over SQLite storage in the no-backup files directory, with a callback that calls
 * ExtensionContentChanges.revoke for "quick.phrases".
 */
package dev.octopus.ime.localphrases.store;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import dev.octopus.ime.extension.api.ExtensionContentChanges;

import java.io.File;

public final class LocalPhraseProvider extends ContentProvider {
    private LocalPhraseAuthority authority;

    @Override public boolean onCreate() {
        Context context = getContext();
        authority = new LocalPhraseAuthority(
                new SqlitePhraseStorage(new File(context.getNoBackupFilesDir(), "octopus/local-phrases-v1")),
                () -> ExtensionContentChanges.revoke(context, "quick.phrases"));
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the app's own process may read or replace phrases.
        if (Binder.getCallingUid() != android.os.Process.myUid()) throw new SecurityException("LOCAL_PHRASE_ACCESS_DENIED");
        // No method takes an argument string, so any non-null arg is rejected the same way as an
        // unknown method.
        if (arg != null) throw new IllegalArgumentException("LOCAL_PHRASE_METHOD");
        LocalPhraseAuthority.Reply reply;
        // A read must come with no extras; a read that carries a Bundle falls through to the
        // unknown-method error.
        if ("read".equals(method) && extras == null) reply = authority.read();
        else if ("replace".equals(method)) { PhraseSnapshot snapshot = LocalPhraseWire.decode(extras);
            reply = authority.replace(snapshot.revision, snapshot.items); }
        else throw new IllegalArgumentException("LOCAL_PHRASE_METHOD");
        // Observers of the provider URI are told only after a SAVED reply, and a failing
        // notifyChange is swallowed so the saved result still reaches the caller.
        if (reply.status == LocalPhraseAuthority.Status.SAVED)
            try { getContext().getContentResolver().notifyChange(Uri.parse("content://" + getContext().getPackageName() + ".octopus.local.phrases"), null); } catch (RuntimeException ignored) {}
        return LocalPhraseWire.reply(reply);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
