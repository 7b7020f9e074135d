/*
 * Runs the sharing protocol over HTTP: SharingProtocol builds each request and parses each
 * response, and this class sends requests and turns failures into IOException. Most operations
 * follow one path: a protocol builder makes an HttpRequest, send opens a connection that does not
 * follow redirects and returns status and body even for error statuses, and a SharingProtocol
 * parser reads that status and body. Parser failures go through failure, which maps two kinds to
 * the subclasses ChecklistUnavailable and SignInRequired so callers can catch them apart. signIn
 * and redeem wrap every SharingException as a plain IOException. No state is kept between calls.
 */
package edu.nornedor.cs.multilist.sharing;

import edu.nornedor.cs.multilist.model.Id;
import edu.nornedor.cs.multilist.model.Sharing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends sharing requests built by SharingProtocol over HTTP and parses the responses.
 */
public final class SharingClient {

    /**
     * Holds only static methods and cannot be instantiated.
     */
    private SharingClient() {}

    /** Returns the origin of the given server URL. */
    public static String origin(final String serverUrl) throws IOException {
        try {
            return SharingProtocol.origin(serverUrl);
        } catch (SharingException e) {
            // The same mapping as the network operations, so a bad server URL surfaces as an
            // IOException.
            throw failure(e);
        }
    }

    /** Returns the origin of the given shared link. */
    public static String originOfLink(final String link) throws IOException {
        try {
            return SharingProtocol.originOfLink(link);
        } catch (SharingException e) {
            throw failure(e);
        }
    }

    /** Returns the link for the given collaboration on the given server. */
    public static String link(String serverUrl, Id collaborationId) {
        // Builds the link only; no request is sent and no exception is wrapped.
        return SharingProtocol.link(serverUrl, collaborationId);
    }

    /** Publishes the given snapshot and returns the server's snapshot. */
    public static Sharing.Snapshot publish(
            final String serverUrl,
            final String authToken,
            final Sharing.Snapshot snapshot
    ) throws IOException {
        // The snapshot helper sends the request and parses the reply with
        // SharingProtocol.snapshot.
        return snapshot(SharingProtocol.publish(serverUrl, authToken, snapshot));
    }

    /** Publishes an existing checklist and returns the server's snapshot. */
    public static Sharing.Snapshot publishExisting(
            final String serverUrl,
            final String authToken
    ) throws IOException {
        return snapshot(SharingProtocol.publishExisting(serverUrl, authToken));
    }

    /** Signs in with a name and a code. */
    public static Session signIn(
            final String serverUrl,
            final String name,
            final String code
    ) throws IOException {
        // The name is trimmed before it goes into the request, but the code is passed as given.
        Response response = send(SharingProtocol.signIn(serverUrl, name.trim(), code));
        try {
            return SharingProtocol.session(response.status, response.body);
        } catch (final SharingException error) {
            // Sign-in errors skip failure, so even a not-signed-in error arrives as a plain
            // IOException and never as SignInRequired.
            throw new IOException(error.getMessage(), error);
        }
    }

    /** Redeems a code for a session. */
    public static Session redeem(final String serverUrl, final String code) throws IOException {
        // Unlike signIn, redeem trims the code.
        Response response = send(SharingProtocol.redeem(serverUrl, code.trim()));
        try {
            return SharingProtocol.session(response.status, response.body);
        } catch (final SharingException error) {
            throw new IOException(error.getMessage(), error);
        }
    }

    /** Pairs this device using a code. */
    public static Pairing pair(final String serverUrl, final String code) throws IOException {
        Response response = send(SharingProtocol.pair(serverUrl, code));
        try {
            return SharingProtocol.pairing(response.status, response.body);
        } catch (final SharingException error) {
            throw failure(error);
        }
    }

    /** Loads the account for the given token. */
    public static Account account(final String serverUrl, final String authToken)
            throws IOException {
        Response response = send(SharingProtocol.account(serverUrl, authToken));
        try {
            return SharingProtocol.account(response.status, response.body);
        } catch (final SharingException error) {
            throw failure(error);
        }
    }

    /** Signs out; the response is not checked. */
    public static void signOut(final String serverUrl, final String authToken) throws IOException {
        // Status and body are dropped, so only transport failures such as timeouts or refused
        // connections throw.
        send(SharingProtocol.signOut(serverUrl, authToken));
    }

    /** Fetches the snapshot of a shared checklist. */
    public static Sharing.Snapshot fetch(String collaborationUrl) throws IOException {
        return snapshot(SharingProtocol.fetch(collaborationUrl));
    }

