/*
 * Keeps one identity row in a SQLite file, whose payload, receipts and pending fields are sealed
 * through RnIdentityCrypto with the row's plain columns passed as associated data. Every public
 * path goes through connection(). It pins the instance to one thread, claims the file path in the
 * process-wide PATHS map, enforces DELETE journaling, synchronous EXTRA and secure_delete, and
 * writes a FIRST_PENDING row on first creation. load() then creates the key anchored to that row.
 * Writes go issue, then commit, and confirm later answers whether a sequence landed by looking in
 * the stored receipts. The pending Operation and the issuer token tie a commit to the instance
 * session that issued it.
 */
package com.sylabex.keyboardidentity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * close() releases the path claim and replaces the issuer token, which makes any Operation issued
 * before it stale.
 */
final class RnIdentityDatabase implements AutoCloseable {
    /**
     * Stored by name in the phase column; read() ties each value to payload rules: USER_SAVED and
     * GRANTED need a payload, SIGNED_OUT and NO_USER forbid one, and only GRANTED may carry a
     * grant.
     */
    enum Phase {FIRST_PENDING, PENDING, USER_SAVED, GRANTED, SIGNED_OUT, NO_USER}
    enum Resume {AUTO, EXPLICIT}
    /**
     * ACK means a stored receipt matches; NOT_APPLIED is the very next sequence, not yet stored;
     * SUPERSEDED is an older sequence whose receipt was trimmed; UNKNOWN means a failure left the
     * result uncertain.
     */
    enum Outcome {ACK, STALE, REJECTED, UNKNOWN, NOT_APPLIED, SUPERSEDED}
    /**
     * Called at named points around key creation and commits so failures can be injected between
     * steps; the two-argument constructor passes a no-op.
     */
    interface Fault {void hit(String point);}
    /**
     * Receives the current record inside commit's transaction; commit keeps only its revision,
     * phase, resume, payload and pending fields.
     */
    interface Update {Record apply(Record current) throws Exception;}

    private final File file;
    private final RnIdentityCrypto crypto;
    private final Fault fault;
    /**
     * Stamped on each Operation and compared by identity; close() swaps it so earlier operations
     * get STALE from commit and false from abandon.
     */
    private Object issuer = new Object();
    private SQLiteDatabase database;
    /**
     * Set by the first thread that calls connection(); calls from any other thread fail until
     * close() clears it.
     */
    private Thread writer;
    private boolean ownsPath;
    /**
     * The one issued operation not yet applied, whose sequence is one above the stored sequence
     * when issued.
     */
    private Operation pending;
    /**
     * commit drops the oldest receipts beyond this count, and read() rejects a stored list longer
     * than this.
     */
    private static final int MAX_RECEIPTS = 32;
    /**
     * Maps canonical path to owning instance across all instances in the process; its own monitor
     * guards it.
     */
    private static final Map<String, RnIdentityDatabase> PATHS = new HashMap<>();
    RnIdentityDatabase(File file, RnIdentityCrypto crypto, Fault fault) {
        this.file = file; this.crypto = crypto; this.fault = fault;
    }
    RnIdentityDatabase(File file, RnIdentityCrypto crypto) {this(file, crypto, point -> {});}

    /**
     * Places the file under no-backup storage and builds the key alias from the package name.
     */
    static RnIdentityDatabase create(Context context) {
        return new RnIdentityDatabase(
            new File(context.getNoBackupFilesDir(), "keyboard-identity-r2/state.db"),
            new RnAndroidIdentityCrypto(context.getPackageName()+".keyboard.identity.r2.v1")
        );
    }
    static String hash(String value) {return hash(value.getBytes(StandardCharsets.UTF_8));}
    /**
     * Returns lowercase hex SHA-256, always 64 characters, which is the shape Ref requires of a
     * digest.
     */
    static String hash(byte[] value) {
        try {
            StringBuilder hash = new StringBuilder();
            for(byte item : MessageDigest.getInstance("SHA-256").digest(value))
                hash.append(String.format(Locale.ROOT, "%02x", item&255));
            return hash.toString();
        } catch(Exception failure) {throw new IllegalStateException("RN_IDENTITY_DIGEST");}
    }
    /**
     * Validation failures surface as IllegalStateException carrying a code string, which confirm
     * maps to UNKNOWN and commit to REJECTED or UNKNOWN.
     */
    private static void require(boolean condition, String code) {
        if(!condition)throw new IllegalStateException(code);
    }

