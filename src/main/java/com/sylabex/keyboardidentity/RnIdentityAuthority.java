/*
 * Coordinates one app-wide stored business identity row, so that at most one claimed owner can
 * read it, change it through staged transitions, and hand query access to other components. Shared
 * state sits behind a single lock, and freshness is tracked by swapping plain sentinel objects:
 * any token that captured an older sentinel fails its reference comparison and goes stale. A
 * change runs as begin, preparePending, execute, requestCommitPermit, then prepareUser,
 * prepareClear or prepareRevokeQuery and execute, and for a grant confirmInstalled, preparePublish
 * and execute. Database work runs as tasks on the writer executor through submit, and cancel hooks
 * run on a separate cancellation executor after the lock is released. Query leases come from
 * granted rows and are revoked whenever a transition starts, a read fails or the authority closes.
 */
package com.sylabex.keyboardidentity;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Lock order is simple: only `lock` is taken inside instances, and the static map is locked only
 * while looking up or creating an instance. Methods that return null or a NOT_OWNER or STALE
 * result are reporting that a captured token no longer matches the live sentinels.
 */
public final class RnIdentityAuthority implements AutoCloseable {
  /**
   * claim accepts only BUSINESS; a SETTINGS participant gets null and can never own the authority.
   */
  public enum Role { BUSINESS, SETTINGS }
  /**
   * Ack builds its outcome with valueOf on the database outcome's name, so every database outcome
   * name must also exist here or the conversion throws IllegalArgumentException.
   */
  public enum Outcome { ACK, STALE, REJECTED, UNKNOWN, NOT_APPLIED, SUPERSEDED }
  public enum Intent { LOGIN, SWITCH, RELAY, RESTORE, METADATA_REFRESH, LOGOUT, QUERY_REVOKE }
  /**
   * Load maps a stored phase with valueOf on the phase name, so each database phase needs a
   * constant of the same name; NOT_OWNER, INVALID and STALE are produced only by the rejection
   * paths.
   */
  public enum Provenance { FIRST_PENDING, PENDING, USER_SAVED, GRANTED, SIGNED_OUT, NO_USER, INVALID, NOT_OWNER, STALE }
  /**
   * Keyed by the canonical path of the app's no-backup directory and guarded by synchronizing on
   * the map itself.
   */
  private static final Map<String, RnIdentityAuthority> APPLICATIONS = new HashMap<>();
  /**
   * Guards every mutable field below except `closed`, which is volatile for the unlocked read in
   * forApplication, and `pending`, which is touched only inside writer tasks.
   */
  private final Object lock = new Object();
  /**
   * Private marker stored in each Owner and WriteTicket; comparing against it by reference rejects
   * tokens created by any other authority instance.
   */
  private final Object identity = new Object();
  private final Context context;
  private final RnIdentityDatabase database;
  private final Executor writer;
  private final Executor cancellation;
  /**
   * True only for the Context constructor, which creates its own executors; close shuts executors
   * down only in that case and leaves injected ones alone.
   */
  private final boolean ownsExecutors;
  private volatile boolean closed;
  private Owner owner;
  private Transition transition;
  /**
   * Replaced whenever the transition is cleared or replaced; a Transition is current only while it
   * still holds this exact object.
   */
  private Object transitionEpoch = new Object();
  /**
   * Generation marker for app leases, explicit intents and request snapshots. Replacing it
   * invalidates all of them at once, which claim, detach, explicit intents, non-query begins,
   * cancels and most commits do.
   */
  private Object control = new Object();
  /**
   * Replaced by each prepare and by every reset, so a write ticket stays current only until
   * another ticket is prepared or the transition changes.
   */
  private Object operationEpoch = new Object();
  /**
   * Replaced by revokeLocked; a QueryLease built under an older value reports not current, and a
   * failed read skips its revocation when this has already moved on.
   */
  private Object queryEpoch = new Object();
  /**
   * Starts true. revokeLocked clears it and only a committed grant sets it again, so after any
   * revocation loadQuery returns null, even for a GRANTED row, until a new grant executes.
   */
  private boolean coldAllowed = true;
  private QueryLease query;
  /**
   * Last ticket issued to the database and not yet settled; it is read and written only inside
   * writer tasks, which is why it is not guarded by the lock.
   */
  private WriteTicket pending;
  /**
   * Lease for the user row committed in the current transition; confirmInstalled and
   * preparePublish require the same object.
   */
  private AppLease saved;
  /**
   * Source for app request snapshots and the only permit preparePublish accepts.
   */
  private InstalledPermit installed;
  /**
   * Set only by requestCommitPermit after the core barrier succeeds; permitCurrent compares
   * against it by reference.
   */
  private CommitPermit permit;
  private ExplicitIntent explicitIntent;
  /**
   * Hooks registered through QueryLease.onCancel; revokeLocked drains them so each registered hook
   * is dispatched at most once.
   */
  private final List<Runnable> cancelHooks = new ArrayList<>();
  /**
   * Identity-based set, so two distinct but equal evidence objects count separately; cleared on
   * every epoch reset, which lets fresh evidence back a grant in a later transition.
   */
  private final Set<RnSessionValidation.Evidence> usedEvidence = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Uses the application context so the instance does not keep an activity alive; both executors
   * are single-threaded, so writer tasks run strictly in submission order.
   */
  private RnIdentityAuthority(Context context) {
    this.context = context.getApplicationContext();
    database = RnIdentityDatabase.create(this.context);
    writer = Executors.newSingleThreadExecutor();
    cancellation = Executors.newSingleThreadExecutor();
    ownsExecutors = true;
  }
  /**
   * Takes injected collaborators and stores the context as given; with ownsExecutors false, close
   * never shuts the executors down.
   */
  RnIdentityAuthority(RnIdentityDatabase database, Executor writer, Executor cancellation, Context context) {
    this.database = database;
    this.writer = writer;
    this.cancellation = cancellation;
    this.context = context;
    ownsExecutors = false;
  }
  /**
   * The caller must hold `lock`. An owner from another authority or one displaced by a later claim
   * or detach fails here, and once closed every owner fails.
   */
  private boolean ownerCurrent(Owner candidate) {
    return !closed && candidate != null && candidate.authority == identity && owner == candidate;
  }

  /**
   * The caller must hold `lock`; the transition must belong to the current owner, be the active
   * one and still carry the current transition epoch.
   */
  private boolean transitionCurrent(Transition candidate) {
    return candidate != null && ownerCurrent(candidate.owner) && transition == candidate
      && transitionEpoch == candidate.epoch;
  }

  /**
   * The caller must hold `lock`; a lease is current only while the control marker it captured has
   * not been replaced since it was created.
   */
  private boolean leaseCurrent(AppLease candidate) {
    return candidate != null && candidate.authority == this && ownerCurrent(candidate.owner)
      && control == candidate.control;
  }

  public boolean isCurrent(Transition candidate) {
    synchronized (lock) {
      return transitionCurrent(candidate);
    }
  }

  /**
   * Used both before a commit and as the guard the database calls during commit. A ticket without
   * evidence skips the middle check, and a ticket whose transition or operation epoch was replaced
   * fails at once.
   */
  private boolean ticketCurrent(WriteTicket candidate) {
    synchronized (lock) {
      if (candidate.authority != identity || !transitionCurrent(candidate.transition)
        || operationEpoch != candidate.operationEpoch) {
        return false;
      }
    }
    // Evidence is checked outside the lock, so the ticket is re-validated afterwards.
    if (candidate.evidence != null && !candidate.evidence.isCurrent()) return false;
    synchronized (lock) {
      return transitionCurrent(candidate.transition) && operationEpoch == candidate.operationEpoch;
    }
  }

