package dev.octopus.ime.localphrases.store;

import java.util.List;

/**
 * The one writer of the phrase storage. Every reply carries the state the caller should show next:
 * RELOADED and SAVED the stored snapshot, CONFLICT and FAILED the current one read again, INVALID
 * (a list the rules refuse) and UNKNOWN (storage unreadable) none.
 */
public final class LocalPhraseAuthority {
    /** UNAVAILABLE never crosses the wire: clients report it when the provider can't be reached. */
    public enum Status { SAVED, RELOADED, CONFLICT, FAILED, UNKNOWN, INVALID, UNAVAILABLE }

    static final class Reply {
        final Status status;
        final PhraseSnapshot snapshot;
        Reply(Status status, PhraseSnapshot snapshot) { this.status = status; this.snapshot = snapshot; }
    }

    private final PhraseStorage storage;
    private final Runnable onSaved;

    LocalPhraseAuthority(PhraseStorage storage, Runnable onSaved) { this.storage = storage; this.onSaved = onSaved; }

    synchronized Reply read() { return current(Status.RELOADED); }

    synchronized Reply replace(long expected, List<Phrase> items) {
        PhraseSnapshot next;
        try { next = new PhraseSnapshot(expected + 1, items); }
        catch (IllegalArgumentException invalid) { return new Reply(Status.INVALID, null); }
        PhraseSnapshot saved;
        try { saved = storage.replace(expected, next); }
        catch (Exception failure) {
            return current("PHRASE_CONFLICT".equals(failure.getMessage()) ? Status.CONFLICT : Status.FAILED);
        }
        // Open keyboard sessions may still show the old list; the save stands even if revoking fails.
        try { onSaved.run(); } catch (RuntimeException ignored) {}
        return new Reply(Status.SAVED, saved);
    }

    private Reply current(Status status) {
        try { return new Reply(status, storage.read()); }
        catch (Exception unreadable) { return new Reply(Status.UNKNOWN, null); }
    }
}