    private SQLiteDatabase connection() throws Exception {
        // The thread check runs before anything else, so a second thread fails even when the
        // database is already open.
        require(writer==null||writer==Thread.currentThread(), "RN_IDENTITY_SINGLE_WRITER");
        writer = Thread.currentThread();
        if(database!=null) {
            require(database.getVersion()==1, "RN_IDENTITY_SCHEMA");
            verify(database);
            return database;
        }
        // only one instance per process may own a database path
        synchronized(PATHS) {
            // Canonical paths make two File objects that reach the same file by different routes
            // collide here.
            require(!PATHS.containsKey(file.getCanonicalPath())||PATHS.get(file.getCanonicalPath())==this,
                "RN_IDENTITY_DUPLICATE_WRITER");
            PATHS.put(file.getCanonicalPath(), this);
            ownsPath = true;
        }
        // A missing file alongside an existing key means the stored row was lost; opening refuses
        // instead of creating a fresh row that the key would not match.
        require(file.exists()||!crypto.hasKey(), "RN_IDENTITY_DATABASE_MISSING");
        require(file.getParentFile().isDirectory()||file.getParentFile().mkdirs(), "RN_IDENTITY_STORAGE");
        SQLiteDatabase opened = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
            SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS,
            new DatabaseErrorHandler() {public void onCorruption(SQLiteDatabase db) {
                throw new IllegalStateException("RN_IDENTITY_CORRUPT");
            }});
        try {
            opened.disableWriteAheadLogging();
            try(Cursor cursor = opened.rawQuery("PRAGMA journal_mode=DELETE", null)) {
                require(cursor.moveToFirst()&&"delete".equalsIgnoreCase(cursor.getString(0)),
                    "RN_IDENTITY_SQLITE_CONFIG");
            }
            opened.execSQL("PRAGMA synchronous=EXTRA");
            try(Cursor cursor = opened.rawQuery("PRAGMA secure_delete=ON", null)) {
                require(cursor.moveToFirst()&&cursor.getInt(0)==1, "RN_IDENTITY_SQLITE_CONFIG");
            }
            verify(opened);
            // Version 0 means the schema was never committed; CHECK(id=1) limits the table to a
            // single row.
            if(opened.getVersion()==0) {
                // a fresh database must be empty and have no key yet
                try(Cursor existing = opened.rawQuery("SELECT name FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
                    require(!existing.moveToFirst()&&!crypto.hasKey(), "RN_IDENTITY_UNRECOGNIZED_DATABASE");
                }
                opened.beginTransaction();
                try {
                    opened.execSQL("CREATE TABLE identity_record ("
                        +"id INTEGER PRIMARY KEY CHECK(id=1), schema_version INTEGER NOT NULL, "
                        +"store_id TEXT NOT NULL, sequence INTEGER NOT NULL, revision INTEGER NOT NULL, "
                        +"phase TEXT NOT NULL, resume_policy TEXT NOT NULL, transition_id TEXT NOT NULL, "
                        +"op_id TEXT NOT NULL, payload_digest TEXT NOT NULL, sealed_payload BLOB)");
                    // One fresh UUID serves as both transition and operation id, with digest
                    // hash("first:"+id); read() checks exactly this shape for FIRST_PENDING.
                    String transition = UUID.randomUUID().toString();
                    write(opened, new Record(UUID.randomUUID().toString(),0,0,Phase.FIRST_PENDING,
                        Resume.AUTO,transition,transition,hash("first:"+transition),null,Collections.emptyList()));
                    // The version is set inside the transaction, so a failure before commit leaves
                    // version 0 and an empty file, and the next open repeats creation.
                    opened.setVersion(1);
                    // Hits before and after the commit let a test stop between writing the row and
                    // committing it.
                    fault.hit("before_initial_commit");
                    opened.setTransactionSuccessful();
                } finally {opened.endTransaction();}
                fault.hit("after_initial_commit");
            }
            require(opened.getVersion()==1, "RN_IDENTITY_SCHEMA");
            database = opened;
            return database;
        } catch(Exception failure) {opened.close(); throw failure;}
    }