  /**
   * The caller must hold `lock`. Invalidates every query lease through a fresh epoch, blocks cold
   * query loads, and returns a copy of the hooks so the caller can dispatch them after releasing
   * the lock.
   */
  private List<Runnable> revokeLocked() {
    queryEpoch = new Object();
    query = null;
    coldAllowed = false;
    List<Runnable> hooks = new ArrayList<>(cancelHooks);
    cancelHooks.clear();
    return hooks;
  }

  /**
   * Failures are swallowed both from the hook and from an executor that rejects the task, for
   * example after shutdown, so a failing hook never interrupts the revocation that triggered it.
   */
  private void dispatchCancel(Runnable hook) {
    try {
      cancellation.execute(() -> {
        try {
          hook.run();
        } catch (Exception ignored) {
        }
      });
    } catch (RuntimeException ignored) {
    }
  }

  private void cancel(List<Runnable> hooks) {
    for (Runnable hook : hooks) dispatchCancel(hook);
  }

  /**
   * Acts only if no revocation has happened since the read captured its epoch, since a later
   * revocation has already reset this state. It drops the transition, saved lease and permit but
   * keeps the owner, control and installed permit.
   */
  private void failedRead(Object observedEpoch) {
    List<Runnable> hooks;
    synchronized (lock) {
      if (closed || queryEpoch != observedEpoch) return;
      hooks = revokeLocked();
      transition = null;
      transitionEpoch = new Object();
      operationEpoch = new Object();
      saved = null;
      permit = null;
      usedEvidence.clear();
    }
    cancel(hooks);
  }

  /**
   * Claiming again with the same participant object returns the existing owner without any reset.
   * Any other participant displaces the previous owner, whose Owner then fails ownerCurrent, and a
   * new control marker invalidates all earlier app leases.
   */
  public Owner claim(Object participant, Role role) {
    synchronized (lock) {
      if (closed || role != Role.BUSINESS) return null;
      if (owner != null && owner.participant == participant) return owner;
      owner = new Owner(identity, participant);
      transition = null;
      transitionEpoch = new Object();
      operationEpoch = new Object();
      control = new Object();
      installed = null;
      saved = null;
      permit = null;
      usedEvidence.clear();
      return owner;
    }
  }

  /**
   * Does nothing unless the candidate is the current owner, so a displaced owner cannot detach its
   * successor.
   */
  public void detach(Owner candidate) {
    synchronized (lock) {
      if (owner != candidate) return;
      owner = null;
      transition = null;
      transitionEpoch = new Object();
      operationEpoch = new Object();
      control = new Object();
      installed = null;
      saved = null;
      permit = null;
      usedEvidence.clear();
    }
  }

  /**
   * A null payload decodes to a null identity, meaning no user. A digest mismatch or a runtime key
   * outside the 36-character lowercase hex-and-dash form of UUID.randomUUID().toString() throws,
   * and loadCaptured and loadQuery treat that throw as a failed read.
   */
  private static RnBusinessIdentity decode(RnIdentityDatabase.Record record) throws Exception {
    if (record.payload == null) return null;
    RnBusinessIdentity decoded = RnBusinessIdentity.parse(record.payload.userJson,
      record.payload.server, record.payload.phoneSn, record.payload.demo);
    if (!decoded.digest().equals(record.payload.identityDigest) || record.payload.runtimeKey == null
      || !record.payload.runtimeKey.matches("[a-f0-9-]{36}")) {
      throw new IllegalStateException("RN_IDENTITY_BINDING");
    }
    return decoded;
  }

  /**
   * Control and query epoch are captured under the lock before the read is queued, so the
   * resulting lease is tied to the generation current at call time.
   */
  public CompletableFuture<Load> loadForInstall(Owner candidate) {
    Object observedControl;
    Object observedQueryEpoch;
    synchronized (lock) {
      if (!ownerCurrent(candidate)) {
        return CompletableFuture.completedFuture(new Load(Provenance.NOT_OWNER, null, false));
      }
      observedControl = control;
      observedQueryEpoch = queryEpoch;
    }
    return loadCaptured(candidate, observedControl, null, observedQueryEpoch);
  }

  /**
   * The read runs on the writer outside the lock. Afterwards the owner, control marker and, for
   * explicit loads, the active intent are checked again, so a lease is never returned for a
   * generation replaced during the read. For example, a row in phase GRANTED yields
   * Provenance.GRANTED with a lease carrying the captured control.
   */
  private CompletableFuture<Load> loadCaptured(Owner candidate, Object observedControl,
    ExplicitIntent observedIntent, Object observedQueryEpoch) {
    return submit(() -> {
      RnIdentityDatabase.Record record;
      RnBusinessIdentity decoded;
      try {
        record = database.load();
        decoded = decode(record);
      } catch (Exception error) {
        // Load or decode failure revokes query access, but only if the query epoch is unchanged
        // since capture.
        failedRead(observedQueryEpoch);
        return new Load(Provenance.INVALID, null, false);
      }
      synchronized (lock) {
        if (!ownerCurrent(candidate)) return new Load(Provenance.NOT_OWNER, null, false);
        if (control != observedControl || observedIntent != null && explicitIntent != observedIntent) {
          return new Load(Provenance.STALE, null, false);
        }
        return new Load(Provenance.valueOf(record.phase.name()),
          new AppLease(this, candidate, observedControl, record, decoded),
          record.seedEligible);
      }
    });
  }
  /**
   * Carries the hooks out of the locked section so begin methods can dispatch them after
   * unlocking.
   */
  private static final class Begin {
    final Transition transition;
    final List<Runnable> hooks;
    Begin(Transition transition, List<Runnable> hooks) {
      this.transition = transition;
      this.hooks = hooks;
    }
  }

  /**
   * The caller must hold `lock`. QUERY_REVOKE needs a lease with an identity and keeps the control
   * marker and installed permit, so app leases stay usable; every other intent invalidates them.
   * Each successful begin revokes query leases, clears any pending explicit intent, and snapshots
   * the lease's identity, runtime key and revision into the new Transition.
   */
  private Begin beginLocked(Owner candidate, AppLease activeLease, Intent kind) {
    if (!ownerCurrent(candidate) || activeLease == null || activeLease.owner != candidate
      || !leaseCurrent(activeLease)) return null;
    if (kind == Intent.QUERY_REVOKE && activeLease.identity == null) return null;
    List<Runnable> hooks = revokeLocked();
    transitionEpoch = new Object();
    operationEpoch = new Object();
    if (kind != Intent.QUERY_REVOKE) {
      control = new Object();
      installed = null;
    }
    saved = null;
    permit = null;
    explicitIntent = null;
    usedEvidence.clear();
    Transition next = new Transition(candidate, transitionEpoch, kind, activeLease);
    transition = next;
    return new Begin(next, hooks);
  }

  /**
   * Returns null when the owner or lease is stale; hooks collected by the begin run only after the
   * lock is released.
   */
  public Transition begin(Owner candidate, AppLease activeLease, Intent kind) {
    Begin started;
    synchronized (lock) { started = beginLocked(candidate, activeLease, kind); }
    if (started == null) return null;
    cancel(started.hooks);
    return started.transition;
  }

