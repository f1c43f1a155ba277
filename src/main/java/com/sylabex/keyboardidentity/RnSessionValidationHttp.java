/*
 * Carries out the two posts validate makes, with OkHttp. The default client sends no cookies, uses
 * no cache or authenticator, and does not follow redirects or retry. post builds the URL from the
 * binding's realm server, ties the call to the caller's deadline and token, then streams the body
 * in 8 KiB chunks. It rechecks liveness throughout and stops at 2 MiB. Non-200 replies come back
 * with an empty body for data to classify. I/O errors become UNAVAILABLE unless liveness was lost
 * first, in which case they become STALE.
 */
package com.sylabex.keyboardidentity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class RnSessionValidationHttp
    implements RnSessionValidation.Transport {
    private final Call.Factory calls;

    public RnSessionValidationHttp() {
        // These client timeouts cap each call on their own; the caller's shorter or longer
        // deadline is applied per call in post.
        this(new OkHttpClient.Builder()
                 .cookieJar(CookieJar.NO_COOKIES)
                 .cache(null)
                 .authenticator(Authenticator.NONE)
                 .proxyAuthenticator(Authenticator.NONE)
                 .followRedirects(false)
                 .followSslRedirects(false)
                 .retryOnConnectionFailure(false)
                 .connectTimeout(15, TimeUnit.SECONDS)
                 .readTimeout(30, TimeUnit.SECONDS)
                 .callTimeout(30, TimeUnit.SECONDS)
                 .build());
    }

    RnSessionValidationHttp(Call.Factory calls) {
        this.calls = calls;
    }

    @Override
    public RnSessionValidation.Response post(
        RnSessionValidation.Request request,
        RnSessionValidation.Cancellation cancellation,
        RnSessionValidation.Current current,
        long deadline)
        throws RnSessionValidation.Failure {
        RnSessionValidation.check(cancellation, current, deadline);
        RnBusinessIdentity.QueryBinding identity = request.binding();
        // VALIDATE_SESSION posts an empty form body with phoneSn in the query; CONTEXT posts "{}"
        // as JSON with sessionId in the query and the phone serial in a header.
        boolean validate =
            request.endpoint() == RnSessionValidation.Endpoint.VALIDATE_SESSION;
        // A malformed server string makes HttpUrl.get throw IllegalArgumentException, which
        // validate reports as INVALID_RESPONSE.
        HttpUrl url = HttpUrl.get(identity.realm().server()).newBuilder()
            .addPathSegments(validate
                                 ? "api/workphone/validateSession"
                                 : "api/workphone/keyboard/workphone/context")
            .addQueryParameter(validate ? "phoneSn" : "sessionId",
                               validate ? identity.phoneSn()
                                         : identity.sessionId())
            .build();
        Request.Builder builder = new Request.Builder()
            .url(url)
            .post(RequestBody.create(
                validate ? new byte[0] : new byte[] { '{', '}' },
                MediaType.get(validate
                                  ? "application/x-www-form-urlencoded"
                                  : "application/json; charset=utf-8")));
        if (!validate) builder.header("X-Phone-Sn", identity.phoneSn());
        RnSessionValidation.check(cancellation, current, deadline);
        Call call = calls.newCall(builder.build());
        // The call's own timeout is set to the same absolute deadline, so it aborts at that
        // instant even if the cancel hook is dropped.
        call.timeout().deadlineNanoTime(deadline);
        // If the token is already cancelled, the hook is scheduled at once and cancels this call.
        cancellation.onCancel(call::cancel);
        try {
            // Avoids starting the network call when the token, deadline or predicate has already
            // failed.
            RnSessionValidation.check(cancellation, current, deadline);
            try (Response response = call.execute()) {
                RnSessionValidation.check(cancellation, current, deadline);
                if (response.body() == null) {
                    throw new RnSessionValidation.Failure(
                        RnSessionValidation.Code.INVALID_RESPONSE);
                }
                // The body is not read for non-200 replies; data maps 429 to RATE_LIMITED and the
                // rest to UNAVAILABLE.
                if (response.code() != 200) {
                    return new RnSessionValidation.Response(
                        response.code(), new byte[0]);
                }
                ByteArrayOutputStream output =
                    new ByteArrayOutputStream();
                try (InputStream input = response.body().byteStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        RnSessionValidation.check(cancellation, current,
                                                  deadline);
                        // The cap is tested before writing: 2,095,000 bytes buffered plus an
                        // 8,192-byte read exceeds 2,097,152 and fails.
                        if (output.size() + read > 2 * 1024 * 1024) {
                            throw new RnSessionValidation.Failure(
                                RnSessionValidation.Code.INVALID_RESPONSE);
                        }
                        output.write(chunk, 0, read);
                    }
                }
                RnSessionValidation.check(cancellation, current, deadline);
                return new RnSessionValidation.Response(
                    response.code(), output.toByteArray());
            }
        } catch (IOException ignored) {
            // Checked first so an IOException caused by cancellation or the deadline reports STALE
            // rather than UNAVAILABLE.
            RnSessionValidation.check(cancellation, current, deadline);
            throw new RnSessionValidation.Failure(
                RnSessionValidation.Code.UNAVAILABLE);
        }
    }

    @Override
    public String toString() {
        return "RnSessionValidationHttp(redacted)";
    }
}