    private void verify(SQLiteDatabase db) {
        require(!db.isWriteAheadLoggingEnabled(), "RN_IDENTITY_SQLITE_CONFIG");
        try(Cursor cursor = db.rawQuery("PRAGMA journal_mode", null)) {
            require(cursor.moveToFirst()&&"delete".equalsIgnoreCase(cursor.getString(0)), "RN_IDENTITY_SQLITE_CONFIG");
        }
        // 3 is synchronous=EXTRA
        try(Cursor cursor = db.rawQuery("PRAGMA synchronous", null)) {
            require(cursor.moveToFirst()&&cursor.getInt(0)==3, "RN_IDENTITY_SQLITE_CONFIG");
        }
        try(Cursor cursor = db.rawQuery("PRAGMA secure_delete", null)) {
            require(cursor.moveToFirst()&&cursor.getInt(0)==1, "RN_IDENTITY_SQLITE_CONFIG");
        }
    }
    /**
     * While the row is still FIRST_PENDING, every call asks crypto to create the key for the row's
     * anchor; the phase leaves FIRST_PENDING only through a commit.
     */
    Record load() throws Exception {
        Record record = read(connection());
        if(record.phase==Phase.FIRST_PENDING) {
            fault.hit("before_key_create");
            crypto.createKey(anchor(record));
            // On the next load, read() checks that this key matches the row's anchor.
            require(crypto.hasKey(), "RN_IDENTITY_KEY_UNAVAILABLE");
            fault.hit("after_key_create");
        }
        return record;
    }

    /**
     * Returns a fixed label, but only after the three settings are verified on the live handle.
     */
    String configuration() throws Exception {
        verify(connection());
        return "DELETE/EXTRA/secure_delete";
    }

    /**
     * Reserves stored sequence plus one for the digest. If pending already holds a later sequence,
     * the same digest gets that Operation back and a different digest gets null. Example: stored
     * 4, pending 5 with digest d; issue(d) returns it, issue(e) returns null.
     */
    Operation issue(String digest) throws Exception {
        Record record = load();
        // Guards the +1 below against overflow.
        require(record.sequence<Long.MAX_VALUE, "RN_IDENTITY_SEQUENCE_EXHAUSTED");
        if(pending!=null&&pending.ref.sequence>record.sequence)
            return pending.ref.digest.equals(digest)?pending:null;
        pending = new Operation(new Ref(record.storeId, record.sequence+1, digest), issuer);
        return pending;
    }
    /**
     * Clears pending only for the exact outstanding object from the current issuer, same store,
     * not yet applied; otherwise it returns false and changes nothing.
     */
    boolean abandon(Operation operation) throws Exception {
        Record record = load();
        if(operation==pending&&operation.issuer==issuer&&operation.ref.storeId.equals(record.storeId)
                &&operation.ref.sequence>record.sequence) {
            pending = null;
            return true;
        }
        return false;
    }
    /**
     * With stored sequence S: another store or a sequence above S+1 is STALE, S+1 is NOT_APPLIED,
     * and at or below S the receipts decide: matching digest gives ACK with its revision, another
     * digest REJECTED, no receipt SUPERSEDED. Any exception becomes UNKNOWN instead of being
     * thrown.
     */
    Ack confirm(Ref ref) {
        try {
            Record record = load();
            if(!ref.storeId.equals(record.storeId))return new Ack(Outcome.STALE);
            if(ref.sequence==record.sequence+1)return new Ack(Outcome.NOT_APPLIED);
            if(ref.sequence>record.sequence)return new Ack(Outcome.STALE);
            for(Receipt receipt : record.receipts) {
                if(receipt.ref.sequence==ref.sequence)
                    return receipt.ref.digest.equals(ref.digest)?new Ack(Outcome.ACK,receipt.revision,ref.sequence):new Ack(Outcome.REJECTED);
            }
            return new Ack(Outcome.SUPERSEDED);
        } catch(Exception failure) {return new Ack(Outcome.UNKNOWN);}
    }