  /**
   * Rejects a lease whose row is PENDING. The origin is a token for beginFromRelay, which fails if
   * the lease's control marker is replaced in between.
   */
  public RelayOrigin captureRelayOrigin(Owner candidate, AppLease activeLease) {
    synchronized (lock) {
      if (!ownerCurrent(candidate) || !leaseCurrent(activeLease) || activeLease.owner != candidate
        || activeLease.row.phase == RnIdentityDatabase.Phase.PENDING) return null;
      return new RelayOrigin(this, candidate, activeLease);
    }
  }
  /**
   * Takes the lease from the snapshot's installed permit, and only while the snapshot itself is
   * still current.
   */
  public RelayOrigin captureRelayOrigin(Owner candidate, AppRequestSnapshot snapshot) {
    synchronized (lock) {
      if (snapshot == null || snapshot.authority != this || !snapshot.isCurrent()
        || snapshot.installation.owner != candidate) return null;
      return new RelayOrigin(this, candidate, snapshot.installation.lease);
    }
  }
  /**
   * The intent is always RELAY; owner and lease currency are checked again here because the origin
   * may have been captured long before.
   */
  public Transition beginFromRelay(RelayOrigin origin) {
    Begin started;
    synchronized (lock) {
      if (origin == null || origin.authority != this || !ownerCurrent(origin.owner)
        || !leaseCurrent(origin.source)) return null;
      started = beginLocked(origin.owner, origin.source, Intent.RELAY);
    }
    if (started == null) return null;
    cancel(started.hooks);
    return started.transition;
  }

  /**
   * Only LOGIN, SWITCH and LOGOUT are accepted. The full reset happens before the intent is built,
   * so it captures the new control marker and the query epoch produced by the revocation.
   */
  public ExplicitIntent newExplicitIntent(Owner candidate, Intent kind) {
    if (kind != Intent.LOGIN && kind != Intent.SWITCH && kind != Intent.LOGOUT) return null;
    List<Runnable> hooks;
    ExplicitIntent next;
    synchronized (lock) {
      if (!ownerCurrent(candidate)) return null;
      hooks = revokeLocked();
      transition = null;
      transitionEpoch = new Object();
      operationEpoch = new Object();
      control = new Object();
      installed = null;
      saved = null;
      permit = null;
      usedEvidence.clear();
      next = new ExplicitIntent(candidate, control, queryEpoch, kind);
      explicitIntent = next;
    }
    cancel(hooks);
    return next;
  }

  /**
   * A stale or superseded intent yields STALE without reading; otherwise the load is bound to the
   * intent's own control marker and query epoch.
   */
  public CompletableFuture<Load> loadForExplicitIntent(ExplicitIntent intent) {
    synchronized (lock) {
      if (intent == null || explicitIntent != intent || !ownerCurrent(intent.owner)
        || control != intent.control) {
        return CompletableFuture.completedFuture(new Load(Provenance.STALE, null, false));
      }
    }
    return loadCaptured(intent.owner, intent.control, intent, intent.queryEpoch);
  }

  /**
   * The lease must carry the intent's control marker, which in practice means it came from
   * loadForExplicitIntent for this intent. The intent is cleared even when beginLocked refuses, so
   * it can pass this point once.
   */
  public Transition activateExplicit(ExplicitIntent intent, AppLease candidate) {
    Begin started;
    synchronized (lock) {
      if (intent == null || explicitIntent != intent || !ownerCurrent(intent.owner)
        || control != intent.control || candidate == null || candidate.owner != intent.owner
        || candidate.control != intent.control) return null;
      started = beginLocked(intent.owner, candidate, intent.kind);
      explicitIntent = null;
    }
    if (started == null) return null;
    cancel(started.hooks);
    return started.transition;
  }

  /**
   * The lease comes from the snapshot's installed permit, and the snapshot must still match the
   * installed permit and control marker.
   */
  public Transition beginConditionally(Owner candidate, AppRequestSnapshot snapshot, Intent kind) {
    Begin started;
    synchronized (lock) {
      if (snapshot == null || snapshot.authority != this || !snapshot.isCurrent()
        || snapshot.installation.owner != candidate) return null;
      started = beginLocked(candidate, snapshot.installation.lease, kind);
    }
    if (started == null) return null;
    cancel(started.hooks);
    return started.transition;
  }
  /**
   * The reported query lease must still be current and agree with the active lease on revision and
   * identity digest. The resulting QUERY_REVOKE begin then revokes that same query lease.
   */
  public Transition beginQueryConditionally(Owner candidate, QueryLease reported, AppLease activeLease) {
    Begin started;
    synchronized (lock) {
      if (!ownerCurrent(candidate) || reported == null || reported.authority != this
        || !reported.isCurrent() || !leaseCurrent(activeLease) || activeLease.owner != candidate
        || activeLease.identity == null || activeLease.revision() != reported.revision
        || !activeLease.identity.digest().equals(reported.binding.identityDigest())) return null;
      started = beginLocked(candidate, activeLease, Intent.QUERY_REVOKE);
    }
    if (started == null) return null;
    cancel(started.hooks);
    return started.transition;
  }

  /**
   * Stages are 0 at start, 1 after pending commits, 2 after the user row, 3 after a grant and 4
   * after clear or revoke. At stage 3 the grant's query lease and app leases survive the cancel;
   * before that, query leases are revoked and, except for QUERY_REVOKE, control and installed are
   * replaced. After stage 4 the transition is already cleared, so this returns at once.
   */
  public void cancel(Transition candidate) {
    List<Runnable> hooks;
    synchronized (lock) {
      if (!transitionCurrent(candidate)) return;
      transition = null;
      transitionEpoch = new Object();
      operationEpoch = new Object();
      saved = null;
      permit = null;
      usedEvidence.clear();
      if (candidate.stage == 3) hooks = Collections.emptyList();
      else {
        if (candidate.intent != Intent.QUERY_REVOKE) {
          control = new Object();
          installed = null;
        }
        hooks = revokeLocked();
      }
    }
    cancel(hooks);
  }

  /**
   * Only at stage 0. The update throws if the stored revision or identity digest differs from the
   * transition's source snapshot, so a row changed since the lease was loaded is never marked
   * pending. It passes whether the intent is QUERY_REVOKE and the intent's name.
   */
  public CompletableFuture<WriteTicket> preparePending(Transition candidate) {
    synchronized (lock) {
      if (!transitionCurrent(candidate) || candidate.stage != 0) {
        return CompletableFuture.completedFuture(null);
      }
    }
    return prepare(candidate, "pending", current -> {
      if (current.revision != candidate.sourceRevision || !Objects.equals(candidate.source == null
        ? null : candidate.source.digest(), current.payload != null ? current.payload.identityDigest : null)) {
        throw new IllegalStateException("RN_IDENTITY_SOURCE_CHANGED");
      }
      return current.pending(candidate.intent == Intent.QUERY_REVOKE, candidate.intent.name());
    }, null);
  }
  /**
   * Stage 1 only. The row must still be the pending row for this transition and sequence, the
   * barrier runs with a currentness check, and the row is read again so any write during the
   * barrier voids the permit. Every mismatch yields null instead of a permit.
   */
  CompletableFuture<CommitPermit> requestCommitPermit(Transition candidate) {
    return submit(() -> {
      synchronized (lock) {
        if (!transitionCurrent(candidate) || candidate.stage != 1) return null;
      }
      RnIdentityDatabase.Record current = database.load();
      if (current.phase != RnIdentityDatabase.Phase.PENDING || !current.transition.equals(candidate.id)
        || current.sequence != candidate.pendingSequence) return null;
      long sequence = current.sequence;
      Map<String, Long> epochs = RnIdentityCoreBarrier.revokeAll(context,
        () -> isCurrent(candidate));
      // A null result from the barrier means no permit is issued.
      if (epochs == null) return null;
      RnIdentityDatabase.Record after = database.load();
      synchronized (lock) {
        if (!transitionCurrent(candidate) || after.sequence != sequence
          || after.phase != RnIdentityDatabase.Phase.PENDING || !after.transition.equals(candidate.id)) {
          return null;
        }
        permit = new CommitPermit(candidate, sequence, epochs);
        return permit;
      }
    });
  }

