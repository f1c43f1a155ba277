/*
 * Stores the whole phrase list as one JSON array in a single-row SQLite table, next to a revision
 * counter. Every read or replace opens the database again through open() and closes it when done.
 * On first use the database is built under a staging name, checked to hold the empty revision-0
 * state, and renamed to state.db. Each open forces DELETE journaling and synchronous EXTRA,
 * requires schema version 1 and a well-formed row, and closes the handle before rethrowing any
 * failure. replace runs a compare-and-set in a transaction and reads the row again both before and
 * after commit.
 */
package dev.octopus.ime.localphrases.store;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.system.Os;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SqlitePhraseStorage implements PhraseStorage {
    /**
     * These are SQLite's rollback journal, WAL and shared-memory files that can sit beside a
     * database file.
     */
    private static final String[] SIDECARS = {"-journal", "-wal", "-shm"};
    private final File file;
    private final File stage;
    SqlitePhraseStorage(File directory) { file = new File(directory, "state.db"); stage = new File(directory, "state.db.initializing"); }

    private SQLiteDatabase open() throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("PHRASE_STORAGE_UNAVAILABLE");
        // Only an absent state.db triggers creation; an existing file is opened with create false,
        // so a file without the schema is refused instead of being initialized.
        if (!file.exists()) initialize();
        // A zero-length or non-regular state.db is refused rather than opened as an empty
        // database.
        if (!file.isFile() || file.length() == 0) throw new IllegalStateException("PHRASE_STATE_INVALID");
        return openDatabase(file, false);
    }
    private void requireAbsentAuthority() {
        // This is called before and after building the stage; a stray state.db or sidecar stops
        // initialization.
        if (file.exists()) throw new IllegalStateException("PHRASE_AUTHORITY_APPEARED");
        for (String suffix : SIDECARS) if (new File(file.getPath() + suffix).exists()) throw new IllegalStateException("PHRASE_ORPHAN_STATE");
    }
    // Builds the initial database under a staging name and renames it into place once it has settled.
    private void initialize() throws Exception {
        requireAbsentAuthority();
        if (stage.exists() && !stage.isFile()) throw new IllegalStateException("PHRASE_STAGE_INVALID");
        // Stage sidecars are deleted only when the stage file is absent or empty; next to a
        // non-empty stage they are left for the open below.
        if (!stage.exists() || stage.length() == 0)
            for (String suffix : SIDECARS) { File sidecar = new File(stage.getPath() + suffix);
                if (sidecar.exists() && (!sidecar.isFile() || !sidecar.delete()))
                    throw new IllegalStateException("PHRASE_STAGE_UNAVAILABLE"); }
        try { prepareStage(); }
        catch (SQLiteDatabaseCorruptException invalidStage) {
            requireAbsentAuthority();
            for (String suffix : SIDECARS) { File sidecar = new File(stage.getPath() + suffix);
                if (sidecar.exists() && (!sidecar.isFile() || !sidecar.delete()))
                    throw new IllegalStateException("PHRASE_STAGE_UNAVAILABLE"); }
            if (stage.exists() && (!stage.isFile() || !stage.delete()))
                throw new IllegalStateException("PHRASE_STAGE_UNAVAILABLE");
            prepareStage();
        }
        // With DELETE journaling, a closed database should leave no sidecar, so any leftover one
        // blocks the rename.
        for (String suffix : SIDECARS)
            if (new File(stage.getPath() + suffix).exists()) throw new IllegalStateException("PHRASE_STAGE_UNSETTLED");
        // This is rechecked right before the rename, because rename replaces an existing target.
        requireAbsentAuthority();
        // Os.rename is a single rename(2) call, so state.db appears only as a complete, checked
        // file.
        Os.rename(stage.getPath(), file.getPath());
    }
    private void prepareStage() throws Exception {
        try (SQLiteDatabase database = openDatabase(stage, true)) {
            PhraseSnapshot initial = readRow(database);
            if (initial.revision != 0 || !initial.items.isEmpty()) throw new IllegalStateException("PHRASE_STAGE_NOT_INITIAL");
        }
    }
    private SQLiteDatabase openDatabase(File target, boolean create) throws Exception {
        // Corruption becomes an exception, replacing the platform's default handler, which deletes
        // the database file.
        DatabaseErrorHandler corrupt = db -> { throw new SQLiteDatabaseCorruptException("PHRASE_STORAGE_CORRUPT"); };
        SQLiteDatabase database = create
                ? SQLiteDatabase.openOrCreateDatabase(target.getPath(), null, corrupt)
                : SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READWRITE, corrupt);
        try {
            database.disableWriteAheadLogging();
            try (Cursor mode = database.rawQuery("PRAGMA journal_mode=DELETE", null)) {
                if (!mode.moveToFirst() || !"delete".equalsIgnoreCase(mode.getString(0)))
                    throw new IllegalStateException("PHRASE_JOURNAL_MODE");
            }
            database.execSQL("PRAGMA synchronous=EXTRA");
            database.beginTransaction();
            try {
                checkModes(database);
                int version = database.getVersion();
                // Version 0 means this class never wrote a schema here; only a create open of a
                // file with no user tables gets the table, the initial row and version 1.
                if (version == 0) {
                    if (!create) throw new IllegalStateException("PHRASE_SCHEMA_UNKNOWN");
                    try (Cursor objects = database.rawQuery(
                            "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%'",
                            null)) {
                        if (objects.moveToFirst()) throw new IllegalStateException("PHRASE_SCHEMA_UNKNOWN");
                    }
                    // CHECK(id=1) on the primary key lets the table hold at most one row.
                    database.execSQL("CREATE TABLE phrase_state (id INTEGER PRIMARY KEY CHECK(id=1), revision INTEGER NOT NULL, payload TEXT NOT NULL)");
                    database.execSQL("INSERT INTO phrase_state(id,revision,payload) VALUES(1,0,'[]')");
                    database.setVersion(1);
                }
                if (database.getVersion() != 1) throw new IllegalStateException("PHRASE_SCHEMA_UNKNOWN");
                PhraseSnapshot row = readRow(database);
                if (create && (row.revision != 0 || !row.items.isEmpty()))
                    throw new IllegalStateException("PHRASE_STAGE_NOT_INITIAL");
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return database;
        } catch (Exception failure) {
            database.close();
            throw failure;
        }
    }
    // Synchronous mode 3 is EXTRA.
    private void checkModes(SQLiteDatabase database) {
        // Both modes are read back inside each transaction; synchronous is compared as its number.
        try (Cursor j = database.rawQuery("PRAGMA journal_mode", null); Cursor s = database.rawQuery("PRAGMA synchronous", null)) {
            if (!j.moveToFirst() || !"delete".equalsIgnoreCase(j.getString(0)) || !s.moveToFirst() || s.getInt(0) != 3)
                throw new IllegalStateException("PHRASE_STORAGE_MODE_UNCONFIRMED");
        }
    }
    private PhraseSnapshot readRow(SQLiteDatabase database) throws Exception {
        try (Cursor row = database.rawQuery("SELECT id,revision,payload FROM phrase_state", null)) {
            if (!row.moveToFirst()) throw new IllegalStateException("PHRASE_STATE_MISSING");
            // Column types are checked before values are read, so text or a real number in
            // revision is rejected rather than coerced.
            if (row.getType(0) != Cursor.FIELD_TYPE_INTEGER || row.getLong(0) != 1
                    || row.getType(1) != Cursor.FIELD_TYPE_INTEGER || row.getType(2) != Cursor.FIELD_TYPE_STRING)
                throw new IllegalStateException("PHRASE_STATE_INVALID");
            long revision = row.getLong(1); String payload = row.getString(2);
            // Exactly one row is allowed, and the payload is capped at 512000 chars before JSON
            // parsing.
            if (row.moveToNext() || payload == null || payload.length() > 512_000) throw new IllegalStateException("PHRASE_STATE_INVALID");
            JSONArray array = new JSONArray(payload);
            if (array.length() > PhraseSnapshot.LIMIT) throw new IllegalStateException("PHRASE_STATE_INVALID");
            List<Phrase> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) { JSONObject item = array.getJSONObject(i);
                // Each entry must be an object with exactly the keys id, title and text, all
                // strings; Phrase and PhraseSnapshot then reject bad values, duplicate ids or a
                // negative revision.
                if (item.length() != 3 || !(item.get("id") instanceof String) || !(item.get("title") instanceof String)
                        || !(item.get("text") instanceof String)) throw new IllegalStateException("PHRASE_STATE_INVALID");
                items.add(new Phrase(item.getString("id"), item.getString("title"), item.getString("text"))); }
            return new PhraseSnapshot(revision, items);
        }
    }
    private String encode(PhraseSnapshot snapshot) throws Exception {
        JSONArray array = new JSONArray();
        // This produces the exact object shape that readRow accepts.
        for (Phrase item : snapshot.items) array.put(new JSONObject().put("id", item.id).put("title", item.title).put("text", item.text));
        return array.toString();
    }
    @Override public PhraseSnapshot read() throws Exception { try (SQLiteDatabase database = open()) { return readRow(database); } }
    // Compare-and-set on the stored revision; the next snapshot must carry exactly expected + 1.
    @Override public PhraseSnapshot replace(long expected, PhraseSnapshot next) throws Exception {
        try (SQLiteDatabase database = open()) {
            database.beginTransaction();
            try {
                // The stored revision is compared inside the transaction; a mismatch throws
                // PHRASE_CONFLICT and nothing is written.
                checkModes(database); if (readRow(database).revision != expected) throw new IllegalStateException("PHRASE_CONFLICT");
                // The MAX_VALUE guard keeps expected + 1 from overflowing; for example, expected 4
                // requires next.revision 5.
                if (expected == Long.MAX_VALUE || next.revision != expected + 1) throw new IllegalArgumentException("PHRASE_REVISION");
                // The WHERE clause repeats the revision match in SQL, so a changed row is left
                // untouched.
                database.execSQL("UPDATE phrase_state SET revision=?,payload=? WHERE id=1 AND revision=?", new Object[]{next.revision, encode(next), expected});
                // A reread that differs from next leaves the transaction unmarked, so
                // endTransaction rolls it back.
                if (!readRow(database).equals(next)) throw new IllegalStateException("PHRASE_SAVE_UNCONFIRMED");
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            // After commit the row is read once more, and that stored copy is what the caller
            // receives.
            PhraseSnapshot durable = readRow(database); if (!durable.equals(next)) throw new IllegalStateException("PHRASE_SAVE_UNCONFIRMED"); return durable;
        }
    }
}