    /**
     * Checks bridgeCurrent before writing, after building the record and before marking success;
     * failing any check returns STALE with nothing committed. The revision argument must equal the
     * stored revision, an optimistic lock.
     */
    Ack commit(Operation operation, long revision, String transition,
               BooleanSupplier bridgeCurrent, Update update) {
        // Marks that a write may have been issued: exceptions before it give REJECTED, after it
        // UNKNOWN.
        boolean changed = false;
        try {
            if(operation.issuer!=issuer)return new Ack(Outcome.STALE);
            SQLiteDatabase db = connection();
            // load() runs before the transaction, so FIRST_PENDING key creation happens outside
            // it.
            load();
            db.beginTransaction();
            Ack result;
            try {
                Record current = read(db);
                // Returning inside the try still runs endTransaction in finally, which rolls back
                // because success was never marked.
                if(!bridgeCurrent.getAsBoolean()||!operation.ref.storeId.equals(current.storeId))
                    return new Ack(Outcome.STALE);
                // A sequence already applied is answered from the receipts instead of being
                // applied again, so retrying a committed operation is idempotent.
                if(operation.ref.sequence<=current.sequence) {
                    result = confirm(operation.ref);
                } else {
                    // Only the pending operation for exactly the next sequence, built on the
                    // expected revision, may write.
                    if(operation!=pending||operation.ref.sequence!=current.sequence+1||
                        current.revision!=revision)return new Ack(Outcome.STALE);
                    Record next = update.apply(current);
                    // The store id must not change and the revision may rise by zero or one; with
                    // current revision 7, next may be 7 or 8.
                    require(next.storeId.equals(current.storeId)&&next.revision>=current.revision
                        &&next.revision-current.revision<=1, "RN_IDENTITY_MUTATION");
                    // keep only the newest receipts
                    List<Receipt> receipts = new ArrayList<>(current.receipts);
                    // Example: with 32 receipts stored, the new one makes 33 and the sublist keeps
                    // the last 32.
                    receipts.add(new Receipt(operation.ref, next.revision));
                    if(receipts.size()>MAX_RECEIPTS)
                        receipts = new ArrayList<>(receipts.subList(receipts.size()-MAX_RECEIPTS, receipts.size()));
                    // Sequence, opId and digest come from the operation and transition from the
                    // caller, so the newest receipt matches the stored operation as read()
                    // requires.
                    Record updated = new Record(current.storeId,operation.ref.sequence,next.revision,
                        next.phase,next.resume,transition,operation.ref.id(),operation.ref.digest,
                        next.payload,receipts,next.seedEligible,next.pendingKind,next.pendingIntent);
                    if(!bridgeCurrent.getAsBoolean())return new Ack(Outcome.STALE);
                    // from here on a failure leaves the outcome uncertain
                    changed = true;
                    write(db, updated);
                    fault.hit("before_commit");
                    // If stale after the write, endTransaction rolls it back and STALE is
                    // returned, while changed stays true.
                    if(!bridgeCurrent.getAsBoolean()) {
                        result = new Ack(Outcome.STALE);
                    } else {
                        db.setTransactionSuccessful();
                        result = new Ack(Outcome.ACK,updated.revision,updated.sequence);
                    }
                }
            } finally {db.endTransaction();}
            if(changed)fault.hit("after_commit");
            if(result.outcome!=Outcome.ACK)return result;
            // an acknowledgement must be backed by the stored receipt
            Ack confirmed = confirm(operation.ref);
            // Rereads the committed row; anything but ACK becomes UNKNOWN because the write went
            // through but cannot be shown.
            return confirmed.outcome==Outcome.ACK?confirmed:new Ack(Outcome.UNKNOWN);
        } catch(Exception failure) {
            return changed?new Ack(Outcome.UNKNOWN):new Ack(Outcome.REJECTED);
        }
    }

