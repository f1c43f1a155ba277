package com.sylabex.keyboardidentity;

import android.content.Context;

import dev.octopus.ime.OctopusKeyboard;
import dev.octopus.ime.config.KeyboardExtensionInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

final class RnIdentityCoreBarrier {
    /**
     * Returns, by extension id, the settings revision that extension's revoke left. It returns null
     * when the selection turns inactive, a required extension is missing, a revoke returns a
     * negative revision, or the extension set changes. Null can follow partial revocation.
     */
    static Map<String, Long> revokeAll(Context context, BooleanSupplier selectionStillActive) {
        if (context == null || !selectionStillActive.getAsBoolean()) {
            return null;
        }
        Set<String> before = ids(context);
        if (!before.contains("commerce.product") || !before.contains("commerce.customer")) {
            return null;
        }
        Map<String, Long> revoked = new LinkedHashMap<>();
        for (String extensionId : before) {
            if (!selectionStillActive.getAsBoolean()) {
                return null;
            }
            long revision = OctopusKeyboard.revokeExtensionSessions(context, extensionId);
            if (revision < 0L || !selectionStillActive.getAsBoolean()) {
                return null;
            }
            revoked.put(extensionId, revision);
        }
        // The ids are read again, so an extension added or removed meanwhile yields null.
        return (selectionStillActive.getAsBoolean() && before.equals(ids(context)))
                ? Collections.unmodifiableMap(revoked)
                : null;
    }

    private static Set<String> ids(Context context) {
        // TreeSet deduplicates the ids and sorts them, which fixes the revocation order.
        Set<String> result = new TreeSet<>();
        for (KeyboardExtensionInfo entry : OctopusKeyboard.getExtensions(context).getEntries()) {
            result.add(entry.getId());
        }
        return result;
    }
}
