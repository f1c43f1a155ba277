/*
 * Validates a business identity against a server with two posts in a fixed order: a session check
 * first, then a context request. The result is Evidence that later lookups can recheck. validate
 * sets one deadline for the whole call and schedules the caller's Cancellation to fire at it.
 * Between steps it calls check, which fails with STALE once the token is cancelled, the deadline
 * passes or the caller's Current predicate says no. data turns each Response's JSON envelope into
 * its data object and maps HTTP status and envelope codes to Failure codes. Cancellation hooks and
 * deadline timers run on two static daemon pools shared by every instance. Evidence keeps the same
 * token, predicate and deadline, so it goes stale on the same conditions after it is returned.
 */
package com.sylabex.keyboardidentity;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import com.sylabex.keyboardidentity.RnBusinessIdentity.QueryBinding;

public final class RnSessionValidation {
    /**
     * Budget for the whole validation, used both for the deadline (now plus 30,000,000,000 ns) and
     * for the scheduled cancel.
     */
    private static final long MAX_MS = 30_000;
    /**
     * Body limit of 2,097,152 bytes, checked in data; the HTTP transport enforces the same number
     * while it reads.
     */
    private static final long MAX_BYTES = 2L * 1024 * 1024;
    /**
     * Daemon threads keep these static pools from holding the JVM open.
     */
    private static final ThreadFactory DAEMON = runnable -> {
        Thread thread = new Thread(runnable, "rn-identity-cleanup");
        thread.setDaemon(true);
        return thread;
    };
    // Small bounded daemon pool that runs cancellation hooks off the caller's thread.
    private static final ThreadPoolExecutor CLEANUP =
        new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
                               new ArrayBlockingQueue<>(64), DAEMON,
                               new ThreadPoolExecutor.AbortPolicy());
    /**
     * One thread fires each validation's cancel at its deadline; validate cancels that task in
     * finally, so a call that finishes in time never triggers it.
     */
    private static final ScheduledExecutorService DEADLINE =
        Executors.newSingleThreadScheduledExecutor(DAEMON);

    /**
     * Hands hooks to the pool so cancel and onCancel never block on them; once both threads are
     * busy and 64 hooks are queued, further hooks are dropped.
     */
    private static void cleanup(Runnable runnable) {
        try {
            CLEANUP.execute(() -> {
                try {
                    runnable.run();
                } catch (RuntimeException ignored) {
                    // Hook failures are ignored.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Pool is saturated; the hook is dropped.
        }
    }

    public enum Code {
        NOT_ELIGIBLE,
        UNVERIFIED,
        BINDING_CHANGED,
        SESSION_INVALID,
        INVALID_RESPONSE,
        UNAVAILABLE,
        RATE_LIMITED,
        STALE
    }

    public enum Endpoint {
        VALIDATE_SESSION,
        CONTEXT
    }

    public interface Current {
        boolean get();
    }

    /**
     * A one-shot token: the first cancel sets the flag and passes each registered hook to cleanup,
     * and hooks added after that are scheduled at once instead of stored.
     */
    public static final class Cancellation {
        private final AtomicBoolean cancelled = new AtomicBoolean();
        private final List<Runnable> hooks = new ArrayList<>();

        public boolean isCancelled() {
            return cancelled.get();
        }

        public void cancel() {
            List<Runnable> run;
            synchronized (hooks) {
                // The flag is flipped under the same lock onCancel uses, so every hook is either
                // copied here or sees the flag set and runs itself; second and later calls do
                // nothing.
                if (!cancelled.compareAndSet(false, true)) return;
                run = new ArrayList<>(hooks);
                hooks.clear();
            }
            // Hooks are dispatched outside the lock so that onCancel callers are not held up while
            // they are queued.
            for (Runnable hook : run) cleanup(hook);
        }

        public void onCancel(Runnable hook) {
            synchronized (hooks) {
                if (!cancelled.get()) {
                    hooks.add(hook);
                    return;
                }
            }
            cleanup(hook);
        }

        @Override
        public String toString() {
            return "RnValidationCancellation";
        }
    }

    /**
     * Only validate builds requests (the constructor is private); the endpoint picks which server
     * call the transport makes.
     */
    public static final class Request {
        private final QueryBinding identity;
        private final Endpoint endpoint;

        private Request(QueryBinding identity, Endpoint endpoint) {
            this.identity = identity;
            this.endpoint = endpoint;
        }

        public QueryBinding binding() { return identity; }

        public Endpoint endpoint() { return endpoint; }

        @Override
        public String toString() {
            return "RnValidationRequest(" + endpoint.name() + ",redacted)";
        }
    }

    public static final class Response {
        private final int status;
        private final byte[] bytes;

        public Response(int status, byte[] bytes) {
            this.status = status;
            // The array is copied on the way in and out, so later changes by the caller cannot
            // alter what data decodes; a null array throws NullPointerException here.
            this.bytes = bytes.clone();
        }

        public int status() { return status; }

        public byte[] bytes() { return bytes.clone(); }

        @Override
        public String toString() {
            return "RnValidationResponse(redacted)";
        }
    }

    /**
     * post gets an absolute System.nanoTime deadline and the same token and predicate that
     * validate checks; validate calls it at most twice per validation.
     */
    public interface Transport {
        Response post(Request request, Cancellation cancellation,
                      Current current, long deadlineNanos) throws Failure;
    }

    public static final class Evidence {
        private final QueryBinding binding;
        private final Object scope;
        private final String context;
        private final Current current;
        private final Cancellation cancellation;
        private final long deadline;
        /**
         * Latches staleness: once set, isCurrent stays false even if Current later returns true
         * again.
         */
        private final AtomicBoolean retired = new AtomicBoolean();

        private Evidence(QueryBinding binding, Object scope, String context,
                         Current current, Cancellation cancellation,
                         long deadline) {
            this.binding = binding;
            this.scope = scope;
            this.context = context;
            this.current = current;
            this.cancellation = cancellation;
            this.deadline = deadline;
        }

        public String identityDigest() { return binding.identityDigest(); }

        public boolean matches(String digest, Object expectedScope) {
            // Scope is compared by reference, so only the very object passed to validate matches,
            // not an equal copy.
            return scope == expectedScope && identityDigest().equals(digest) &&
                isCurrent();
        }

        public boolean isCurrent() {
            if (retired.get()) return false;
            if (!live(cancellation, current, deadline)) {
                // Once stale, the evidence stays retired.
                retired.set(true);
                return false;
            }
            return true;
        }

        public String contextJson() { return context; }

        /**
         * Parses the stored four-field context again and adds the binding's server, session, phone
         * and id values before serializing.
         */
        public String queryProjection() {
            JSONObject object = RnBusinessIdentityJson.object(context);
            RnBusinessIdentity.put(object, "server", binding.server());
            RnBusinessIdentity.put(object, "sessionId", binding.sessionId());
            RnBusinessIdentity.put(object, "phoneSn", binding.phoneSn());
            RnBusinessIdentity.put(object, "identityDigest",
                                   binding.identityDigest());
            RnBusinessIdentity.put(object, "staffIdText", binding.staffIdText());
            RnBusinessIdentity.put(object, "customerIdText",
                                   binding.customerIdText());
            RnBusinessIdentity.put(object, "regIdText", binding.regIdText());
            RnBusinessIdentity.put(object, "deviceIdText", binding.deviceIdText());
            return object.toString();
        }

        @Override
        public String toString() {
            return "RnValidationEvidence(redacted)";
        }
    }

    /**
     * The message is "RN_VALIDATION_" plus the code name, for example RN_VALIDATION_STALE.
     */
    public static final class Failure extends Exception {
        private final Code code;

        public Failure(Code code) {
            super("RN_VALIDATION_" + code.name());
            this.code = code;
        }

        public Code code() { return code; }

        @Override
        public String toString() {
            return "RnSessionValidation(" + code.name() + ")";
        }
    }

    private final Transport transport;

    public RnSessionValidation() {
        this(new RnSessionValidationHttp());
    }

    /**
     * Lets a different Transport be supplied; the public constructor uses the HTTP one.
     */
    RnSessionValidation(Transport transport) {
        this.transport = transport;
    }

    /**
     * Validates the session first and requests the context only after a
     * matching validation. Any failure is terminal.
     */
    public Evidence validate(RnBusinessIdentity identity, Object scope,
                             Cancellation cancellation, Current current)
        throws Failure {
        // Eligibility is tested before scope, so a null identity reports NOT_ELIGIBLE even when
        // scope is also null.
        if (identity == null || !identity.queryEligible()) {
            throw new Failure(Code.NOT_ELIGIBLE);
        }
        if (scope == null) throw new Failure(Code.STALE);
        // The deadline and the scheduled cancel both derive from MAX_MS, so check begins failing
        // at about the moment the token is cancelled.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAX_MS);
        // Cancels the in-flight requests once the deadline passes.
        ScheduledFuture<?> expiry =
            DEADLINE.schedule(cancellation::cancel, MAX_MS,
                              TimeUnit.MILLISECONDS);
        try {
            check(cancellation, current, deadline);
            // One binding object feeds both posts and every comparison below.
            QueryBinding query = identity.queryBinding();
            JSONObject validation = data(transport.post(
                new Request(query, Endpoint.VALIDATE_SESSION), cancellation,
                current, deadline));
            // Rechecked after each post because the response may arrive after cancellation or the
            // deadline.
            check(cancellation, current, deadline);
            try {
                // Only whether v1 throws matters here; its return value is unused, and any
                // RuntimeException becomes INVALID_RESPONSE.
                RnBusinessIdentity.v1(validation);
            } catch (RuntimeException ignored) {
                throw new Failure(Code.INVALID_RESPONSE);
            }
            if (!"SLH".equals(RnBusinessIdentity.text(validation, "providerType")) ||
                !"VALID".equals(RnBusinessIdentity.text(
                                     validation, "businessSessionStatus"))) {
                throw new Failure(Code.UNVERIFIED);
            }
            // Every id the server echoes must equal the queried one; the query value is on the
            // left, so a missing echoed value simply fails equals and gives BINDING_CHANGED.
            if (!query.sessionId().equals(
                    RnBusinessIdentity.text(validation, "sessionId")) ||
                !query.staffIdText().equals(
                    RnBusinessIdentity.text(validation, "staffIdText")) ||
                !query.customerIdText().equals(
                    RnBusinessIdentity.text(validation, "customerIdText")) ||
                !query.regIdText().equals(
                    RnBusinessIdentity.text(validation, "regIdText")) ||
                !query.deviceIdText().equals(
                    RnBusinessIdentity.text(validation, "deviceIdText"))) {
                throw new Failure(Code.BINDING_CHANGED);
            }
            check(cancellation, current, deadline);
            // Context is requested only after the validation matched every bound id.
            JSONObject context = data(transport.post(
                new Request(query, Endpoint.CONTEXT), cancellation, current,
                deadline));
            check(cancellation, current, deadline);
            String subject = RnBusinessIdentity.text(context, "subject");
            String enterprise = RnBusinessIdentity.text(context, "enterpriseSn");
            String accountSet = RnBusinessIdentity.text(context, "accountSetId");
            // The subject must be "workphone:" plus the staff id; staff id "42" requires exactly
            // "workphone:42".
            if (!"SLH".equals(RnBusinessIdentity.text(context, "providerType")) ||
                !("workphone:" + query.staffIdText()).equals(subject)) {
                throw new Failure(Code.BINDING_CHANGED);
            }
            // enterpriseSn must be non-blank, at most 512 chars and free of control characters,
            // and accountSetId must pass decimal with its flag set.
            if (enterprise == null || enterprise.trim().isEmpty() ||
                enterprise.length() > 512 ||
                enterprise.chars().anyMatch(Character::isISOControl) ||
                !RnBusinessIdentity.decimal(accountSet, true)) {
                throw new Failure(Code.INVALID_RESPONSE);
            }
            // Only these four fields survive; anything else in the context is dropped from the
            // Evidence.
            JSONObject projection = new JSONObject();
            RnBusinessIdentity.put(projection, "providerType", "SLH");
            RnBusinessIdentity.put(projection, "subject", subject);
            RnBusinessIdentity.put(projection, "enterpriseSn", enterprise);
            RnBusinessIdentity.put(projection, "accountSetId", accountSet);
            // Last liveness check, so no Evidence is built for a call that went stale during
            // parsing.
            check(cancellation, current, deadline);
            return new Evidence(query, scope, projection.toString(), current,
                                cancellation, deadline);
        } catch (RuntimeException ignored) {
            throw new Failure(Code.INVALID_RESPONSE);
        } finally {
            // On success the token stays uncancelled, but the Evidence still expires at the same
            // deadline through live, at most 30 s after validate began.
            expiry.cancel(false);
        }
    }

    private static JSONObject data(Response response) throws Failure {
        // 429 is tested before the general non-200 rule, so rate limiting is reported separately
        // from UNAVAILABLE.
        if (response.status == 429) throw new Failure(Code.RATE_LIMITED);
        if (response.status != 200) throw new Failure(Code.UNAVAILABLE);
        // The size limit is checked before any decoding work.
        if (response.bytes.length > MAX_BYTES) {
            throw new Failure(Code.INVALID_RESPONSE);
        }
        JSONObject envelope;
        try {
            // A strict decoder: malformed or unmappable UTF-8 throws instead of becoming
            // replacement characters, and is reported as INVALID_RESPONSE.
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(response.bytes)).toString();
            envelope = RnBusinessIdentityJson.object(text);
        } catch (CharacterCodingException
            | RuntimeException ignored) {
            throw new Failure(Code.INVALID_RESPONSE);
        }
        // code must be a JSON number; it is compared as a double, so 0 and 0.0 both count as
        // success.
        Object code = envelope.opt("code");
        if (!(code instanceof Number)) throw new Failure(Code.INVALID_RESPONSE);
        if (((Number) code).doubleValue() != 0d) {
            String error = RnBusinessIdentity.text(envelope, "errorCode");
            // These two errorCodes mean SESSION_INVALID; any other non-zero code, or none, gives
            // UNVERIFIED.
            if ("BUSINESS_SESSION_INVALID".equals(error) ||
                "LOOKUP_SESSION_INVALID".equals(error)) {
                throw new Failure(Code.SESSION_INVALID);
            }
            throw new Failure(Code.UNVERIFIED);
        }
        Object data = envelope.opt("data");
        if (!(data instanceof JSONObject)) throw new Failure(Code.INVALID_RESPONSE);
        return (JSONObject) data;
    }

    static boolean live(Cancellation cancellation, Current current,
                        long deadline) {
        // Flag and deadline are tested before calling the predicate; a predicate that throws
        // counts as not live.
        if (cancellation.isCancelled() || System.nanoTime() >= deadline) return false;
        try {
            return current.get();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static void check(Cancellation cancellation, Current current,
                      long deadline) throws Failure {
        if (!live(cancellation, current, deadline)) throw new Failure(Code.STALE);
    }
}