    private static String text(Cursor cursor, String name) {
        // A null column fails with RN_IDENTITY_RECORD here instead of a NullPointerException
        // later.
        String value = cursor.getString(cursor.getColumnIndexOrThrow(name));
        require(value!=null, "RN_IDENTITY_RECORD");
        return value;
    }
    private static long number(Cursor cursor, String name) {
        // A negative sequence or revision counts as a damaged row.
        long value = cursor.getLong(cursor.getColumnIndexOrThrow(name));
        require(value>=0, "RN_IDENTITY_RECORD");
        return value;
    }
    /**
     * Binds the key to the store id and transition, so a row recreated with new UUIDs has a
     * different anchor.
     */
    private String anchor(Record record) {
        return hash("store:"+record.storeId+"|migration:"+record.transition);
    }
    /**
     * Requires exactly one row with id 1 and schema 1. A FIRST_PENDING row is checked for its
     * creation shape and returned without payload. Any other phase needs the key and a blob,
     * opened with the row's column values as associated data.
     */
    private Record read(SQLiteDatabase db) throws Exception {
        try(Cursor cursor = db.rawQuery("SELECT * FROM identity_record", null)) {
            boolean rowFound = cursor.getCount()==1&&cursor.moveToFirst()
                &&cursor.getInt(cursor.getColumnIndexOrThrow("id"))==1
                &&cursor.getInt(cursor.getColumnIndexOrThrow("schema_version"))==1;
            require(rowFound, "RN_IDENTITY_RECORD_MISSING");
            Record row = new Record(text(cursor,"store_id"),number(cursor,"sequence"),
                number(cursor,"revision"),Phase.valueOf(text(cursor,"phase")),
                Resume.valueOf(text(cursor,"resume_policy")),text(cursor,"transition_id"),
                text(cursor,"op_id"),text(cursor,"payload_digest"),null,Collections.emptyList());
            byte[] sealed = cursor.getBlob(cursor.getColumnIndexOrThrow("sealed_payload"));
            if(row.phase==Phase.FIRST_PENDING) {
                require(row.sequence==0&&row.revision==0&&row.resume==Resume.AUTO&&
                    row.opId.equals(row.transition)&&row.digest.equals(hash("first:"+row.opId))&&sealed==null,
                    "RN_IDENTITY_FIRST_PENDING");
                // The UUID round trip requires each id in canonical lowercase UUID text.
                require(UUID.fromString(row.storeId).toString().equals(row.storeId)
                    &&UUID.fromString(row.opId).toString().equals(row.opId), "RN_IDENTITY_FIRST_PENDING");
                // Before a key exists there is nothing to compare; once one exists it must have
                // been made for this row's anchor.
                require(!crypto.hasKey()||crypto.matchesInitialAnchor(anchor(row)), "RN_IDENTITY_INITIAL_ANCHOR");
                return row;
            }
            require(crypto.hasKey()&&sealed!=null, "RN_IDENTITY_KEY_UNAVAILABLE");
            // The strict decoder throws on invalid UTF-8 instead of substituting characters.
            String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(crypto.open(sealed,row.aad()))).toString();
            JSONObject body = new JSONObject(json);
            // JSON null means no payload; user, demo, identityDigest and runtimeKey are required,
            // while server, phoneSn and grant may be null but no other non-string type.
            Payload payload = body.get("identity") == JSONObject.NULL ? null : new Payload(
                ((JSONObject)body.get("identity")).getString("user"),
                nullable(((JSONObject)body.get("identity")),"server"),
                nullable(((JSONObject)body.get("identity")),"phoneSn"),
                ((JSONObject)body.get("identity")).getBoolean("demo"),
                ((JSONObject)body.get("identity")).getString("identityDigest"),
                nullable(((JSONObject)body.get("identity")),"grant"),
                ((JSONObject)body.get("identity")).getString("runtimeKey"));
            require(row.phase!=Phase.USER_SAVED&&row.phase!=Phase.GRANTED||payload!=null,
                "RN_IDENTITY_PHASE");
            require(row.phase!=Phase.SIGNED_OUT&&row.phase!=Phase.NO_USER||payload==null,
                "RN_IDENTITY_PHASE");
            // Outside GRANTED the payload may be null, so that branch tests payload==null before
            // reading grantJson.
            require(row.phase==Phase.GRANTED?payload.grantJson!=null&&row.resume==Resume.AUTO
                    :payload==null||payload.grantJson==null,
                "RN_IDENTITY_GRANT");
            JSONArray receiptItems = body.getJSONArray("receipts");
            require(receiptItems.length()<=MAX_RECEIPTS, "RN_IDENTITY_RECEIPTS");
            List<Receipt> receipts = new ArrayList<>();
            long lastSequence = 0;
            HashSet<Long> seen = new HashSet<>();
            for(int i=0;i<receiptItems.length();++i) {
                JSONObject item = receiptItems.getJSONObject(i);
                Ref ref = new Ref(row.storeId,item.getLong("sequence"),item.getString("digest"));
                long revision = item.getLong("revision");
                // Sequences must rise strictly from at least 1 and stay within the stored
                // sequence, and revisions must stay between 0 and the stored revision.
                require(ref.sequence>lastSequence&&ref.sequence<=row.sequence&&revision>=0&&
                    revision<=row.revision&&seen.add(ref.sequence),
                    "RN_IDENTITY_RECEIPTS");
                lastSequence = ref.sequence;
                receipts.add(new Receipt(ref,revision));
            }
            require(!receipts.isEmpty(), "RN_IDENTITY_RECEIPTS");
            // the newest receipt must describe the stored operation
            Receipt last = receipts.get(receipts.size()-1);
            require(last.ref.id().equals(row.opId)&&last.ref.digest.equals(row.digest)&&
                last.ref.sequence==row.sequence&&last.revision==row.revision,
                "RN_IDENTITY_RECEIPTS");
            boolean seedEligible = body.getBoolean("seedEligible");
            // seedEligible is allowed only on a PENDING record without payload; below, pending
            // fields are NONE outside PENDING, and QUERY_ONLY needs a payload and the QUERY_REVOKE
            // intent.
            require(!seedEligible || (row.phase == Phase.PENDING && payload == null), "RN_IDENTITY_SEED");
            String pendingKind = body.getString("pendingKind");
            require(row.phase==Phase.PENDING?pendingKind.equals("USER_CHANGE")||pendingKind.equals("QUERY_ONLY"):pendingKind.equals("NONE"),"RN_IDENTITY_PENDING_KIND");
            require(!pendingKind.equals("QUERY_ONLY") || payload != null, "RN_IDENTITY_PENDING_KIND");
            String pendingIntent = body.getString("pendingIntent");
            require(row.phase==Phase.PENDING?pendingIntent.matches("LOGIN|SWITCH|RELAY|RESTORE|METADATA_REFRESH|LOGOUT|QUERY_REVOKE"):pendingIntent.equals("NONE"),"RN_IDENTITY_PENDING_INTENT");
            require(!pendingKind.equals("QUERY_ONLY")||pendingIntent.equals("QUERY_REVOKE"),"RN_IDENTITY_PENDING_INTENT");
            return new Record(row.storeId,row.sequence,row.revision,row.phase,row.resume,
                row.transition,row.opId,row.digest,payload,receipts,seedEligible,pendingKind,pendingIntent);
        }
    }
    /**
     * Maps JSON null to Java null and rejects numbers or any other non-string value.
     */
    private static String nullable(JSONObject json, String name) throws Exception {
        Object item = json.get(name);
        require(item == JSONObject.NULL || item instanceof String, "RN_IDENTITY_PAYLOAD");
        return item == JSONObject.NULL ? null : (String)item;
    }

    /**
     * A FIRST_PENDING row stores a null blob; other phases seal the payload, receipts and pending
     * fields as JSON with the record's aad, in the layout read() parses. Replace on conflict
     * overwrites the single row, and the returned row id must be 1.
     */
    private void write(SQLiteDatabase db, Record record) throws Exception {
        ContentValues values = new ContentValues();
        values.put("id", 1); values.put("schema_version", 1);
        values.put("store_id", record.storeId); values.put("sequence", record.sequence);
        values.put("revision", record.revision); values.put("phase", record.phase.name());
        values.put("resume_policy", record.resume.name()); values.put("transition_id", record.transition);
        values.put("op_id", record.opId); values.put("payload_digest", record.digest);
        if(record.phase==Phase.FIRST_PENDING) {
            values.putNull("sealed_payload");
        } else {
            JSONObject body = new JSONObject();
            // Absent optional values are written as JSON null so read() finds every key.
            body.put("identity", record.payload==null?JSONObject.NULL:new JSONObject()
                .put("user",record.payload.userJson).put("server",record.payload.server==null?JSONObject.NULL:record.payload.server)
                .put("phoneSn",record.payload.phoneSn==null?JSONObject.NULL:record.payload.phoneSn)
                .put("demo",record.payload.demo).put("identityDigest",record.payload.identityDigest)
                .put("runtimeKey",record.payload.runtimeKey)
                .put("grant",record.payload.grantJson==null?JSONObject.NULL:record.payload.grantJson));
            JSONArray receipts = new JSONArray();
            for(Receipt item : record.receipts)
                receipts.put(new JSONObject().put("sequence",item.ref.sequence).put("digest",item.ref.digest)
                    .put("revision",item.revision));
            body.put("receipts",receipts).put("seedEligible",record.seedEligible)
                .put("pendingKind",record.pendingKind).put("pendingIntent",record.pendingIntent);
            byte[] sealed = crypto.seal(body.toString().getBytes(StandardCharsets.UTF_8),record.aad());
            // An oversized sealed payload fails before anything is stored.
            require(sealed.length<=4194304, "RN_IDENTITY_CAPACITY");
            values.put("sealed_payload", sealed);
        }
        require(db.insertWithOnConflict("identity_record",null,values,SQLiteDatabase.CONFLICT_REPLACE)==1,
            "RN_IDENTITY_WRITE");
    }

    /**
     * Resets writer, issuer and pending so any thread can reopen and old operations go stale. It
     * releases the path only if this instance still holds it, and ignores path errors so close
     * does not throw.
     */
    @Override public void close() {
        if(database!=null)database.close();
        database=null; writer=null; issuer=new Object(); pending=null;
        try {synchronized(PATHS) {
            if(ownsPath&&PATHS.get(file.getCanonicalPath())==this)PATHS.remove(file.getCanonicalPath());
            ownsPath=false;
        }} catch(Exception ignored){}
    }

    /**
     * toString hides every field so logging a payload prints none of them.
     */
    static final class Payload {
        final String userJson,server,phoneSn,identityDigest,grantJson,runtimeKey;
        final boolean demo;
        Payload(String userJson,String server,String phoneSn,boolean demo,String identityDigest,String grantJson,String runtimeKey) {
            this.userJson=userJson; this.server=server; this.phoneSn=phoneSn; this.demo=demo;
            this.identityDigest=identityDigest; this.grantJson=grantJson; this.runtimeKey=runtimeKey;
        }
        /**
         * Used when a record enters PENDING, so the pending record carries no grant, as read()
         * requires.
         */
        Payload withoutGrant(){return new Payload(userJson,server,phoneSn,demo,identityDigest,null,runtimeKey);}
        @Override public String toString() {return "RnStoredPayload(redacted)";}
    }

    static final class Receipt {
        final Ref ref; final long revision;
        Receipt(Ref ref,long revision){this.ref=ref;this.revision=revision;}
    }
    /**
     * The receipts list is copied into an unmodifiable list, so later changes to the caller's list
     * do not reach the record.
     */
    static final class Record {
        final String storeId,opId,digest,transition;
        final long sequence,revision;
        final Phase phase;
        final Resume resume;
        final Payload payload;
        final List<Receipt> receipts; final boolean seedEligible; final String pendingKind; final String pendingIntent;
        Record(String storeId,long sequence,long revision,Phase phase,Resume resume,String transition,
               String opId,String digest,Payload payload,List<Receipt> receipts) {
            // Short form: seedEligible only for FIRST_PENDING, pending kind and intent NONE.
            this(storeId,sequence,revision,phase,resume,transition,opId,digest,payload,receipts,phase==Phase.FIRST_PENDING,"NONE","NONE");
        }
        Record(String storeId,long sequence,long revision,Phase phase,Resume resume,String transition,
               String opId,String digest,Payload payload,List<Receipt> receipts, boolean seedEligible, String pendingKind, String pendingIntent) {
            this.storeId=storeId;this.sequence=sequence;this.revision=revision;this.phase=phase;
            this.resume=resume;this.transition=transition;this.opId=opId;this.digest=digest;
            this.payload=payload;this.receipts=Collections.unmodifiableList(new ArrayList<>(receipts));
            this.seedEligible=seedEligible; this.pendingKind=pendingKind; this.pendingIntent=pendingIntent;
        }
        /**
         * Keeps the operation fields and changes phase, revision, resume and payload; seedEligible
         * survives only while PENDING without payload, and pending fields reset to NONE outside
         * PENDING.
         */
        Record changed(long nextRevision, Phase phase, Resume resume, Payload payload) {return new Record(storeId,sequence,nextRevision,phase,resume,transition,opId,digest,payload,receipts,phase==Phase.PENDING&&seedEligible&&payload==null,phase==Phase.PENDING?pendingKind:"NONE",phase==Phase.PENDING?pendingIntent:"NONE");}
        /**
         * Enters PENDING, dropping any grant and recording QUERY_ONLY or USER_CHANGE with the
         * given intent.
         */
        Record pending(boolean queryOnly,String intent) {return new Record(storeId,sequence,revision,Phase.PENDING,resume,transition,opId,digest,payload==null?null:payload.withoutGrant(),receipts,seedEligible,queryOnly?"QUERY_ONLY":"USER_CHANGE",intent);}
        /**
         * JSON of the plain column values; changing any of them yields different associated data
         * for sealing and opening.
         */
        byte[] aad() throws Exception {return new JSONObject()
            .put("schema",1).put("storeId",storeId).put("sequence",sequence).put("revision",revision)
            .put("phase",phase.name()).put("resume",resume.name()).put("transition",transition)
            .put("operation",opId).put("digest",digest).toString().getBytes(StandardCharsets.UTF_8);}
        @Override public String toString() {return "RnIdentityRecord("+phase+",revision="+revision+")";}
    }
    /**
     * Rejects a store id not 1 to 64 letters, digits or hyphens, a sequence below 1, or a digest
     * not 64 lowercase hex characters; id() gives "store:sequence", the form stored as op_id.
     */
    static final class Ref {
        final String storeId,digest; final long sequence;
        Ref(String storeId,long sequence,String digest) {
            if(!storeId.matches("[A-Za-z0-9-]{1,64}")||sequence<1||!digest.matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException("RN_IDENTITY_OPERATION");
            this.storeId=storeId;this.sequence=sequence;this.digest=digest;
        }
        String id(){return storeId+":"+sequence;}
        @Override public String toString() {return "RnIdentityOperationRef(opaque)";}
    }
    /**
     * The private constructor means only issue() creates operations; issuer is compared by
     * identity.
     */
    static final class Operation {
        final Ref ref;
        private final Object issuer;
        private Operation(Ref ref,Object issuer){this.ref=ref;this.issuer=issuer;}
    }
    /**
     * Revision and sequence are -1 unless the outcome was built as ACK.
     */
    static final class Ack {
        final Outcome outcome; final long revision; final long sequence;
        Ack(Outcome outcome){this(outcome,-1,-1);}
        Ack(Outcome outcome,long revision,long sequence){this.outcome=outcome;this.revision=revision;this.sequence=sequence;}
        @Override public String toString(){return "RnIdentityAck("+outcome+")";}
    }
}
