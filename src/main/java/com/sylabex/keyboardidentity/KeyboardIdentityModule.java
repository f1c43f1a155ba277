package com.sylabex.keyboardidentity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sylabex.keyboardidentity.RnIdentityAuthority.Ack;
import com.sylabex.keyboardidentity.RnIdentityAuthority.Intent;
import com.sylabex.keyboardidentity.RnIdentityAuthority.Owner;
import com.sylabex.keyboardidentity.RnIdentityAuthority.Transition;

/**
 * React Native module "KeyboardIdentity": the host app's sign-in intents on the business identity
 * the keyboard is bound to. Each intent runs the authority's steps in order on one background
 * thread; a step that is refused rejects with RN_IDENTITY_STALE, a write the store did not
 * acknowledge with RN_IDENTITY_<outcome>, a failed session validation with its code.
 */
public final class KeyboardIdentityModule extends ReactContextBaseJavaModule {
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final RnSessionValidation validation = new RnSessionValidation();

  public KeyboardIdentityModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "KeyboardIdentity";
  }

  private interface Work { Object run(RnIdentityAuthority authority, Owner owner) throws Exception; }

  private void run(Promise promise, Work work) {
    io.execute(() -> {
      try {
        RnIdentityAuthority authority = RnIdentityAuthority.forApplication(getReactApplicationContext());
        promise.resolve(work.run(authority, authority.claim(this, RnIdentityAuthority.Role.BUSINESS)));
      } catch (RnSessionValidation.Failure failure) {
        promise.reject(failure.code().name(), failure.getMessage());
      } catch (Exception error) {
        Throwable cause = error instanceof CompletionException ? error.getCause() : error;
        promise.reject(cause.getMessage(), cause.getMessage());
      }
    });
  }

  static <T> T present(T value) {
    if (value == null) throw new IllegalStateException("RN_IDENTITY_STALE");
    return value;
  }

  /** Executes one prepared write; anything but ACK ends the intent. */
  static Ack write(RnIdentityAuthority authority, CompletableFuture<RnIdentityAuthority.WriteTicket> ticket) {
    Ack ack = authority.execute(present(ticket.join())).join();
    if (ack.outcome != RnIdentityAuthority.Outcome.ACK) throw new IllegalStateException("RN_IDENTITY_" + ack.outcome);
    return ack;
  }

  /** Begins an explicit intent on the row as loaded after it. */
  static Transition explicit(RnIdentityAuthority authority, Owner owner, Intent kind) {
    RnIdentityAuthority.ExplicitIntent intent = present(authority.newExplicitIntent(owner, kind));
    return present(authority.activateExplicit(intent, authority.loadForExplicitIntent(intent).join().lease));
  }

  /** Writes the pending row, then takes the permit once the keyboard's extensions are revoked. */
  static RnIdentityAuthority.CommitPermit permit(RnIdentityAuthority authority, Transition transition) {
    write(authority, authority.preparePending(transition));
    return present(authority.requestCommitPermit(transition).join());
  }

  private static Map<String, Object> ack(Ack ack) {
    Map<String, Object> result = new HashMap<>();
    result.put("outcome", ack.outcome.name());
    result.put("revision", ack.revision);
    result.put("sequence", ack.sequence);
    return result;
  }

  /**
   * Binds the business user (userJson, serverBaseUrl, phoneSn and demo as RnBusinessIdentity.parse
   * takes them). A query-eligible user is then validated with the workphone server and its query
   * lease published. Resolves the saved row's ack, runtimeKey and whether queries were granted.
   */
  @ReactMethod
  public void login(String userJson, String serverBaseUrl, String phoneSn, boolean demo, Promise promise) {
    run(promise, (authority, owner) -> {
      RnBusinessIdentity identity = RnBusinessIdentity.parse(userJson, serverBaseUrl, phoneSn, demo);
      Transition transition = explicit(authority, owner, Intent.LOGIN);
      Ack saved = write(authority, authority.prepareUser(transition, permit(authority, transition), identity, false));
      RnIdentityAuthority.InstalledPermit installed = present(authority.confirmInstalled(owner, transition, saved.committed));
      if (identity.queryEligible()) {
        write(authority, authority.preparePublish(transition, installed, validation.validate(identity,
          transition.validationScope(), new RnSessionValidation.Cancellation(), () -> authority.isCurrent(transition))));
      }
      Map<String, Object> result = ack(saved);
      result.put("runtimeKey", installed.runtimeKey());
      result.put("queryGranted", identity.queryEligible());
      return Arguments.makeNativeMap(result);
    });
  }

  @ReactMethod
  public void logout(Promise promise) {
    run(promise, (authority, owner) -> {
      Transition transition = explicit(authority, owner, Intent.LOGOUT);
      return Arguments.makeNativeMap(ack(write(authority, authority.prepareClear(transition, permit(authority, transition)))));
    });
  }

  /** Withdraws query access and keeps the bound user. */
  @ReactMethod
  public void revokeQueries(Promise promise) {
    run(promise, (authority, owner) -> {
      Transition transition = present(authority.begin(owner, authority.loadForInstall(owner).join().lease, Intent.QUERY_REVOKE));
      return Arguments.makeNativeMap(ack(write(authority, authority.prepareRevokeQuery(transition, permit(authority, transition)))));
    });
  }

  /** Resolves the granted query lease (its context, ids, server, sessionId, phoneSn, revision) or null. */
  @ReactMethod
  public void readQueryLease(Promise promise) {
    run(promise, (authority, owner) -> {
      RnIdentityAuthority.QueryLease lease = authority.loadQuery().join();
      JSONObject projection = lease == null ? null : lease.projection();
      if (projection == null) return null;
      Map<String, Object> result = new HashMap<>();
      for (Iterator<String> keys = projection.keys(); keys.hasNext(); ) {
        String key = keys.next();
        result.put(key, projection.get(key));
      }
      result.put("server", lease.server());
      result.put("sessionId", lease.sessionId());
      result.put("phoneSn", lease.phoneSn());
      result.put("revision", lease.revision());
      return Arguments.makeNativeMap(result);
    });
  }

  @Override
  public void invalidate() {
    io.shutdown();
    super.invalidate();
  }
}