  /**
   * Only the most recently stored permit for this transition passes, and only while the transition
   * is at stage 1.
   */
  private boolean permitCurrent(Transition candidate, CommitPermit current) {
    synchronized (lock) {
      return transitionCurrent(candidate) && candidate.stage == 1 && current != null
        && permit == current && current.transition == candidate;
    }
  }

  /**
   * Not for LOGOUT or QUERY_REVOKE. METADATA_REFRESH must match the source identity on the
   * compared tuple and keeps the source runtime key; every other intent gets a fresh random UUID
   * as runtime key.
   */
  CompletableFuture<WriteTicket> prepareUser(Transition candidate, CommitPermit currentPermit,
    RnBusinessIdentity remote, boolean seedEligible) {
    if (!permitCurrent(candidate, currentPermit)
      || candidate.intent == Intent.LOGOUT || candidate.intent == Intent.QUERY_REVOKE) {
      return CompletableFuture.completedFuture(null);
    }
    String nextRuntimeKey;
    synchronized (lock) {
      if (candidate.intent == Intent.METADATA_REFRESH) {
        if (!sameTuple(candidate.source, remote)) {
          return CompletableFuture.completedFuture(null);
        }
        nextRuntimeKey = candidate.sourceRuntimeKey;
      } else {
        nextRuntimeKey = UUID.randomUUID().toString();
      }
    }
    // The update re-checks the permit and pending sequence, raises the revision by one, for
    // example 7 to 8, and writes USER_SAVED with no grant. LOGIN, SWITCH and RELAY force AUTO
    // resume; other intents keep the stored resume policy.
    return prepare(candidate, "user:" + remote.digest(), current -> {
      if (!permitCurrent(candidate, currentPermit)
        || current.phase != RnIdentityDatabase.Phase.PENDING
        || current.sequence != currentPermit.pendingSequence
        || (seedEligible && !current.seedEligible)) {
        throw new IllegalStateException("RN_IDENTITY_COMMIT_PERMIT");
      }
      // Guards the +1 below, which would otherwise wrap Long.MAX_VALUE to a negative revision.
      if (current.revision == Long.MAX_VALUE) {
        throw new IllegalStateException("RN_IDENTITY_REVISION");
      }
      RnIdentityDatabase.Resume resume = candidate.intent == Intent.LOGIN
        || candidate.intent == Intent.SWITCH || candidate.intent == Intent.RELAY
        ? RnIdentityDatabase.Resume.AUTO : current.resume;
      return current.changed(current.revision + 1L, RnIdentityDatabase.Phase.USER_SAVED, resume,
        new RnIdentityDatabase.Payload(remote.userJson(), remote.server(), remote.phoneSn(),
          remote.demo(), remote.digest(), null, nextRuntimeKey));
    }, null);
  }
  /**
   * Same path as prepareUser with seedEligible set, so the update throws unless the stored row is
   * still marked seed-eligible.
   */
  CompletableFuture<WriteTicket> initSeedOnlyOnce(Transition candidate, CommitPermit currentPermit,
    RnBusinessIdentity identity) {
    return prepareUser(candidate, currentPermit, identity, true);
  }
  /**
   * False when either side is null. userJson is not compared, so a metadata refresh may change it
   * while every listed field stays equal.
   */
  private static boolean sameTuple(RnBusinessIdentity left, RnBusinessIdentity right) {
    return left != null && right != null && left.demo() == right.demo()
      && Objects.equals(left.server(), right.server())
      && Objects.equals(left.phoneSn(), right.phoneSn())
      && Objects.equals(left.sessionId(), right.sessionId())
      && Objects.equals(left.staffIdText(), right.staffIdText())
      && Objects.equals(left.customerIdText(), right.customerIdText())
      && Objects.equals(left.regIdText(), right.regIdText())
      && Objects.equals(left.deviceIdText(), right.deviceIdText())
      && Objects.equals(left.providerType(), right.providerType())
      && Objects.equals(left.contractMode(), right.contractMode());
  }
  /**
   * Requires the lease committed as the user row in this very transition, still in phase
   * USER_SAVED. A repeated call with the same owner, transition and lease returns the existing
   * permit, so snapshots built from it stay current.
   */
  InstalledPermit confirmInstalled(Owner candidate, Transition candidateTransition, AppLease lease) {
    synchronized (lock) {
      if (!ownerCurrent(candidate) || !transitionCurrent(candidateTransition) || saved != lease
        || !leaseCurrent(lease) || lease.row.phase != RnIdentityDatabase.Phase.USER_SAVED) {
        return null;
      }
      if (installed != null && installed.owner == candidate && installed.transition == candidateTransition
        && installed.lease == lease) return installed;
      installed = new InstalledPermit(this, candidate, candidateTransition, lease);
      return installed;
    }
  }

