/*
 * Client for a chamber-sharing HTTP JSON API under /api/v1 on one validated origin, covering
 * sign-in, device login, listings, downloads, publishing, ratings and play tracking. Requests pass
 * through request, which adds headers and the bearer token, and send, which waits on a shared
 * HttpClient and turns failures into Failure codes. JSON calls then go through json, and status
 * turns non-2xx replies into a Failure carrying an allowed code. Limited caps every response body
 * and reports progress. Public methods check the parsed records field by field and turn any
 * runtime error into Failure("protocol"), so callers see only IOException.
 */
package net.draviria.justifylasers.chambers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.DoubleConsumer;

public final class ChamberCatalog {
    /**
     * Shared by all instances. Redirects are never followed, so a 3xx reply reaches status as a
     * non-2xx code and becomes a Failure. The 10-second connect timeout is separate from each
     * request's own timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    /**
     * 512 MiB, or 536870912 bytes; the upper bound on archive size in list and detail checks and
     * in publish.
     */
    private static final long MAX_DOWNLOAD = 512L * 1024L * 1024L;
    /**
     * Server error codes that status passes through unchanged; any other reported code becomes
     * "server", so callers see only these plus client codes such as "network", "protocol" and
     * "invalid_address".
     */
    private static final Set<String> CODES = Set.of(
        "sign_in_required", "session_expired", "invalid_credentials", "username_taken",
        "invalid_username", "invalid_password", "registration_closed", "rate_limited",
        "invalid_archive", "archive_too_large", "quota_exceeded", "not_owner",
        "revision_conflict", "not_found", "account_disabled", "upload_timeout",
        "invalid_report", "invalid_rating", "completion_required", "invalid_play",
        "play_owner_mismatch", "unknown_revision", "invalid_device", "publication_hidden",
        "publication_deleted", "archive_unavailable");

    private final URI origin;
    /**
     * Empty when none was given; its format is checked only when an authenticated request is
     * built.
     */
    private final String token;

    /**
     * Checked exception carrying a machine-readable code that callers can switch on; the message
     * equals the code.
     */
    public static final class Failure extends IOException {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * The compact constructor turns a null avatarUrl into "" so avatarPath can call matches on it
     * without a null check.
     */
    public record User(UUID id, String name, String displayName, boolean isAdmin, String avatarUrl) {
        public User {
            avatarUrl = Objects.requireNonNullElse(avatarUrl, "");
        }

        public User(UUID id, String name, String displayName, boolean isAdmin) {
            this(id, name, displayName, isAdmin, "");
        }

        public User(UUID id, String name) {
            this(id, name, name, false, "");
        }

        /**
         * Falls back to the login name when displayName is null or blank, for example a
         * displayName of "  " yields name.
         */
        public String label() {
            return displayName != null && !displayName.isBlank() ? displayName : name;
        }
    }

    public record Session(String token, long expires, User user) {}

    public record DeviceGrant(String deviceCode, String userCode, String verificationUri,
        long expires, int interval) {}

    public record DevicePoll(String status, Session session) {}

    /**
     * status defaults to "approved" and reviewReason to "" when null, so approved() and the reason
     * length check in list never see null.
     */
    public record Remote(UUID id, User owner, ChamberManifest manifest, String sha256,
        long bytes, long downloads, long created, long updated, long plays,
        double ratingAverage, long ratingCount, String status, String reviewReason,
        int publishedRevision) {
        public Remote {
            if (status == null) status = "approved";
            if (reviewReason == null) reviewReason = "";
        }

        /**
         * Fills status "approved", an empty reason and publishedRevision from manifest.revision(),
         * so manifest must not be null here.
         */
        public Remote(UUID id, User owner, ChamberManifest manifest, String sha256,
            long bytes, long downloads, long created, long updated, long plays,
            double ratingAverage, long ratingCount) {
            this(id, owner, manifest, sha256, bytes, downloads, created, updated, plays, ratingAverage, ratingCount, "approved", "", manifest.revision());
        }

        public Remote(UUID id, User owner, ChamberManifest manifest, String sha256,
            long bytes, long downloads, long created, long updated) {
            // Zero plays, average 0.0 and count 0, a combination validStats accepts.
            this(id, owner, manifest, sha256, bytes, downloads, created, updated, 0, 0.0, 0);
        }

        public boolean approved() {
            return "approved".equals(status);
        }
    }