    /** Uploads actions and returns the server's response. */
    public static JSONObject sync(
            String collaborationUrl,
            List<? extends Sharing.Action> actions,
            String authToken
    ) throws IOException, JSONException {
        // A null cursor asks SharingProtocol.sync to build the request with no cursor.
        return sync(collaborationUrl, actions, authToken, null);
    }

    /** Uploads actions, optionally after the given cursor, and returns the server's response. */
    public static JSONObject sync(
            String collaborationUrl,
            List<? extends Sharing.Action> actions,
            String authToken,
            String afterCursor
    ) throws IOException, JSONException {
        Response response = send(
                SharingProtocol.sync(collaborationUrl, actions, authToken, afterCursor)
        );
        try {
            // The parsed response is printed to text and parsed again, so the caller gets a new
            // JSONObject; text that is not a JSON object throws JSONException.
            return new JSONObject(SharingProtocol.response(response.status, response.body).toString());
        } catch (final SharingException error) {
            throw failure(error);
        }
    }

    /** Sends a protocol request without following redirects. */
    public static Response send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url)
                .openConnection();
        connection.setRequestMethod(request.method);
        // A 3xx reply is not followed; it comes back as a non-2xx Response for the protocol parser
        // to reject.
        connection.setInstanceFollowRedirects(false);
        // Waits at most 4 seconds to connect and 5 seconds for each read; a timeout throws
        // SocketTimeoutException, an IOException.
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(5_000);
        connection.setRequestProperty("Accept", "application/json");
        if (request.authorization != null) {
            connection.setRequestProperty("Authorization", "Bearer " + request.authorization);
        }
        try {
            if (request.body != null) {
                byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8"
                );
                // The length is the UTF-8 byte count, not the character count: "é" adds 2 bytes,
                // so the declared length matches exactly what is written.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            // Reading the status completes the request, and for a request with no body this is
            // where it is actually sent.
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                // Success bodies may reach 32 MiB (33,554,432 bytes); a larger body throws instead
                // of returning a partial response.
                return new Response(status, read(connection.getInputStream(), SharingProtocol.MAX_RESPONSE));
            }
            // getErrorStream can return null when the server sent no error body, which leaves body
            // empty.
            InputStream error = connection.getErrorStream();
            String body = "";
            if (error != null) {
                // Error bodies are capped at 2 KiB and read failures are ignored, so a non-2xx
                // status still yields a Response that the protocol parsers can turn into an error.
                try { body = read(error, SharingProtocol.MAX_ERROR_RESPONSE); } catch (final IOException ignored) {}
            }
            return new Response(status, body);
        } finally {
            // Runs on success, on early return and on exceptions, so no connection is left open.
            connection.disconnect();
        }
    }

    private static Sharing.Snapshot snapshot(final HttpRequest request) throws IOException {
        Response response = send(request);
        try {
            return SharingProtocol.snapshot(response.status, response.body);
        } catch (final SharingException error) {
            throw failure(error);
        }
    }

    /**
     * The package classes are named in full because the nested ChecklistUnavailable shadows the
     * sharing package's own class of that name.
     */
    private static IOException failure(final SharingException error) {
        if (error instanceof edu.nornedor.cs.multilist.sharing.ChecklistUnavailable) {
            return new ChecklistUnavailable(error);
        }
        if (error instanceof edu.nornedor.cs.multilist.sharing.NotSignedIn) {
            return new SignInRequired(error);
        }
        return new IOException(error.getMessage(), error);
    }

    /** Reads the stream as UTF-8, failing if it holds more than {@code limit} bytes; closes it. */
    private static String read(final InputStream input, final int limit) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Counts bytes already held plus the new chunk: with limit 2048, 2000 held and a
                // 100-byte chunk give 2100 and fail, while exactly 2048 is allowed.
                if (out.size() + count > limit) {
                    throw new IOException("The server response is too large.");
                }
                out.write(buffer, 0, count);
            }
            // Decoding waits until every chunk is in, so a multi-byte character split across two
            // reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** HTTP status plus body. */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Thrown when a shared checklist is unavailable. */
    public static final class ChecklistUnavailable extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * The constructor is private, so only failure creates these, and each takes its message
         * from the SharingException it wraps.
         */
        private ChecklistUnavailable(final Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    /** Thrown when the server requires signing in. */
    public static final class SignInRequired extends IOException {
        private static final long serialVersionUID = 1L;

        /**
         * Like ChecklistUnavailable, built only by failure and carrying the cause's message.
         */
        private SignInRequired(final Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