  /**
   * Works without a transition and accepts USER_SAVED, GRANTED, or PENDING only when the pending
   * kind is QUERY_ONLY; `&&` binds tighter than `||` there. An existing permit is kept when its
   * lease is still current with the same revision, runtime key and digest, even if it is a
   * different lease object.
   */
  InstalledPermit confirmBootstrapInstalled(Owner candidate, AppLease lease) {
    synchronized (lock) {
      if (!ownerCurrent(candidate) || !leaseCurrent(lease) || lease.identity == null
        || !(lease.row.phase == RnIdentityDatabase.Phase.USER_SAVED
          || lease.row.phase == RnIdentityDatabase.Phase.GRANTED
          || lease.row.phase == RnIdentityDatabase.Phase.PENDING
            && lease.row.pendingKind.equals("QUERY_ONLY"))) return null;
      if (installed != null && installed.owner == candidate && leaseCurrent(installed.lease)
        && installed.lease.revision() == lease.revision()
        && Objects.equals(installed.runtimeKey(), lease.runtimeKey())
        && Objects.equals(installed.lease.identityDigest(), lease.identityDigest())) {
        return installed;
      }
      installed = new InstalledPermit(this, candidate, null, lease);
      return installed;
    }
  }
  /**
   * The caller must announce the installed lease's runtime key; a mismatch or null key where one
   * is stored yields null. The snapshot captures the current control marker, so any later control
   * change makes it stale.
   */
  public AppRequestSnapshot appRequestSnapshot(Owner candidate, String announcedRuntimeKey) {
    synchronized (lock) {
      if (!ownerCurrent(candidate) || installed == null || installed.owner != candidate
        || !leaseCurrent(installed.lease)
        || !Objects.equals(announcedRuntimeKey, installed.runtimeKey())) return null;
      return new AppRequestSnapshot(this, installed, control);
    }
  }
  /**
   * Checks run in three steps: permit and lease under the lock, then evidence against the identity
   * digest and the transition's scope outside it, then under the lock again that nothing moved and
   * this evidence object is used for the first time. The context is parsed and re-serialised so
   * its hash in the kind string is computed from the re-serialised form.
   */
  CompletableFuture<WriteTicket> preparePublish(Transition candidate, InstalledPermit current,
    RnSessionValidation.Evidence evidence) {
    RnBusinessIdentity published;
    Object epoch;
    synchronized (lock) {
      if (!transitionCurrent(candidate) || current == null || current.authority != this
        || installed != current || current.transition != candidate
        || !leaseCurrent(current.lease) || saved != current.lease || evidence == null) {
        return CompletableFuture.completedFuture(null);
      }
      published = current.lease.identity;
      epoch = operationEpoch;
    }
    if (published == null || !published.queryEligible() || !evidence.matches(published.digest(), candidate.scope)
      || !evidence.isCurrent()) return CompletableFuture.completedFuture(null);
    // This local string shadows the Context field for the rest of the method, including inside the
    // update lambda.
    String context;
    try {
      context = new JSONObject(evidence.contextJson()).toString();
    } catch (Exception error) {
      return CompletableFuture.completedFuture(null);
    }
    // Each piece of evidence may back a single grant only.
    synchronized (lock) {
      if (!transitionCurrent(candidate) || operationEpoch != epoch || installed != current
        || !usedEvidence.add(evidence)) return CompletableFuture.completedFuture(null);
    }
    return prepare(candidate, "grant:" + published.digest() + ":" + RnIdentityDatabase.hash(context), record -> {
      // The update refuses unless the row is still the user row this lease saw: USER_SAVED, AUTO
      // resume, same digest and same revision.
      if (!leaseCurrentChecked(current.lease) || record.phase != RnIdentityDatabase.Phase.USER_SAVED
        || record.resume != RnIdentityDatabase.Resume.AUTO || record.payload == null
        || !record.payload.identityDigest.equals(published.digest())
        || record.revision != current.lease.revision()) {
        throw new IllegalStateException("RN_IDENTITY_GRANT");
      }
      if (!contextMatches(published, context)) {
        throw new IllegalStateException("RN_IDENTITY_GRANT");
      }
      RnIdentityDatabase.Payload payload = record.payload;
      String grant = new JSONObject().put("identityDigest", published.digest())
        .put("context", new JSONObject(context)).toString();
      // The revision and runtime key are kept, so app leases built from the saved row still agree
      // with the granted row on revision.
      return record.changed(record.revision, RnIdentityDatabase.Phase.GRANTED,
        record.resume, new RnIdentityDatabase.Payload(payload.userJson, payload.server,
          payload.phoneSn, payload.demo, payload.identityDigest, grant, payload.runtimeKey));
    }, evidence);
  }
  /**
   * Locking wrapper for the update callback, which runs outside the lock.
   */
  private boolean leaseCurrentChecked(AppLease candidate) {
    synchronized (lock) { return leaseCurrent(candidate); }
  }
  /**
   * Requires providerType equal to the literal shown, a subject of "workphone:" plus the staff id,
   * for example "workphone:42" for staff id 42, and non-blank string values for enterpriseSn and
   * accountSetId. A missing key makes get throw, which returns false.
   */
  private static boolean contextMatches(RnBusinessIdentity identity, String context) {
    try {
      JSONObject object = new JSONObject(context);
      return "SLH".equals(object.get("providerType"))
        && ("workphone:" + identity.staffIdText()).equals(object.get("subject"))
        && object.get("enterpriseSn") instanceof String
        && !object.getString("enterpriseSn").trim().isEmpty()
        && object.get("accountSetId") instanceof String
        && !object.getString("accountSetId").trim().isEmpty();
    } catch (Exception ignored) {
      return false;
    }
  }
  /**
   * LOGOUT only. The update raises the revision by one and writes SIGNED_OUT with EXPLICIT resume
   * and no payload.
   */
  CompletableFuture<WriteTicket> prepareClear(Transition candidate, CommitPermit currentPermit) {
    if (!permitCurrent(candidate, currentPermit) || candidate.intent != Intent.LOGOUT) {
      return CompletableFuture.completedFuture(null);
    }
    return prepare(candidate, "clear", current -> {
      if (!permitCurrent(candidate, currentPermit)
        || current.phase != RnIdentityDatabase.Phase.PENDING
        || current.sequence != currentPermit.pendingSequence) {
        throw new IllegalStateException("RN_IDENTITY_COMMIT_PERMIT");
      }
      if (current.revision == Long.MAX_VALUE) {
        throw new IllegalStateException("RN_IDENTITY_REVISION");
      }
      return current.changed(current.revision + 1L,
        RnIdentityDatabase.Phase.SIGNED_OUT, RnIdentityDatabase.Resume.EXPLICIT, null);
    }, null);
  }
  /**
   * QUERY_REVOKE only. The revision is kept; a row without payload becomes NO_USER and one with
   * payload returns to USER_SAVED with the grant removed, both with EXPLICIT resume.
   */
  CompletableFuture<WriteTicket> prepareRevokeQuery(Transition candidate, CommitPermit currentPermit) {
    if (!permitCurrent(candidate, currentPermit) || candidate.intent != Intent.QUERY_REVOKE) {
      return CompletableFuture.completedFuture(null);
    }
    return prepare(candidate, "revoke", current -> {
      if (!permitCurrent(candidate, currentPermit)
        || current.phase != RnIdentityDatabase.Phase.PENDING
        || current.sequence != currentPermit.pendingSequence) {
        throw new IllegalStateException("RN_IDENTITY_COMMIT_PERMIT");
      }
      return current.changed(current.revision, current.payload == null
        ? RnIdentityDatabase.Phase.NO_USER : RnIdentityDatabase.Phase.USER_SAVED,
        RnIdentityDatabase.Resume.EXPLICIT,
        current.payload == null ? null : current.payload.withoutGrant());
    }, null);
  }