    public record Publication(UUID id, int revision, String sha256, String status) {}
    public record Rating(boolean completed, int stars, long plays, double ratingAverage, long ratingCount) {}

    public record Listing(List<Remote> items, int page, int total) {}

    /**
     * The address is validated first; a bad one throws Failure("invalid_address"), and a null
     * token becomes "".
     */
    public ChamberCatalog(String address, String token) throws IOException {
        origin = origin(address);
        this.token = Objects.requireNonNullElse(token, "");
    }

    public static URI origin(String address) throws IOException {
        try {
            URI u = URI.create(address.strip());
            String scheme = Objects.toString(u.getScheme(), "").toLowerCase(Locale.ROOT);
            String host = Objects.toString(u.getHost(), "").toLowerCase(Locale.ROOT);
            // URI.getHost returns IPv6 literals in brackets, so "[::1]" is the form a parsed IPv6
            // loopback address matches.
            boolean loopback = Set.of("localhost", "127.0.0.1", "[::1]", "::1").contains(host);
            // getPort returns -1 when no port is given, so only an explicit port of 0 or above
            // 65535 is rejected.
            if (host.isBlank() || u.getRawUserInfo() != null || u.getRawQuery() != null
                || u.getRawFragment() != null || u.getPort() > 65535 || u.getPort() == 0
                || (!u.getPath().isEmpty() && !u.getPath().equals("/"))
                || (!scheme.equals("https") && (!scheme.equals("http") || !loopback)))
                throw new IllegalArgumentException();
            // Rebuilt with lowercase scheme and host, the same port and path "/"; later resolve
            // calls replace the path.
            return new URI(scheme, null, host, u.getPort(), "/", null, null);
        } catch (Exception e) {
            throw new Failure("invalid_address");
        }
    }

    /**
     * Paths are relative to /api/v1/. The 5-minute default timeout is shortened by json for GETs
     * and device calls. An authenticated request needs a token of 40 to 100 URL-safe characters,
     * or it fails with "sign_in_required" before any network traffic, so an empty token fails
     * here.
     */
    private HttpRequest.Builder request(String path, boolean authenticated) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(origin.resolve("/api/v1/" + path))
            .timeout(Duration.ofMinutes(5)).header("Accept", "application/json")
            .header("User-Agent", "JustifyTestChambers/" + ChamberLibrary.version());
        if (authenticated) {
            if (!token.matches("[A-Za-z0-9_-]{40,100}")) throw new Failure("sign_in_required");
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    /**
     * Waits up to 5 minutes for the async send, so the time to read the body is bounded too. An
     * interrupt cancels the request, restores the interrupt flag and throws a plain IOException. A
     * timeout becomes "network". An execution failure whose cause is a Failure keeps that code,
     * and any other cause becomes "network".
     */
    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> body)
        throws IOException {
        CompletableFuture<HttpResponse<T>> future = HTTP.sendAsync(request, body);
        try {
            return future.get(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new IOException("Cancelled", e);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new Failure("network");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Failure f) throw f;
            throw new Failure("network");
        }
    }

    /**
     * A 2xx status returns at once. Otherwise the body is read as a JSON object with a string
     * "code". A parse error, a missing field or a code outside CODES leaves "server". Example:
     * {"code":"rate_limited"} gives Failure("rate_limited"), and {"code":"oops"} gives "server".
     */
    private static void status(int status, byte[] bytes) throws IOException {
        if (status >= 200 && status < 300) return;
        String code = "server";
        try {
            String reported = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject().get("code").getAsString();
            if (CODES.contains(reported)) code = reported;
        } catch (RuntimeException ignored) {
        }
        throw new Failure(code);
    }

