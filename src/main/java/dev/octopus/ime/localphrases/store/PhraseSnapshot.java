/*
 * An immutable, validated list of at most 100 phrases tagged with a non-negative revision.
 * Construction copies and re-checks each item. Two snapshots are equal when the revision and the
 * ordered items match, and storage uses that to confirm a save.
 */
package dev.octopus.ime.localphrases.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class PhraseSnapshot {
    public static final int LIMIT = 100;
    public final long revision;
    public final List<Phrase> items;
    public PhraseSnapshot(long revision, List<Phrase> items) {
        if (revision < 0 || items == null || items.size() > LIMIT)
            throw new IllegalArgumentException("PHRASE_LIMIT_OR_REVISION");
        Set<String> ids = new HashSet<>();
        List<Phrase> copy = new ArrayList<>();
        for (Phrase item : items) {
            // Ids must be unique within a snapshot: a second item with the same id, even with a
            // different title or text, throws.
            if (item == null || !ids.add(item.id)) throw new IllegalArgumentException("PHRASE_DUPLICATE");
            // Each item is rebuilt through the Phrase constructor, and the copy is wrapped
            // unmodifiable so later changes to the caller's list are not seen.
            copy.add(new Phrase(item.id, item.title, item.text));
        }
        this.revision = revision;
        this.items = Collections.unmodifiableList(copy);
    }
    @Override public boolean equals(Object other) {
        return other instanceof PhraseSnapshot && revision == ((PhraseSnapshot) other).revision
                && items.equals(((PhraseSnapshot) other).items);
    }
    @Override public int hashCode() { return Objects.hash(revision, items); }
}