  /**
   * A new operation epoch is taken up front, which makes any ticket prepared earlier stale. On the
   * writer, the previous unsettled operation is resolved, the row is read, and an operation is
   * issued under a hash binding owner, transition, intent, kind, expected revision and source
   * digest. Null means currency was lost, settling was inconclusive or issuing failed.
   */
  private CompletableFuture<WriteTicket> prepare(Transition candidate, String kind,
    RnIdentityDatabase.Update update, RnSessionValidation.Evidence evidence) {
    Object epoch;
    synchronized (lock) {
      if (!transitionCurrent(candidate)) return CompletableFuture.completedFuture(null);
      epoch = operationEpoch = new Object();
    }
    return submit(() -> {
      synchronized (lock) {
        if (!transitionCurrent(candidate) || operationEpoch != epoch) return null;
      }
      // A previously issued operation must be settled before a new one is issued.
      if (pending != null) {
        RnIdentityDatabase.Ack settled = database.confirm(pending.operation.ref);
        // An UNKNOWN outcome leaves `pending` in place, so the next prepare tries settling it
        // again.
        if (settled.outcome == RnIdentityDatabase.Outcome.UNKNOWN) return null;
        if (settled.outcome == RnIdentityDatabase.Outcome.NOT_APPLIED
          && !database.abandon(pending.operation)) return null;
        pending = null;
      }
      // The revision read here becomes the expected revision the ticket commits against.
      RnIdentityDatabase.Record current = database.load();
      synchronized (lock) {
        if (!transitionCurrent(candidate) || operationEpoch != epoch) return null;
      }
      String binding = RnIdentityDatabase.hash(new JSONObject()
        .put("owner", candidate.owner.id).put("transition", candidate.id)
        .put("intent", candidate.intent.name()).put("kind", kind)
        .put("expectedRevision", current.revision)
        .put("sourceDigest", candidate.source == null ? JSONObject.NULL : candidate.source.digest())
        .toString());
      RnIdentityDatabase.Operation issued = database.issue(binding);
      if (issued == null) return null;
      pending = new WriteTicket(identity, epoch, candidate, issued, current.revision, kind,
        update, evidence);
      return pending;
    });
  }
  /**
   * The result never throws for a stale ticket. A foreign ticket gives STALE, and a ticket that is
   * no longer current is only confirmed, with outcomes other than ACK, SUPERSEDED and REJECTED
   * reported as STALE. A current ticket is committed with ticketCurrent as the guard.
   */
  public CompletableFuture<Ack> execute(WriteTicket candidate) {
    return submit(() -> {
      OperationRef report = candidate.reference();
      if (candidate.authority != identity) {
        return new Ack(new RnIdentityDatabase.Ack(RnIdentityDatabase.Outcome.STALE), report, null);
      }
      if (!ticketCurrent(candidate)) {
        RnIdentityDatabase.Ack confirmed = database.confirm(candidate.operation.ref);
        if (confirmed.outcome != RnIdentityDatabase.Outcome.ACK
          && confirmed.outcome != RnIdentityDatabase.Outcome.SUPERSEDED
          && confirmed.outcome != RnIdentityDatabase.Outcome.REJECTED) {
          confirmed = new RnIdentityDatabase.Ack(RnIdentityDatabase.Outcome.STALE);
        }
        return new Ack(confirmed, report, null);
      }
      // Set before the commit call, so it stays true even if the commit throws.
      candidate.attempted = true;
      RnIdentityDatabase.Ack ack = database.commit(candidate.operation, candidate.revision,
        candidate.transition.id, () -> ticketCurrent(candidate), candidate.update);
      AppLease committed = null;
      List<Runnable> hooks = Collections.emptyList();
      if (ack.outcome == RnIdentityDatabase.Outcome.ACK) {
        RnIdentityDatabase.Record current = database.load();
        // If decoding throws, the task fails and the future completes with
        // RN_IDENTITY_OPERATION_FAILED although the commit was acknowledged, and no effects are
        // applied.
        RnBusinessIdentity decoded = decode(current);
        // Computed outside the lock because ticketCurrent takes the lock itself and checks
        // evidence between its locked sections; the check without evidence then repeats it under
        // the lock.
        boolean currentTicket = ticketCurrent(candidate);
        synchronized (lock) {
          // Effects apply only if the stored row's sequence and operation id are this ticket's
          // operation, so a row overwritten since the commit gives no effects.
          if (currentTicket && ticketCurrentWithoutEvidence(candidate)
            && current.sequence == candidate.operation.ref.sequence
            && current.opId.equals(candidate.operation.ref.id())) {
          // A repeated execute of the same ticket returns the remembered lease while it is current
          // and applies nothing again.
          if (candidate.effectsApplied) {
            committed = candidate.effectsLease != null && leaseCurrent(candidate.effectsLease)
              ? candidate.effectsLease : null;
          } else if (candidate.kind.startsWith("grant:")) {
            if (decoded != null && decoded.queryEligible()
              && current.phase == RnIdentityDatabase.Phase.GRANTED) {
              query = new QueryLease(this, queryEpoch, decoded.queryBinding(),
                new JSONObject(current.payload.grantJson).getJSONObject("context").toString(),
                current.revision);
              coldAllowed = true;
              candidate.transition.stage = 3;
              candidate.effectsApplied = true;
            }
          } else {
            // Pending, user, clear and revoke commits all revoke query leases. Every
            // non-QUERY_REVOKE commit also replaces control, so the returned lease is the only
            // current app lease.
            hooks = revokeLocked();
            if (candidate.transition.intent != Intent.QUERY_REVOKE) {
              control = new Object();
              installed = null;
            }
            saved = null;
            committed = new AppLease(this, candidate.transition.owner, control, current, decoded);
            if (candidate.kind.startsWith("user:")) {
              saved = committed;
              candidate.transition.stage = 2;
            } else if (candidate.kind.equals("pending")) {
              candidate.transition.stage = 1;
              candidate.transition.pendingSequence = current.sequence;
            } else {
              // Clear and revoke end the transition, so later cancels and tickets for it fail
              // transitionCurrent.
              candidate.transition.stage = 4;
              transition = null;
            }
            candidate.effectsApplied = true;
            candidate.effectsLease = committed;
          }
          }
        }
      }
      // Releases the settled slot only once effects were applied; otherwise the next prepare
      // confirms this operation before issuing another.
      if (ack.outcome == RnIdentityDatabase.Outcome.ACK && candidate.effectsApplied) {
        if (pending == candidate) pending = null;
      }
      cancel(hooks);
      return new Ack(ack, report, committed);
    });
  }
  /**
   * The caller must hold `lock`.
   */
  private boolean ticketCurrentWithoutEvidence(WriteTicket candidate) {
    return candidate.authority == identity && transitionCurrent(candidate.transition)
      && operationEpoch == candidate.operationEpoch;
  }
  /**
   * Runs on the writer, so the answer reflects all writes queued before this call.
   */
  public CompletableFuture<Ack> confirm(OperationRef report) {
    return submit(() -> new Ack(database.confirm(report.value), report, null));
  }