    /**
     * GETs and any auth/device path get a 20-second timeout instead of 5 minutes, and the body is
     * capped at 2 MiB. status runs before parsing, so an error body is never returned. A 2xx body
     * that is not a JSON object gives "protocol".
     */
    private JsonObject json(String path, String method, JsonObject body, boolean auth)
        throws IOException {
        HttpRequest.Builder b = request(path, auth);
        if (method.equals("GET") || path.startsWith("auth/device"))
            b.timeout(Duration.ofSeconds(20));
        if (body != null) b.header("Content-Type", "application/json");
        HttpRequest req = b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<byte[]> response = send(req, info -> new Limited<>(
            HttpResponse.BodySubscribers.ofByteArray(), 2L * 1024L * 1024L, p -> {}));
        status(response.statusCode(), response.body());
        try {
            return JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * The info reply must carry protocol 1. A missing or non-numeric field throws at runtime and
     * is mapped to "protocol". Failures from json itself are IOExceptions and pass through
     * unchanged.
     */
    public void checkServer() throws IOException {
        try {
            if (json("info", "GET", null, false).get("protocol").getAsInt() != 1)
                throw new Failure("protocol");
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * register chooses the register endpoint over login; the reply is checked by session.
     */
    public Session signIn(String name, String password, boolean register) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.addProperty("password", password);
        JsonObject value = json(register ? "register" : "login", "POST", body, false);
        return session(value);
    }

    /**
     * The token must match the same pattern request requires, so a returned session can be used
     * for authenticated calls. A null token or user, or a name over 80 characters, gives
     * "protocol".
     */
    private static Session session(JsonObject value) throws IOException {
        try {
            Session s = ChamberManifest.JSON.fromJson(value, Session.class);
            if (s == null || s.user() == null || s.user().id() == null || s.user().name() == null
                || s.user().name().length() > 80 || !s.token().matches("[A-Za-z0-9_-]{40,100}"))
                throw new IllegalArgumentException();
            return s;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * Checks that the device code is 43 URL-safe characters, the user code is two groups of four
     * from a restricted alphabet, the interval lies in 3..30, expiry is later than now and at most
     * 660 seconds ahead, and verificationUri equals origin plus /connect.
     */
    public DeviceGrant beginDeviceLogin() throws IOException {
        JsonObject value = json("auth/device", "POST", new JsonObject(), false);
        try {
            DeviceGrant d = ChamberManifest.JSON.fromJson(value, DeviceGrant.class);
            // Epoch seconds from the local clock. With now = 1000, expires must fall in
            // 1001..1660.
            long now = System.currentTimeMillis() / 1000L;
            if (d == null || !d.deviceCode().matches("[A-Za-z0-9_-]{43}")
                || !d.userCode().matches("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")
                || d.interval() < 3 || d.interval() > 30 || d.expires() <= now || d.expires() > now + 660
                || !URI.create(d.verificationUri()).equals(origin.resolve("/connect")))
                throw new IllegalArgumentException();
            return d;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * Makes one poll request; the caller repeats it. The status must be one of five values, and
     * only "authorized" carries a session, checked by session. The other states return a null
     * session.
     */
    public DevicePoll pollDeviceLogin(DeviceGrant grant) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", grant.deviceCode());
        JsonObject value = json("auth/device/token", "POST", body, false);
        try {
            String state = value.get("status").getAsString();
            if (!Set.of("pending", "slow_down", "expired", "denied", "authorized").contains(state))
                throw new IllegalArgumentException();
            return new DevicePoll(state, state.equals("authorized") ? session(value.getAsJsonObject("session")) : null);
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * The reply is parsed for errors and then ignored.
     */
    public void cancelDeviceLogin(DeviceGrant grant) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("deviceCode", grant.deviceCode());
        json("auth/device/cancel", "POST", body, false);
    }

    /**
     * Authenticated, so a malformed or empty token fails before the request is sent.
     */
    public void logout() throws IOException {
        json("logout", "POST", null, true);
    }

    /**
     * Both the name and label() must fit in 80 characters, so a long display name is rejected even
     * when the name is short.
     */
    public User me() throws IOException {
        try {
            User user = ChamberManifest.JSON.fromJson(json("me", "GET", null, true), User.class);
            if (user == null || user.id() == null || user.name() == null || user.name().length() > 80
                || user.label().length() > 80) throw new IllegalArgumentException();
            return user;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * Accepts only a path of the form /api/v1/avatars/<user id>/<64 lowercase hex>.webp, and
     * returns the same path with the five-character ".webp" replaced by ".png". Anything else
     * returns "". The id goes into the pattern through UUID.toString, which is lowercase hex with
     * hyphens.
     */
    public static String avatarPath(User user) {
        if (user == null || user.id() == null
            || !user.avatarUrl().matches("/api/v1/avatars/" + user.id() + "/[a-f0-9]{64}\\.webp")) return "";
        return user.avatarUrl().substring(0, user.avatarUrl().length() - 5) + ".png";
    }

    /**
     * Built directly rather than through request, so no /api/v1 prefix is added and no
     * Authorization header is sent. It uses an 8-second timeout and a 300 KiB cap. Any path
     * avatarPath rejects gives "invalid_avatar" with no request.
     */
    public byte[] avatar(User user) throws IOException {
        String path = avatarPath(user);
        if (path.isEmpty()) throw new Failure("invalid_avatar");
        HttpRequest req = HttpRequest.newBuilder(origin.resolve(path))
            .timeout(Duration.ofSeconds(8)).header("Accept", "image/png")
            .header("User-Agent", "JustifyTestChambers/" + ChamberLibrary.version())
            .GET().build();
        HttpResponse<byte[]> response = send(req, info -> new Limited<>(
            HttpResponse.BodySubscribers.ofByteArray(), 300L * 1024L, p -> {}));
        // The Content-Type check ignores parameters after ";". Thirty-three bytes covers the
        // 8-byte signature and one IHDR chunk: a 4-byte length that must be 13, a 4-byte type, 13
        // data bytes and a 4-byte CRC. Width and height are read at offsets 16 and 20.
        byte[] bytes = response.body();
        // Require a PNG signature followed by an IHDR chunk describing a 256x256 image
        if (response.statusCode() != 200
            || !response.headers().firstValue("Content-Type").orElse("").split(";", 2)[0].equalsIgnoreCase("image/png")
            || bytes.length < 33 || ByteBuffer.wrap(bytes).getLong() != -8552249625308161526L
            || ByteBuffer.wrap(bytes, 8, 4).getInt() != 13
            || ByteBuffer.wrap(bytes, 12, 4).getInt() != 0x49484452
            || ByteBuffer.wrap(bytes, 16, 4).getInt() != 256
            || ByteBuffer.wrap(bytes, 20, 4).getInt() != 256) throw new Failure("invalid_avatar");
        return bytes;
    }

    /**
     * The text parameters are URL-encoded and the numbers appended as they are. A null query or
     * minecraft throws NullPointerException before the try. mine also makes the call
     * authenticated. The reply must echo the requested page and hold at most 7 items, and each
     * item's id must equal its manifest id, with size, hash, stats, status, reason and revision
     * checked.
     */
    public Listing list(String query, int players, String minecraft, int page, boolean mine)
        throws IOException {
        String path = "chambers?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8)
            + "&players=" + players + "&minecraft=" + URLEncoder.encode(minecraft, StandardCharsets.UTF_8)
            + "&page=" + page + "&mine=" + mine;
        try {
            Listing listing = ChamberManifest.JSON.fromJson(json(path, "GET", null, mine), Listing.class);
            if (listing == null || listing.items() == null || listing.items().size() > 7
                || listing.page() != page || listing.total() < 0) throw new IllegalArgumentException();
            for (Remote m : listing.items()) {
                if (m == null || m.id() == null || m.manifest() == null
                    || !m.id().equals(m.manifest().id()) || m.owner() == null
                    || m.owner().id() == null || m.owner().name() == null
                    || m.owner().name().length() > 80 || m.bytes() <= 0 || m.bytes() > MAX_DOWNLOAD
                    || m.sha256() == null || !m.sha256().matches("[a-f0-9]{64}")
                    || !validStats(m.plays(), m.ratingAverage(), m.ratingCount())
                    || !Set.of("pending", "approved", "rejected", "hidden").contains(m.status())
                    || m.reviewReason().length() > 1000 || m.publishedRevision() < 0)
                    throw new IllegalArgumentException();
            }
            return listing;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * Unauthenticated. It applies the list item checks except status, reviewReason and
     * publishedRevision, and also requires the returned id to equal the one requested.
     */
    public Remote detail(UUID id) throws IOException {
        try {
            Remote m = ChamberManifest.JSON.fromJson(
                json("chambers/" + id, "GET", null, false), Remote.class);
            if (m == null || !id.equals(m.id()) || m.manifest() == null
                || !id.equals(m.manifest().id()) || m.owner() == null || m.owner().id() == null
                || m.owner().name() == null || m.owner().name().length() > 80
                || m.sha256() == null || !m.sha256().matches("[a-f0-9]{64}")
                || m.bytes() <= 0 || m.bytes() > MAX_DOWNLOAD
                || !validStats(m.plays(), m.ratingAverage(), m.ratingCount()))
                throw new IllegalArgumentException();
            return m;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * The body streams straight into destination with CREATE_NEW, so an existing file makes the
     * write fail rather than be overwritten. The cap is entry.bytes for a 200 reply and 64 KiB
     * otherwise, and an error body is read back from the file and passed to status. The size, hash
     * and manifest must match the entry, or the result is "download_changed". The finally block
     * deletes the file only when it did not exist before and the call failed.
     */
    public void download(Remote entry, Path destination, DoubleConsumer progress) throws IOException {
        boolean existed = Files.exists(destination, LinkOption.NOFOLLOW_LINKS);
        boolean success = false;
        try {
            HttpResponse<Path> response = send(
                request("chambers/" + entry.id() + "/archive", false).GET().build(),
                info -> new Limited<>(HttpResponse.BodySubscribers.ofFile(destination,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
                    info.statusCode() == 200 ? entry.bytes() : 64L * 1024L, progress));
            if (response.statusCode() != 200)
                status(response.statusCode(), ChamberArchive.readSmall(destination, 64 * 1024));
            if (Files.size(destination) != entry.bytes()
                || !ChamberArchive.hash(destination).equals(entry.sha256()))
                throw new Failure("download_changed");
            ChamberManifest m = ChamberArchive.manifest(destination);
            if (!m.equals(entry.manifest())) throw new Failure("download_changed");
            // Reports completion only after every check passes; during the transfer Limited
            // reports received divided by the cap.
            progress.accept(1.0);
            success = true;
        } finally {
            if (!success && !existed) Files.deleteIfExists(destination);
        }
    }

    /**
     * The size must lie in 1..MAX_DOWNLOAD, and an empty file is also reported as
     * "archive_too_large". The file is streamed with its length declared, and each read reports
     * sent/size. The returned sha256 must equal the hash of the archive computed after the upload,
     * so the file must not change during the call. The revision must be at least 1 and the status
     * one of three values.
     */
    public Publication publish(Path archive, DoubleConsumer progress) throws IOException {
        long size = Files.size(archive);
        if (size <= 0 || size > MAX_DOWNLOAD) throw new Failure("archive_too_large");
        // The Supplier cannot throw a checked exception, so an open failure is wrapped in
        // UncheckedIOException.
        HttpRequest.BodyPublisher source = HttpRequest.BodyPublishers.ofInputStream(() -> {
            try {
                return new FilterInputStream(Files.newInputStream(archive)) {
                    long sent;

                    @Override
                    public int read(byte[] b, int off, int length) throws IOException {
                        int n = in.read(b, off, length);
                        if (n > 0) {
                            sent += n;
                            // Math.min keeps progress at most 1.0 if the file has grown since its
                            // size was read.
                            progress.accept(Math.min(1.0, sent / (double) size));
                        }
                        return n;
                    }

                    @Override
                    public int read() throws IOException {
                        int n = in.read();
                        if (n >= 0) {
                            sent += 1;
                            progress.accept(Math.min(1.0, sent / (double) size));
                        }
                        return n;
                    }
                };
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        HttpRequest req = request("chambers", true)
            .header("Content-Type", "application/octet-stream")
            .POST(HttpRequest.BodyPublishers.fromPublisher(source, size)).build();
        HttpResponse<byte[]> response = send(req, info -> new Limited<>(
            HttpResponse.BodySubscribers.ofByteArray(), 64L * 1024L, p -> {}));
        status(response.statusCode(), response.body());
        try {
            Publication result = ChamberManifest.JSON.fromJson(new String(response.body(),
                StandardCharsets.UTF_8), Publication.class);
            if (result == null || result.id() == null || result.revision() < 1
                || result.sha256() == null || !result.sha256().equals(ChamberArchive.hash(archive))
                || result.status() == null || !Set.of("pending", "approved", "rejected").contains(result.status()))
                throw new IllegalArgumentException();
            return result;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    /**
     * Authenticated DELETE; the reply body is parsed only for errors.
     */
    public void remove(UUID id) throws IOException {
        json("chambers/" + id, "DELETE", null, true);
    }

    public void report(UUID id, String reason) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason);
        json("chambers/" + id + "/report", "POST", body, true);
    }

    /**
     * Counts must be non-negative and the average finite and within 0..5. With no ratings the
     * average must be exactly 0, otherwise at least 1. Example: count 0 with 0.0 passes, count 3
     * with 0.5 fails, count 2 with 4.5 passes.
     */
    private static boolean validStats(long plays, double average, long count) {
        return plays >= 0 && count >= 0 && Double.isFinite(average) && average >= 0.0 && average <= 5.0
            && (count == 0 ? average == 0.0 : average >= 1.0);
    }

    /**
     * Checks that stars lie in 0..5 and that the stats pass validStats; any other problem gives
     * "protocol".
     */
    private Rating rating(JsonObject json) throws IOException {
        try {
            Rating r = ChamberManifest.JSON.fromJson(json, Rating.class);
            if (r == null || r.stars() < 0 || r.stars() > 5 || !validStats(r.plays(), r.ratingAverage(), r.ratingCount()))
                throw new IllegalArgumentException();
            return r;
        } catch (RuntimeException e) {
            throw new Failure("protocol");
        }
    }

    public Rating rating(UUID id) throws IOException {
        return rating(json("chambers/" + id + "/rating", "GET", null, true));
    }

    /**
     * The receipt's address must equal this client's normalized origin string, trailing slash
     * included. Stars above 0 send a PUT containing stars, and 0 or less sends a POST without it.
     * No upper bound is checked here, unlike rate. The call is unauthenticated.
     */
    public Rating guestRating(ChamberPlayJournal.Receipt receipt, String voter, int stars)
        throws IOException {
        if (!origin.toString().equals(receipt.source().address())) throw new Failure("invalid_address");
        JsonObject body = new JsonObject();
        body.addProperty("attempt", receipt.attempt().toString());
        body.addProperty("key", receipt.key());
        body.addProperty("voter", voter);
        if (stars > 0) body.addProperty("stars", stars);
        return rating(json("chambers/" + receipt.source().chamber() + "/guest-rating",
            stars > 0 ? "PUT" : "POST", body, false));
    }

    /**
     * Stars are checked against 1..5 before any request, giving "invalid_rating".
     */
    public Rating rate(UUID id, int stars) throws IOException {
        if (stars < 1 || stars > 5) throw new Failure("invalid_rating");
        JsonObject body = new JsonObject();
        body.addProperty("stars", stars);
        return rating(json("chambers/" + id + "/rating", "PUT", body, true));
    }

    /**
     * Authenticated only when a token exists, so a non-empty but malformed token fails with
     * "sign_in_required" instead of being sent as a guest call.
     */
    public void startPlay(ChamberOrigin source, UUID attempt, String key) throws IOException {
        if (!origin.toString().equals(source.address())) throw new Failure("invalid_address");
        JsonObject body = new JsonObject();
        body.addProperty("attempt", attempt.toString());
        body.addProperty("key", key);
        body.addProperty("revision", source.revision());
        body.addProperty("sha256", source.sha256());
        json("chambers/" + source.chamber() + "/plays", "POST", body, !token.isEmpty());
    }

    /**
     * The attempt goes into the path and the key and ticks into the body; the origin check and
     * authentication rule match startPlay.
     */
    public void completePlay(ChamberOrigin source, UUID attempt, String key, long ticks)
        throws IOException {
        if (!origin.toString().equals(source.address())) throw new Failure("invalid_address");
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("ticks", ticks);
        json("chambers/" + source.chamber() + "/plays/" + attempt + "/complete",
            "POST", body, !token.isEmpty());
    }

    // Caps the response body size and reports received progress to the caller
    private static final class Limited<T> implements HttpResponse.BodySubscriber<T> {
        /**
         * Stores the body. Limited passes on the subscription, buffers and terminal signals, and
         * getBody returns this subscriber's stage.
         */
        final HttpResponse.BodySubscriber<T> delegate;
        /**
         * Byte cap and also the denominator for progress; Math.max(1, ...) avoids dividing by zero
         * when it is 0.
         */
        final long maximum;
        final DoubleConsumer progress;
        Flow.Subscription subscription;
        /**
         * Running total across onNext calls. For example, 3 MiB of a 12 MiB cap reports 0.25.
         */
        long received;
        /**
         * Set once the cap is exceeded or an error arrives, so later signals are not forwarded and
         * the stored subscriber receives exactly one terminal signal.
         */
        boolean failed;

        Limited(HttpResponse.BodySubscriber<T> delegate, long maximum, DoubleConsumer progress) {
            this.delegate = delegate;
            this.maximum = maximum;
            this.progress = progress;
        }

        @Override
        public CompletionStage<T> getBody() {
            return delegate.getBody();
        }

        @Override
        public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            delegate.onSubscribe(s);
        }

        /**
         * All buffers in a batch are counted before any is passed on, so a batch that crosses the
         * cap is dropped whole. The upstream is then cancelled and the stored subscriber fails
         * with "protocol".
         */
        @Override
        public void onNext(List<ByteBuffer> buffers) {
            if (failed) return;
            for (ByteBuffer buffer : buffers) received += buffer.remaining();
            if (received > maximum) {
                failed = true;
                subscription.cancel();
                delegate.onError(new Failure("protocol"));
                return;
            }
            delegate.onNext(buffers);
            // Reported only after the buffers are passed on, so progress never counts data that
            // was dropped.
            progress.accept((double) received / Math.max(1, maximum));
        }

        /**
         * Passes on only the first error, and none after an overflow failure.
         */
        @Override
        public void onError(Throwable e) {
            if (!failed) {
                failed = true;
                delegate.onError(e);
            }
        }

        /**
         * Completion is dropped after a failure, because the stored subscriber has already
         * received an error.
         */
        @Override
        public void onComplete() {
            if (!failed) delegate.onComplete();
        }
    }
}
