/*
 * Converts phrase snapshots and authority replies to and from Bundles, using three parallel string
 * lists and a long revision. Decoding is strict: the keys must match exactly, every value must
 * have the expected type, and each item is rebuilt through Phrase and PhraseSnapshot so their
 * checks apply. A reply Bundle is a snapshot Bundle plus a "status" key, or only "status" when
 * there is no snapshot.
 */
package dev.octopus.ime.localphrases.store;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class LocalPhraseWire {
    /**
     * These are exactly the keys decode accepts: a missing key or any extra key fails the set
     * comparison.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("revision", "ids", "titles", "texts"));

    static Bundle encode(PhraseSnapshot snapshot) {
        Bundle bundle = new Bundle();
        bundle.putLong("revision", snapshot.revision);
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        for (Phrase item : snapshot.items) { ids.add(item.id); titles.add(item.title); texts.add(item.text); }
        bundle.putStringArrayList("ids", ids); bundle.putStringArrayList("titles", titles); bundle.putStringArrayList("texts", texts);
        return bundle;
    }

    static PhraseSnapshot decode(Bundle bundle) {
        // The revision must be boxed as a Long, so an Integer under "revision" is rejected rather
        // than widened.
        if (bundle == null || !bundle.keySet().equals(FIELDS) || !(bundle.get("revision") instanceof Long))
            throw new IllegalArgumentException("PHRASE_WIRE");
        ArrayList<?> ids = list(bundle, "ids");
        ArrayList<?> titles = list(bundle, "titles");
        ArrayList<?> texts = list(bundle, "texts");
        // A length check happens before any Phrase is built, so more than 100 entries, or lists of
        // unequal length, fail early; for example 3 ids with 2 titles is rejected.
        if (ids.size() > PhraseSnapshot.LIMIT || ids.size() != titles.size() || ids.size() != texts.size())
            throw new IllegalArgumentException("PHRASE_WIRE");
        List<Phrase> items = new ArrayList<>();
        // Every element must be a String; a null or other type throws, and the Phrase constructor
        // then enforces its own format rules.
        for (int i = 0; i < ids.size(); i++) items.add(new Phrase(string(ids.get(i)), string(titles.get(i)), string(texts.get(i))));
        return new PhraseSnapshot(bundle.getLong("revision"), items);
    }

    private static ArrayList<?> list(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (!(value instanceof ArrayList)) throw new IllegalArgumentException("PHRASE_WIRE");
        return (ArrayList<?>) value;
    }
    private static String string(Object value) {
        if (!(value instanceof String)) throw new IllegalArgumentException("PHRASE_WIRE");
        return (String) value;
    }

    static Bundle reply(LocalPhraseAuthority.Reply reply) {
        // The status goes into the same Bundle as the snapshot fields, which is why the reading
        // side must strip it before decode.
        Bundle bundle = reply.snapshot == null ? new Bundle() : encode(reply.snapshot);
        bundle.putString("status", reply.status.name());
        return bundle;
    }
    static LocalPhraseAuthority.Reply reply(Bundle bundle) {
        // Status.valueOf throws IllegalArgumentException for a name that is not a constant, so an
        // unknown status fails like any other malformed reply.
        if (bundle == null || !(bundle.get("status") instanceof String)) throw new IllegalArgumentException("PHRASE_WIRE");
        LocalPhraseAuthority.Status status = LocalPhraseAuthority.Status.valueOf(bundle.getString("status"));
        // The Bundle is copied so that removing "status" leaves the caller's Bundle unchanged;
        // what remains is empty for a reply with no snapshot.
        Bundle snapshotBundle = new Bundle(bundle);
        snapshotBundle.remove("status");
        PhraseSnapshot snapshot = snapshotBundle.isEmpty() ? null : decode(snapshotBundle);
        // SAVED, RELOADED, CONFLICT and FAILED must carry a snapshot, and UNKNOWN and INVALID must
        // not; a status in neither group accepts either form.
        boolean expectsSnapshot = status == LocalPhraseAuthority.Status.SAVED || status == LocalPhraseAuthority.Status.RELOADED
                || status == LocalPhraseAuthority.Status.CONFLICT || status == LocalPhraseAuthority.Status.FAILED;
        boolean forbidsSnapshot = status == LocalPhraseAuthority.Status.UNKNOWN || status == LocalPhraseAuthority.Status.INVALID;
        if (expectsSnapshot && snapshot == null || forbidsSnapshot && snapshot != null)
            throw new IllegalArgumentException("PHRASE_WIRE");
        return new LocalPhraseAuthority.Reply(status, snapshot);
    }
}