  /**
   * A row not in GRANTED simply returns null; a GRANTED row that fails decoding, lacks AUTO resume
   * or a grant, or whose grant does not match the identity and context rules triggers failedRead.
   * An existing query lease is returned as is, so repeated calls give the same object.
   */
  public CompletableFuture<QueryLease> loadQuery() {
    Object observedEpoch;
    synchronized (lock) { observedEpoch = queryEpoch; }
    return submit(() -> {
      RnIdentityDatabase.Record current;
      RnBusinessIdentity identity;
      String context;
      try {
        current = database.load();
        identity = decode(current);
        if (current.phase != RnIdentityDatabase.Phase.GRANTED) return null;
        if (current.resume != RnIdentityDatabase.Resume.AUTO || identity == null
          || !identity.queryEligible() || current.payload.grantJson == null) {
          throw new IllegalStateException("RN_IDENTITY_GRANT");
        }
        JSONObject grant = new JSONObject(current.payload.grantJson);
        context = grant.getJSONObject("context").toString();
        if (!identity.digest().equals(grant.getString("identityDigest"))
          || !contextMatches(identity, context)) {
          throw new IllegalStateException("RN_IDENTITY_GRANT");
        }
      } catch (Exception error) {
        failedRead(observedEpoch);
        return null;
      }
      synchronized (lock) {
        // Leases are handed out only while cold loads are allowed and no revocation happened
        // during the read.
        if (closed || !coldAllowed || queryEpoch != observedEpoch) return null;
        if (query == null) {
          query = new QueryLease(this, observedEpoch, identity.queryBinding(), context,
            current.revision);
        }
        return query;
      }
    });
  }
  /**
   * Every action runs on the writer executor. Any thrown exception is replaced by a generic
   * IllegalStateException without a cause, and an executor that refuses the task gives
   * RN_IDENTITY_WRITER_UNAVAILABLE.
   */
  private <T> CompletableFuture<T> submit(Action<T> action) {
    CompletableFuture<T> result = new CompletableFuture<>();
    try {
      writer.execute(() -> {
        try {
          result.complete(action.run());
        } catch (Exception error) {
          result.completeExceptionally(new IllegalStateException("RN_IDENTITY_OPERATION_FAILED"));
        }
      });
    } catch (RuntimeException error) {
      result.completeExceptionally(new IllegalStateException("RN_IDENTITY_WRITER_UNAVAILABLE"));
    }
    return result;
  }
  /**
   * Idempotent. State is cleared and query leases revoked under the lock; the database close is
   * queued on the writer, so with the owned single-thread executor all tasks submitted earlier run
   * first. shutdown lets already queued cancel hooks finish.
   */
  @Override public void close() {
    List<Runnable> hooks;
    synchronized (lock) {
      if (closed) return;
      closed = true;
      owner = null;
      transition = null;
      explicitIntent = null;
      installed = null;
      saved = null;
      permit = null;
      usedEvidence.clear();
      operationEpoch = new Object();
      control = new Object();
      hooks = revokeLocked();
    }
    cancel(hooks);
    try {
      writer.execute(() -> {
        try {
          pending = null;
          database.close();
        } finally {
          if (ownsExecutors) {
            ((ExecutorService) writer).shutdown();
            ((ExecutorService) cancellation).shutdown();
          }
        }
      });
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Returns one authority per no-backup directory path and replaces a closed one with a fresh
   * instance. Any failure, including from canonical path resolution or database creation, becomes
   * RN_IDENTITY_STORAGE_UNAVAILABLE.
   */
  public static RnIdentityAuthority forApplication(Context context) {
    try {
      Context application = context.getApplicationContext();
      String key = application.getNoBackupFilesDir().getCanonicalPath();
      synchronized (APPLICATIONS) {
        RnIdentityAuthority current = APPLICATIONS.get(key);
        if (current == null || current.closed) {
          current = new RnIdentityAuthority(application);
          APPLICATIONS.put(key, current);
        }
        return current;
      }
    } catch (Exception error) {
      throw new IllegalStateException("RN_IDENTITY_STORAGE_UNAVAILABLE");
    }
  }

  /**
   * Only the authority can construct owners. The id goes into each operation binding, and the
   * participant is compared by reference when a participant claims again.
   */
  public static final class Owner {
    private final String id = UUID.randomUUID().toString(); private final Object authority; private final Object participant;
    private Owner(Object authority, Object participant) { this.authority = authority; this.participant = participant; }
    @Override public String toString() { return "RnIdentityOwner(opaque)"; }
  }

  /**
   * scope is a unique object evidence must match in preparePublish. The constructor dereferences
   * the lease, so callers must pass a non-null one, which beginLocked guarantees.
   */
  public static final class Transition {
    private final Owner owner; private final Object epoch; private final Object scope = new Object();
    private final Intent intent; private final RnBusinessIdentity source; private final String sourceRuntimeKey; private final long sourceRevision;
    /**
     * pendingSequence stays -1 until the pending write's effects apply; stage is advanced by
     * execute and read by cancel, permitCurrent and the prepare methods.
     */
    private final String id = UUID.randomUUID().toString(); private int stage; private long pendingSequence = -1L;
    private Transition(Owner owner, Object epoch, Intent intent, AppLease sourceLease) {
      this.owner = owner; this.epoch = epoch; this.intent = intent; source = sourceLease.identity;
      sourceRuntimeKey = sourceLease.runtimeKey(); sourceRevision = sourceLease.revision();
    }
    Object validationScope() { return scope; }
    @Override public String toString() { return "RnIdentityTransition(opaque)"; }
  }
  /**
   * Lets a relay begin later from a lease captured now, provided the lease's control marker is
   * unchanged by then.
   */
  public static final class RelayOrigin {
    private final RnIdentityAuthority authority; private final Owner owner; private final AppLease source;
    private RelayOrigin(RnIdentityAuthority authority, Owner owner, AppLease source) {
      this.authority = authority; this.owner = owner; this.source = source;
    }
    @Override public String toString() { return "RnRelayOrigin(opaque)"; }
  }

  /**
   * effectsApplied and effectsLease let a repeated execute of this ticket return its lease without
   * applying effects twice.
   */
  public static final class WriteTicket {
    private final Object authority; private final Object operationEpoch; private final Transition transition;
    private final RnIdentityDatabase.Operation operation; private final long revision; private final String kind;
    private final RnIdentityDatabase.Update update; private final RnSessionValidation.Evidence evidence;
    private boolean attempted; private boolean effectsApplied; private AppLease effectsLease;
    private WriteTicket(Object authority, Object operationEpoch, Transition transition,
      RnIdentityDatabase.Operation operation, long revision, String kind,
      RnIdentityDatabase.Update update, RnSessionValidation.Evidence evidence) {
      this.authority = authority; this.operationEpoch = operationEpoch;
      this.transition = transition; this.operation = operation; this.revision = revision;
      this.kind = kind; this.update = update; this.evidence = evidence;
    }

    public OperationRef reference() { return new OperationRef(operation.ref); }
    @Override public String toString() { return "RnIdentityWriteTicket(opaque)"; }
  }

  /**
   * The public constructor rebuilds a reference from stored parts so confirm can be called on an
   * operation from an earlier run.
   */
  public static final class OperationRef {
    private final RnIdentityDatabase.Ref value;
    public OperationRef(String storeId, long sequence, String digest) {
      value = new RnIdentityDatabase.Ref(storeId, sequence, digest);
    }
    private OperationRef(RnIdentityDatabase.Ref value) { this.value = value; }
    public String storeId() { return value.storeId; }
    public long sequence() { return value.sequence; }
    public String digest() { return value.digest; }
    @Override public String toString() { return "RnIdentityOperationRef(opaque)"; }
  }

  /**
   * Converts by name, so the database outcome set must be a subset of Outcome.
   */
  public static final class Ack {
    public final Outcome outcome; public final long revision; public final long sequence;
    public final OperationRef operation; public final AppLease committed;
    private Ack(RnIdentityDatabase.Ack ack, OperationRef operation, AppLease committed) {
      outcome = Outcome.valueOf(ack.outcome.name()); revision = ack.revision;
      sequence = ack.sequence; this.operation = operation; this.committed = committed;
    }
    @Override public String toString() { return "RnIdentityAck(" + outcome + ")"; }
  }

  /**
   * Revision, sequence, runtime key, digest and demo stay readable after the lease goes stale;
   * userJson, server and phoneSn return null once it is no longer current.
   */
  public static final class AppLease {
    private final RnIdentityAuthority authority; private final Owner owner; private final Object control;
    private final RnIdentityDatabase.Record row; private final RnBusinessIdentity identity;
    private AppLease(RnIdentityAuthority authority, Owner owner, Object control,
      RnIdentityDatabase.Record row, RnBusinessIdentity identity) {
      this.authority = authority; this.owner = owner; this.control = control;
      this.row = row; this.identity = identity;
    }
    public boolean isCurrent() {
      synchronized (authority.lock) { return authority.leaseCurrent(this); }
    }
    public long revision() { return row.revision; }
    public long sequence() { return row.sequence; }
    public String runtimeKey() { return row.payload == null ? null : row.payload.runtimeKey; }
    public String identityDigest() { return identity == null ? null : identity.digest(); }
    public String userJson() { return isCurrent() && identity != null ? identity.userJson() : null; }
    public String server() { return isCurrent() && identity != null ? identity.server() : null; }
    public String phoneSn() { return isCurrent() && identity != null ? identity.phoneSn() : null; }
    public boolean demo() { return identity != null && identity.demo(); }
    @Override public String toString() { return "RnAppLease(opaque)"; }
  }

  /**
   * Current only while the same permit is installed, the control marker is unchanged and its owner
   * is still current. server, sessionId and phoneSn are gated on that; the id texts, revision,
   * sequence and runtime key are returned regardless.
   */
  public static final class AppRequestSnapshot {
    private final RnIdentityAuthority authority; private final InstalledPermit installation; private final Object control;
    private final RnBusinessIdentity identity; private final long revision; private final long sequence;
    private AppRequestSnapshot(RnIdentityAuthority authority, InstalledPermit installation, Object control) {
      this.authority = authority; this.installation = installation; this.control = control;
      identity = installation.lease.identity; revision = installation.lease.row.revision;
      sequence = installation.lease.row.sequence;
    }
    public boolean isCurrent() {
      synchronized (authority.lock) {
        return !authority.closed && authority.installed == installation
          && authority.control == control && authority.ownerCurrent(installation.owner);
      }
    }
    public String server() { return isCurrent() ? identity.server() : null; }
    public String sessionId() { return isCurrent() ? identity.sessionId() : null; }
    public String phoneSn() { return isCurrent() ? identity.phoneSn() : null; }
    public String staffIdText() { return identity.staffIdText(); }
    public String customerIdText() { return identity.customerIdText(); }
    public String deviceIdText() { return identity.deviceIdText(); }
    public String regIdText() { return identity.regIdText(); }
    public long revision() { return revision; }
    public long sequence() { return sequence; }
    public String runtimeKey() { return installation.runtimeKey(); }
    @Override public String toString() { return "RnAppRequestSnapshot(redacted)"; }
  }

  /**
   * transition is null for permits created by confirmBootstrapInstalled.
   */
  public static final class InstalledPermit {
    private final RnIdentityAuthority authority; private final Owner owner; private final Transition transition;
    private final AppLease lease; private final Object token = new Object();
    private InstalledPermit(RnIdentityAuthority authority, Owner owner, Transition transition, AppLease lease) {
      this.authority = authority; this.owner = owner; this.transition = transition; this.lease = lease;
    }
    public String runtimeKey() { return lease.runtimeKey(); }
    @Override public String toString() { return "RnInstalledPermit(opaque)"; }
  }

  /**
   * Records the pending sequence checked at issue; the prepare updates require the stored row to
   * still carry it.
   */
  public static final class CommitPermit {
    private final Transition transition; private final long pendingSequence; private final Map<String, Long> epochs;
    private CommitPermit(Transition transition, long pendingSequence, Map<String, Long> epochs) {
      this.transition = transition; this.pendingSequence = pendingSequence; this.epochs = epochs;
    }
    @Override public String toString() { return "RnCoreCommitPermit(opaque)"; }
  }

  /**
   * Carries the control marker and query epoch created by its own reset, which
   * loadForExplicitIntent and activateExplicit compare against.
   */
  public static final class ExplicitIntent {
    private final Owner owner; private final Object control;
    private final Object queryEpoch; private final Intent kind;
    private ExplicitIntent(Owner owner, Object control, Object queryEpoch, Intent kind) {
      this.owner = owner; this.control = control; this.queryEpoch = queryEpoch; this.kind = kind;
    }
    @Override public String toString() { return "RnExplicitIntent(opaque)"; }
  }

  /**
   * Current only while it is the authority's published lease under the same query epoch, so any
   * revokeLocked or close ends it.
   */
  public static final class QueryLease {
    private final RnIdentityAuthority authority; private final Object epoch;
    private final RnBusinessIdentity.QueryBinding binding; private final String context; private final long revision;
    private QueryLease(RnIdentityAuthority authority, Object epoch, RnBusinessIdentity.QueryBinding binding,
      String context, long revision) {
      this.authority = authority; this.epoch = epoch; this.binding = binding;
      this.context = context; this.revision = revision;
    }
    public boolean isCurrent() {
      synchronized (authority.lock) {
        return !authority.closed && authority.queryEpoch == epoch && authority.query == this;
      }
    }
    public long revision() { return revision; }
    // Values are re-checked after reading so a lease revoked meanwhile yields nothing.
    public String sessionId() {
      if (!isCurrent()) return null;
      String value = binding.sessionId();
      return isCurrent() ? value : null;
    }
    public String server() {
      if (!isCurrent()) return null;
      String value = binding.server();
      return isCurrent() ? value : null;
    }
    public String phoneSn() {
      if (!isCurrent()) return null;
      String value = binding.phoneSn();
      return isCurrent() ? value : null;
    }
    /**
     * Adds the binding's id texts to the stored context; a parse failure or a revocation during
     * building yields null.
     */
    public JSONObject projection() {
      try {
        if (!isCurrent()) return null;
        JSONObject projected = new JSONObject(context).put("staffIdText", binding.staffIdText())
          .put("customerIdText", binding.customerIdText()).put("regIdText", binding.regIdText())
          .put("deviceIdText", binding.deviceIdText());
        return isCurrent() ? projected : null;
      } catch (Exception ignored) {
        return null;
      }
    }
    /**
     * A hook on a live lease is queued for the next revocation; on a revoked one it is dispatched
     * at once, so the hook runs in both cases. isCurrent re-enters the lock, which Java allows.
     */
    public void onCancel(Runnable hook) {
      boolean invalid;
      synchronized (authority.lock) {
        invalid = !isCurrent();
        if (!invalid) authority.cancelHooks.add(hook);
      }
      if (invalid) authority.dispatchCancel(hook);
    }
    @Override public String toString() { return "RnQueryLease(redacted)"; }
  }

  /**
   * The derived fields come from the lease row and are null without a lease. persistedOperation is
   * also null when the row's sequence is 0.
   */
  public static final class Load {
    public final Provenance provenance; public final AppLease lease; public final boolean seedEligible;
    public final String pendingIntent; public final String pendingKind; public final String resumePolicy;
    public final OperationRef persistedOperation;
    private Load(Provenance provenance, AppLease lease, boolean seedEligible) {
      this.provenance = provenance; this.lease = lease; this.seedEligible = seedEligible;
      pendingIntent = lease == null ? null : lease.row.pendingIntent;
      pendingKind = lease == null ? null : lease.row.pendingKind;
      resumePolicy = lease == null ? null : lease.row.resume.name();
      persistedOperation = lease == null || lease.row.sequence == 0 ? null
        : new OperationRef(new RnIdentityDatabase.Ref(lease.row.storeId,
          lease.row.sequence, lease.row.digest));
    }
    @Override public String toString() { return "RnIdentityLoad(" + provenance + ")"; }
  }

  /**
   * Like Callable, so submit can turn both checked and runtime exceptions into a failed future.
   */
  private interface Action<T> { T run() throws Exception; }
}
