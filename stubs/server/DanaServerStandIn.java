package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's REST server, which can't be had. The app calls it under several host
 * names (AppConstants.kt's danaserver and firebaseserver, the bridge and firmware hosts,
 * RestApiClient's host); at test time a JVM hosts file maps them all to 127.0.0.1 and this
 * server answers on 127.0.0.1:443 with a self-signed certificate for all of them (both made by
 * scripts/standin-tls.sh). It routes by path only and keeps real in-memory state: users,
 * passwords, tokens, locks with their key material and per-lock user links. It serves only the
 * endpoints the app calls, in the shapes the app parses (see /work/shared/server.md).
 *
 * Tests call {@link #start()} (once per JVM; later calls return the running server) and
 * {@link #reset()} in @Before, then seed state with addUser / addV2Lock / addV3Lock.
 * Endpoints are rows of the route table in {@link #DanaServerStandIn(Map)}.
 */
public final class DanaServerStandIn {
    public static final String OWNER = "AL", GUEST = "U";
    public static final String DEFAULT_TIMEZONE = "Europe/Berlin";
    public static final String DEFAULT_MCU = "v2.2.0";                 // not in DLKey's "old" lists
    public static final String DEFAULT_V3_FIRMWARE = "0.8.2";           // AppConstants' latestV3FW

    /** The loopback address the hosts file maps the app's hosts to (-Dstandin.address). */
    private static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static DanaServerStandIn instance;

    /**
     * All state, as plain JDK maps guarded by synchronized (state). The root map is kept in the
     * system properties, so that copies of this class in other class loaders of the JVM
     * (Robolectric sandboxes, plain JUnit tests) see the same state and only the first one binds
     * the port.
     */
    private final Map<String, Object> state;
    private final List<Route> routes = new ArrayList<>();

    public static synchronized DanaServerStandIn start() {
        if (instance == null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) System.getProperties()
                    .computeIfAbsent("server.DanaServerStandIn.state", k -> new HashMap<String, Object>());
            instance = new DanaServerStandIn(root);
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("*_* standin listening on https://" + ADDRESS + ":443");
        Thread.currentThread().join();
    }

    private DanaServerStandIn(Map<String, Object> root) {
        state = root;
        // method, path ({name} = one decoded segment), Bearer token required, handler
        route("POST", "/oauth/v2/user/token", false, this::token);
        route("POST", "/ekey/v3/users/{user}/register", false, this::register);
        route("POST", "/ekey/v3/users/{user}/password", false, this::resetPassword);
        route("POST", "/ekey/v2/users/{user}/keys", true, this::keys);
        // lock settings: rename, time zone, delete, firmware
        route("PUT", "/ekey/v2/locks/{lock}", true, this::editLock);
        route("DELETE", "/ekey/v2/locks/{lock}", true, this::deleteLock);
        route("GET", "/.meta/v1/timezones", false, this::timezones);
        route("GET", "/devices/v1/{lock}/timezone_information", true, this::timezoneInformation);
        route("GET", "/Firmware/v1/by-serial-number/{lock}/latest", false, this::latestFirmware);
        route("GET", "/fw/{file}", false, this::firmwareFile);
        // install a lock: discovery, V3 enrolment, V2 lock creation, bridge login tokens and pairing
        route("POST", "/ekey/v3/discoveries", true, this::discoveries);
        route("POST", "/ekey/v3/devices/{serial}/enrollment_token", true, this::enrollmentToken);
        route("POST", "/ekey/v3/devices/{serial}/enrollment_confirmation_token", true, this::enrollmentConfirmation);
        route("PUT", "/ekey/v3/devices/{serial}", true, this::updateDevice);
        route("POST", "/ekey/v2/locks/{mac}", true, this::createV2Lock);
        route("GET", "/devices/v1/login_tokens", true, this::loginTokens);
        route("GET", "/devices/v1/{serial}/paired_devices", true, this::pairedDevices);
        route("POST", "/devices/v1/{serial}/paired_devices", true, this::addPairedDevice);
        // lock log, the user's account, the domain's users and groups
        route("POST", "/ekey/v3/devices/{serial}/activities", true, this::postActivity);
        route("GET", "/ekey/v3/devices/{serial}/activities", true, this::activities);
        route("GET", "/ekey/v2/users/{user}", true, this::getUser);
        route("PUT", "/ekey/v2/users/{user}", true, this::changeUser);
        route("DELETE", "/ekey/v2/users/{user}", true, this::deleteUser);
        route("GET", "/ekey/v2/users", true, this::domainUsers);
        route("GET", "/ekey/v2/groups", true, this::groups);
        route("POST", "/ekey/v2/groups/{group}", true, this::createGroup);
        route("DELETE", "/ekey/v2/groups/{group}", true, this::deleteGroup);
        route("GET", "/ekey/v2/groups/{group}/members", true, this::groupMembers);
        route("PUT", "/ekey/v2/groups/{group}/members", true, this::addGroupMember);
        route("DELETE", "/ekey/v2/groups/{group}/members/{user}", true, this::removeGroupMember);
        // lock users: user creation, lock links and invitations, airbnb, firebase watch
        route("POST", "/ekey/v2/users/{user}", true, this::createUser);                     // a guest, role U
        route("POST", "/ekey/v3/users/{user}", true, this::createUser);                     // an admin, role AL
        route("POST", "/ekey/v2/locks/{serial}/users/{user}", true, this::inviteUser);
        route("POST", "/ekey/v3/locks/{serial}/groups/{group}", true, this::inviteGroup);
        route("GET", "/ekey/v3/locks/{serial}/users", true, r -> lockLinks(r, false));
        route("GET", "/ekey/v3/locks/{serial}/groups", true, r -> lockLinks(r, true));
        route("DELETE", "/ekey/v3/locks/{serial}/users/{user}", true, r -> revoke(r, false));
        route("DELETE", "/ekey/v3/locks/{serial}/groups/{group}", true, r -> revoke(r, true));
        route("POST", "/", false, this::airbnb);                                           // /?cmd=airbnb.*
        route("POST", "/watchuser", false, this::watchUser);                               // firebaseserver
        route("POST", "/removewatchuser", false, this::watchUser);
        // background jobs: the bridge (both paths the app uses), the push function and
        // the advertisements of the notifications screen
        route("POST", "/bridge/v1/execute", true, this::bridgeExecute);
        route("POST", "/v1/execute", true, this::bridgeExecute);
        route("POST", "/bridge/v1/poll", true, this::bridgePoll);
        route("POST", "/v1/poll", true, this::bridgePoll);
        route("POST", "/sendpushevent", false, this::sendPushEvent);
        route("GET", "/ekey/v3/advertisements", true, this::advertisements);
        route("POST", "/ekey/v3/advertisments/{token}", true, this::answerAdvertisement);
        // keypads and bridges: a bridge unpaired from a lock, a keypad deleted (the PIN
        // code jobs of the bridge run through bridgeExecute)
        route("DELETE", "/devices/v1/{serial}/paired_devices/{paired}", true, this::removePairedDevice);
        route("DELETE", "/ekey/v3/devices/{serial}", true, this::deleteDevice);
        synchronized (state) {
            if (!state.containsKey("server")) state.put("server", listen());
        }
    }

    // ---------------------------------------------------------------- state

    @SuppressWarnings("unchecked")
    private <T> T table(String name, Supplier<T> init) { return (T) state.computeIfAbsent(name, k -> init.get()); }
    /** user name -> {password, mail, role, domain (the owning admin)} */
    private Map<String, Map<String, Object>> users() { return table("users", LinkedHashMap::new); }
    /** access token -> user name */
    private Map<String, String> tokens() { return table("tokens", HashMap::new); }
    /** refresh token -> user name */
    private Map<String, String> refreshTokens() { return table("refreshTokens", HashMap::new); }
    /** serial (a v2 lock's mac) -> lock; see addV2Lock / addV3Lock for the fields */
    private Map<String, Map<String, Object>> locks() { return table("locks", LinkedHashMap::new); }
    /** serial (upper case) -> product type of each V3 device made, enrolled or not; see manufacture */
    private Map<String, String> products() { return table("products", HashMap::new); }
    /** serial (upper case) -> {user, token} of an enrolment started but not confirmed */
    private Map<String, Map<String, Object>> enrolments() { return table("enrolments", HashMap::new); }
    /** users who asked for a password reset */
    private Set<String> resets() { return table("resets", LinkedHashSet::new); }
    /** lock serial (upper case) -> log entries {timestamp, user, entry:{eventid}} */
    private Map<String, List<Map<String, Object>>> activityLog() { return table("activities", HashMap::new); }
    /** domain (its admin) -> group name -> {name, type, members: user -> role} */
    private Map<String, Map<String, Map<String, Object>>> groupTable() { return table("groups", HashMap::new); }
    /** "METHOD path code", one per request */
    private List<String> log() { return table("log", ArrayList::new); }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> links(Map<String, Object> lock) {
        return (Map<String, Map<String, Object>>) lock.get("links");
    }

    /** Clears all state; the server keeps listening. */
    public void reset() {
        synchronized (state) { state.keySet().removeIf(k -> !k.equals("server")); }
    }

    /** Adds an admin ("AL") user who owns his own domain, with mail = user name. */
    public void addUser(String user, String password) { synchronized (state) { putUser(user, password); } }

    private void putUser(String user, String password) {
        users().put(user, obj("password", password, "mail", user, "role", OWNER, "domain", user));
    }

    public boolean hasUser(String user) { synchronized (state) { return users().containsKey(user); } }

    public String passwordOf(String user) {
        synchronized (state) { Map<String, Object> u = users().get(user); return u == null ? null : (String) u.get("password"); }
    }

    /** The live record {password, mail, role, domain}, or null. Edit it between requests. */
    public Map<String, Object> user(String user) { synchronized (state) { return users().get(user); } }

    public boolean passwordResetRequested(String user) { synchronized (state) { return resets().contains(user); } }

    /** A V2 (MWM) lock, serial = mac, owned by user. Returns the live lock record. */
    public Map<String, Object> addV2Lock(String user, String mac, String alias, int designid,
                                         byte[] payload, byte[] plek, byte[] advertisingKey) {
        return addLock(user, obj("version", 2, "serial", mac, "mac", mac, "name", alias,
                "designid", designid, "mcu", DEFAULT_MCU, "payload", b64(payload), "PLEK", b64(plek),
                "advertisingkey", b64(advertisingKey), "timezone", DEFAULT_TIMEZONE));
    }

    /** A V3 (DMI) device; productType is the key's product.type ("pelratro", "universal", "danabridgev3", "danapadv3", ...). */
    public Map<String, Object> addV3Lock(String user, String serial, String name, String productType,
                                         byte[] loginToken, byte[] advertisingKey) {
        return addLock(user, obj("version", 3, "serial", serial, "name", name, "product", productType,
                "firmware_version", DEFAULT_V3_FIRMWARE, "pcb_version", "1", "login_token", b64(loginToken),
                "advertising_key", b64(advertisingKey), "timezone", DEFAULT_TIMEZONE, "parent", null));
    }

    private Map<String, Object> addLock(String owner, Map<String, Object> lock) {
        synchronized (state) {
            if (!users().containsKey(owner)) throw new IllegalArgumentException("no user " + owner);
            lock.put("links", new LinkedHashMap<String, Map<String, Object>>());
            locks().put((String) lock.get("serial"), lock);
            link((String) lock.get("serial"), owner, OWNER);
            return lock;
        }
    }

    /** A V3 device that left the factory: discoveries report its product, and it can be enrolled. */
    public void manufacture(String serial, String productType) {
        synchronized (state) { products().put(serial.toUpperCase(), productType); }
    }

    /** The live lock record, or null. */
    public Map<String, Object> lock(String serial) { synchronized (state) { return locks().get(serial); } }

    /** Gives user the role ("AL" or "U") on the lock; returns the live link {role, remote}. */
    public Map<String, Object> link(String serial, String user, String role) {
        synchronized (state) {
            Map<String, Object> lock = locks().get(serial), link = obj("role", role, "remote", 1);
            if (lock == null) throw new IllegalArgumentException("no lock " + serial);
            links(lock).put(user, link);
            return link;
        }
    }

    /** The user's role on the lock, or null if not linked. */
    public String roleOn(String serial, String user) {
        synchronized (state) {
            Map<String, Object> lock = locks().get(serial);
            Map<String, Object> link = lock == null ? null : links(lock).get(user);
            return link == null ? null : (String) link.get("role");
        }
    }

    /** A fresh access token for user, as a login would issue it. */
    public String issueToken(String user) { synchronized (state) { return newToken(tokens(), user); } }

    /** Forgets user's access tokens: the next call answers 401, so the app's token refresh runs. */
    public void expireTokens(String user) { synchronized (state) { tokens().values().removeIf(user::equals); } }

    public String userOfToken(String token) { synchronized (state) { return tokens().get(token); } }

    /** Copy of the request log, "METHOD path code" per request. */
    public List<String> requests() { synchronized (state) { return new ArrayList<>(log()); } }

    // ---------------------------------------------------------------- endpoints

    /** Login: Basic user:urlencode(password) (raw password accepted too), or an OAuth2 form grant. */
    private Reply token(Req r) {
        String auth = r.header("Authorization"), user = null;
        Map<String, String> form = r.form();
        if (auth != null && auth.regionMatches(true, 0, "basic ", 0, 6)) {
            String[] up;
            try {
                up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                up = new String[0];
            }
            if (up.length == 2 && passwordMatches(up[0], up[1])) user = up[0];
        } else if ("password".equals(form.get("grant_type"))) {
            if (passwordMatches(form.get("username"), form.get("password"))) user = form.get("username");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens().remove(String.valueOf(form.get("refresh_token")));
            if (!users().containsKey(user)) user = null;
        }
        if (user == null) return Reply.error(401, "invalid credentials");
        return Reply.json(obj("access_token", newToken(tokens(), user), "token_type", "bearer",
                "expires_in", 3600, "refresh_token", newToken(refreshTokens(), user)));
    }

    private boolean passwordMatches(String user, String password) {
        Map<String, Object> u = user == null ? null : users().get(user);
        if (u == null || password == null) return false;
        if (password.equals(u.get("password"))) return true;
        try {
            return URLDecoder.decode(password, StandardCharsets.UTF_8).equals(u.get("password"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** CreateAccountActivity: 200 {} and the user exists (an admin of his own domain); 409 if taken. */
    private Reply register(Req r) {
        String user = r.param("user"), password = str(r.json(), "password");
        if (password == null || password.isEmpty()) return Reply.error(400, "password missing");
        if (users().containsKey(user)) return Reply.error(409, "user exists");
        putUser(user, password);
        return Reply.json(obj());
    }

    /** LoginActivity.resetPassword: 204 and the reset is recorded; 404 for an unknown user. */
    private Reply resetPassword(Req r) {
        String user = r.param("user");
        if (!users().containsKey(user)) return Reply.error(404, "no such user");
        resets().add(user);
        return new Reply(204, null);
    }

    /** {"PLCIRS":[v2 keys], "keys":[v3 keys]} for the locks linked to the user. */
    private Reply keys(Req r) {
        String user = r.param("user");
        Map<String, Object> u = users().get(user);
        if (u == null) return Reply.error(404, "no such user");
        if (!user.equals(r.user) && !r.user.equals(u.get("domain"))) return Reply.error(403, "not your user");
        List<Object> v2 = new ArrayList<>(), v3 = new ArrayList<>();
        for (Map<String, Object> lock : locks().values()) {
            Map<String, Object> link = links(lock).get(user);
            if (link == null) continue;
            if (Integer.valueOf(3).equals(lock.get("version"))) v3.add(v3Key(lock, user, link));
            else v2.add(v2Key(lock, link));
        }
        return Reply.json(obj("PLCIRS", v2, "keys", v3));
    }

    /** As DLV2Key reads it: mac, alias and mcu are required; permissions is a bit mask (4 configure, 16 log). */
    private static Map<String, Object> v2Key(Map<String, Object> lock, Map<String, Object> link) {
        boolean owner = OWNER.equals(link.get("role"));
        return obj("mac", lock.get("mac"), "alias", lock.get("name"), "mcu", lock.get("mcu"),
                "designid", lock.get("designid"), "advertisingkey", lock.get("advertisingkey"),
                "PLEK", lock.get("PLEK"), "payload", lock.get("payload"),
                "can_delete", owner ? 1 : 0, "can_share", owner ? 1 : 0, "can_remote", link.get("remote"),
                "permissions", owner ? 4 | 16 : 0, "external_type", 0,
                "link", obj("role", link.get("role"), "timezone", lock.get("timezone")));
    }

    /** As DLV3Key / DMIDevice read it: permission ids 4 and 9 configure, 5 time update, 7 delete. */
    private static Map<String, Object> v3Key(Map<String, Object> lock, String user, Map<String, Object> link) {
        boolean owner = OWNER.equals(link.get("role"));
        List<Object> permissions = new ArrayList<>();
        for (int id : owner ? new int[] {4, 5, 7, 9} : new int[] {5}) permissions.add(obj("id", id));
        List<Object> paired = new ArrayList<>();
        if (lock.get("parent") != null) paired.add(obj("parent", obj("serial_number", lock.get("parent"))));
        return obj("serial_number", lock.get("serial"), "name", lock.get("name"),
                "advertising_key", lock.get("advertising_key"), "login_token", lock.get("login_token"),
                "timezone", lock.get("timezone"),
                "user", obj("user_id", user, "can_delete", owner ? 1 : 0, "can_share", owner ? 1 : 0,
                        "can_remote", link.get("remote"), "external", obj("source", 0)),
                "permissions", permissions,
                "product", obj("name", lock.get("product"), "type", lock.get("product"),
                        "firmware", obj("firmware_version", lock.get("firmware_version"), "pcb_version", lock.get("pcb_version"))),
                "paired", paired);
    }

    // ---------------------------------------------------------------- lock settings

    /** The time zones the settings screen offers (name, display_name). */
    public static final String[] TIMEZONES = {"Europe/Berlin", "Europe/London", "America/New_York", "Asia/Tokyo"};

    /** The owner's lock, or null. */
    private Map<String, Object> ownLock(Req r) {
        Map<String, Object> lock = locks().get(r.param("lock"));
        return lock != null && OWNER.equals(String.valueOf(links(lock).getOrDefault(r.user, obj()).get("role"))) ? lock : null;
    }

    /** {"name"?, "timezone"?} for a lock the caller owns. */
    private Reply editLock(Req r) {
        Map<String, Object> lock = ownLock(r);
        if (lock == null) return Reply.error(404, "no such lock");
        String name = str(r.json(), "name"), timezone = str(r.json(), "timezone");
        if (name != null) lock.put("name", name);
        if (timezone != null) lock.put("timezone", timezone);
        return Reply.json(obj());
    }

    private Reply deleteLock(Req r) {
        if (ownLock(r) == null) return Reply.error(404, "no such lock");
        locks().remove(r.param("lock"));
        return Reply.json(obj());
    }

    private Reply timezones(Req r) {
        List<Object> list = new ArrayList<>();
        for (String zone : TIMEZONES) list.add(obj("name", zone, "display_name", zone.substring(zone.indexOf('/') + 1).replace('_', ' ')));
        return Reply.json(list);
    }

    /** The lock's time zone as DevicesV1Api reads it: the offset now and the next transitions, in seconds. */
    private Reply timezoneInformation(Req r) {
        Map<String, Object> lock = locks().get(r.param("lock"));
        if (lock == null || !links(lock).containsKey(r.user)) return Reply.error(404, "no such lock");
        java.time.zone.ZoneRules rules = java.time.ZoneId.of((String) lock.get("timezone")).getRules();
        java.time.Instant now = java.time.Instant.now();
        List<Object> transitions = new ArrayList<>();
        for (java.time.zone.ZoneOffsetTransition t = rules.nextTransition(now); t != null && transitions.size() < 4; t = rules.nextTransition(t.getInstant())) {
            transitions.add(obj("unix_timestamp", t.getInstant().getEpochSecond(), "offset", t.getOffsetAfter().getTotalSeconds()));
        }
        return Reply.json(obj("offset", rules.getOffset(now).getTotalSeconds(), "transitions", transitions));
    }

    /** {version, url}: the newest firmware for the device (lock field latest_firmware), on the host asked. */
    private Reply latestFirmware(Req r) {
        Map<String, Object> lock = locks().get(r.param("lock"));
        if (lock == null) return Reply.error(404, "no such device");
        String version = (String) lock.getOrDefault("latest_firmware", lock.get("firmware_version"));
        return Reply.json(obj("version", version, "url", "https://" + r.header("Host") + "/fw/" + version + ".zip"));
    }

    /** A firmware zip as Nordic's DFU reads it: manifest.json, application.dat and application.bin. */
    public static byte[] firmwareZip(String version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
            for (String[] entry : new String[][] {{"manifest.json", manifest}, {"application.dat", "init " + version}, {"application.bin", "firmware " + version}}) {
                java.util.zip.ZipEntry zipEntry = new java.util.zip.ZipEntry(entry[0]);
                zipEntry.setTime(0);   // the same bytes for the same version, whenever it is made
                zip.putNextEntry(zipEntry);
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private Reply firmwareFile(Req r) {
        String file = r.param("file");
        if (!file.endsWith(".zip")) return Reply.error(404, "no such file");
        return new Reply(200, null, firmwareZip(file.substring(0, file.length() - 4)));
    }

    // ---------------------------------------------------------------- install a lock

    /** The lock whose serial equals serial but for case (V3 serials arrive upper or lower case), or null. */
    private Map<String, Object> lockIgnoringCase(String serial) {
        for (Map<String, Object> lock : locks().values()) if (serial.equalsIgnoreCase((String) lock.get("serial"))) return lock;
        return null;
    }

    /** InstallLock2Activity: {"devices":"[{\"serial_number\":..}]"} (an array inside a string) -> enrolled flag and product of each. */
    private Reply discoveries(Req r) {
        JsonElement devices = r.json().get("devices");
        if (devices != null && devices.isJsonPrimitive()) devices = JsonParser.parseString(devices.getAsString());
        if (devices == null || !devices.isJsonArray()) return Reply.error(400, "devices missing");
        List<Object> out = new ArrayList<>();
        for (JsonElement d : devices.getAsJsonArray()) {
            String serial = str(d.getAsJsonObject(), "serial_number");
            String product = products().get(serial.toUpperCase());
            if (product == null) continue;   // not a device this server knows
            out.add(obj("serial_number", serial, "enrolled", lockIgnoringCase(serial) != null,
                    "product", obj("name", product, "type", product)));
        }
        return Reply.json(obj("devices", out));
    }

    /** ScannedDMIDevice.enrollDevice, step 1: 409 if the device is enrolled already, 404 if unknown. */
    private Reply enrollmentToken(Req r) {
        String serial = r.param("serial");
        if (!products().containsKey(serial.toUpperCase())) return Reply.error(404, "unknown device");
        if (lockIgnoringCase(serial) != null) return Reply.error(409, "device is enrolled");
        byte[] token = new byte[32];
        RANDOM.nextBytes(token);
        enrolments().put(serial.toUpperCase(), obj("user", r.user, "token", b64(token)));
        return Reply.json(obj("enrollment_token", b64(token)));
    }

    /**
     * Step 2: the lock's enrollment result token (its serial, then the enrollment token: the lock
     * stand-in's form) for the confirmation token, which carries to the lock the advertising key
     * and the login token issued now. The device becomes the caller's V3 lock, named by its serial
     * until the name is set.
     */
    private Reply enrollmentConfirmation(Req r) {
        String serial = r.param("serial"), result = str(r.json(), "enrollment_result_token");
        Map<String, Object> enrolment = enrolments().get(serial.toUpperCase());
        if (enrolment == null || !r.user.equals(enrolment.get("user"))) return Reply.error(403, "no enrolment started");
        byte[] token = Base64.getDecoder().decode((String) enrolment.get("token"));
        byte[] resultBytes = Base64.getMimeDecoder().decode(result == null ? "" : result);
        if (resultBytes.length != 6 + token.length || !Arrays.equals(Arrays.copyOfRange(resultBytes, 6, resultBytes.length), token))
            return Reply.error(400, "enrollment_result_token does not fit");
        enrolments().remove(serial.toUpperCase());
        byte[] loginToken = new byte[48], advertisingKey = new byte[16];
        RANDOM.nextBytes(loginToken);
        RANDOM.nextBytes(advertisingKey);
        addV3Lock(r.user, serial, serial, products().get(serial.toUpperCase()), loginToken, advertisingKey);
        byte[] confirmation = Arrays.copyOf(advertisingKey, 16 + loginToken.length);
        System.arraycopy(loginToken, 0, confirmation, 16, loginToken.length);
        return Reply.json(obj("enrollment_confirmation_token", b64(confirmation)));
    }

    /** Step 3, {"name"}: renames the device; only its owner may. */
    private Reply updateDevice(Req r) {
        Map<String, Object> lock = lockIgnoringCase(r.param("serial"));
        if (lock == null) return Reply.error(404, "no such device");
        if (!OWNER.equals(roleOn((String) lock.get("serial"), r.user))) return Reply.error(403, "not your device");
        String name = str(r.json(), "name");
        if (name != null) lock.put("name", name);
        return Reply.json(obj());
    }

    /** ScannedMWMDevice.enrollDevice: {slek, mcu, alias, rf, designid} -> the caller's V2 lock; 409 if it exists. */
    private Reply createV2Lock(Req r) {
        String mac = r.param("mac");
        JsonObject b = r.json();
        if (locks().containsKey(mac)) return Reply.error(409, "lock exists");
        if (str(b, "slek") == null || str(b, "alias") == null) return Reply.error(400, "slek or alias missing");
        byte[] payload = new byte[48], plek = new byte[16], advertisingKey = new byte[16];
        RANDOM.nextBytes(payload);
        RANDOM.nextBytes(plek);
        RANDOM.nextBytes(advertisingKey);
        Map<String, Object> lock = addV2Lock(r.user, mac, str(b, "alias"), (int) num(b, "designid", 0), payload, plek, advertisingKey);
        lock.put("mcu", str(b, "mcu"));
        lock.put("rf", str(b, "rf"));
        lock.put("slek", str(b, "slek"));
        return Reply.json(obj());
    }

    /** DevicesV1Api.getLoginTokensAsync: a login token for each V3 device linked to the caller. */
    private Reply loginTokens(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> lock : locks().values()) {
            Map<String, Object> link = links(lock).get(r.user);
            if (link == null || !Integer.valueOf(3).equals(lock.get("version"))) continue;
            List<Object> permissions = new ArrayList<>();
            for (String p : OWNER.equals(link.get("role")) ? new String[] {"afi_lock_configure", "afi_disenroll", "afi_time_update"} : new String[] {"afi_time_update"})
                permissions.add(obj("name", p));
            out.add(obj("device", obj("serial_number", lock.get("serial"), "name", lock.get("name"), "device_type", lock.get("product")),
                    "metadata", obj("permissions", permissions),
                    "broadcast_key", lock.get("advertising_key"), "blob", lock.get("login_token")));
        }
        return Reply.json(out);
    }

    /** The locks paired with a bridge the caller holds: [{"device":{"serial_number"}}]. */
    private Reply pairedDevices(Req r) {
        Map<String, Object> bridge = lockIgnoringCase(r.param("serial"));
        if (bridge == null || links(bridge).get(r.user) == null) return Reply.error(404, "no such bridge");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> lock : locks().values())
            if (bridge.get("serial").equals(lock.get("parent"))) out.add(obj("device", obj("serial_number", lock.get("serial"))));
        return Reply.json(out);
    }

    /** {"serial_number": lock}: pairs a lock with the bridge; the caller must own both. */
    private Reply addPairedDevice(Req r) {
        Map<String, Object> bridge = lockIgnoringCase(r.param("serial")), lock = lockIgnoringCase(String.valueOf(str(r.json(), "serial_number")));
        if (bridge == null || lock == null) return Reply.error(404, "no such device");
        if (!OWNER.equals(links(bridge).getOrDefault(r.user, obj()).get("role")) || !OWNER.equals(links(lock).getOrDefault(r.user, obj()).get("role")))
            return Reply.error(403, "not your device");
        lock.put("parent", bridge.get("serial"));
        return Reply.json(obj());
    }

    // ---------------------------------------------------------------- lock log, account, domain users and groups

    /** A user of admin's domain, with role "AL" or "U" (as the app's invite screens create them). */
    public void addDomainUser(String admin, String user, String password, String role) {
        synchronized (state) {
            putUser(user, password);
            users().get(user).put("role", role);
            users().get(user).put("domain", users().get(admin).get("domain"));
        }
    }

    /** Copy of the group's members (user -> role) in domain, or null if there is no such group. */
    @SuppressWarnings("unchecked")
    public Map<String, String> groupMembersOf(String domain, String group) {
        synchronized (state) {
            Map<String, Object> g = groupTable().getOrDefault(domain, Map.of()).get(group);
            return g == null ? null : new LinkedHashMap<>((Map<String, String>) g.get("members"));
        }
    }

    /** The lock whose serial equals id, ignoring case (the app posts upper case, reads as the key has it). */
    private Map<String, Object> lockById(String id) {
        for (Map<String, Object> lock : locks().values()) if (((String) lock.get("serial")).equalsIgnoreCase(id)) return lock;
        return null;
    }

    /** ActionReceiver/WidgetService.sendlog: {"log":{mac,eventid,...,locktime}}; stored as the caller's entry. */
    private Reply postActivity(Req r) {
        Map<String, Object> lock = lockById(r.param("serial"));
        if (lock == null || !links(lock).containsKey(r.user)) return Reply.error(404, "no such lock");
        JsonObject log = r.json().has("log") && r.json().get("log").isJsonObject() ? r.json().getAsJsonObject("log") : new JsonObject();
        activityLog().computeIfAbsent(((String) lock.get("serial")).toUpperCase(), k -> new ArrayList<>())
                .add(obj("timestamp", num(log, "locktime", System.currentTimeMillis() / 1000), "user", r.user,
                        "entry", obj("eventid", num(log, "eventid", 0))));
        return Reply.json(obj());
    }

    /** locklogActivity: {"activities":[...]}; 404 unless the caller owns the lock (only owners' keys have the log permission). */
    private Reply activities(Req r) {
        Map<String, Object> lock = lockById(r.param("serial"));
        if (lock == null || !OWNER.equals(roleOn((String) lock.get("serial"), r.user))) return Reply.error(404, "no permission");
        return Reply.json(obj("activities", activityLog().getOrDefault(((String) lock.get("serial")).toUpperCase(), List.of())));
    }

    /** The user himself or the admin of his domain may read, change and delete him. */
    private Map<String, Object> userFor(Req r) {
        Map<String, Object> u = users().get(r.param("user"));
        return u != null && (r.param("user").equals(r.user) || r.user.equals(u.get("domain"))) ? u : null;
    }

    /** useraccount: ua_userinfo {user, mail}. */
    private Reply getUser(Req r) {
        Map<String, Object> u = userFor(r);
        return u == null ? Reply.error(404, "no such user") : Reply.json(obj("user", r.param("user"), "mail", u.get("mail")));
    }

    /** useraccount: {"mail"} or {"mail","password"}. */
    private Reply changeUser(Req r) {
        Map<String, Object> u = userFor(r);
        if (u == null) return Reply.error(404, "no such user");
        if (str(r.json(), "mail") != null) u.put("mail", str(r.json(), "mail"));
        if (str(r.json(), "password") != null) u.put("password", str(r.json(), "password"));
        return Reply.json(obj());
    }

    /** useraccount (own account), usersindomain (a user of the domain): the user, his tokens, lock links and group memberships go. */
    private Reply deleteUser(Req r) {
        String user = r.param("user");
        if (userFor(r) == null) return Reply.error(404, "no such user");
        users().remove(user);
        tokens().values().removeIf(user::equals);
        refreshTokens().values().removeIf(user::equals);
        for (Map<String, Object> lock : locks().values()) links(lock).remove(user);
        for (Map<String, Map<String, Object>> domain : groupTable().values())
            for (Map<String, Object> g : domain.values()) ((Map<?, ?>) g.get("members")).remove(user);
        return Reply.json(obj());
    }

    private Object domainOf(String user) { return users().get(user).get("domain"); }

    /** usersindomain, addusertogroup: {user: mc_userindomain{user, role, name, type}} of the caller's domain. */
    private Reply domainUsers(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        users().forEach((name, u) -> {
            if (domainOf(r.user).equals(u.get("domain"))) out.put(name, obj("user", name, "role", u.get("role"), "name", "", "type", "user"));
        });
        return Reply.json(out);
    }

    private Map<String, Map<String, Object>> groupsOf(Req r) {
        return groupTable().computeIfAbsent((String) domainOf(r.user), k -> new LinkedHashMap<>());
    }

    /** usergroups: {name: {name, type}}. */
    private Reply groups(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        groupsOf(r).forEach((name, g) -> out.put(name, obj("name", name, "type", g.get("type"))));
        return Reply.json(out);
    }

    /** usergroups: {"type":"users"}; 409 if the domain has the group. */
    private Reply createGroup(Req r) {
        String name = r.param("group"), type = str(r.json(), "type");
        if (groupsOf(r).containsKey(name)) return Reply.error(409, "group exists");
        groupsOf(r).put(name, obj("name", name, "type", type == null ? "users" : type, "members", new LinkedHashMap<String, String>()));
        return Reply.json(obj());
    }

    private Reply deleteGroup(Req r) {
        return groupsOf(r).remove(r.param("group")) == null ? Reply.error(404, "no such group") : Reply.json(obj());
    }

    /** editusergroup: ug_groupmembers {"members": "<JSON text of [{user, role}]>"}. */
    @SuppressWarnings("unchecked")
    private Reply groupMembers(Req r) {
        Map<String, Object> g = groupsOf(r).get(r.param("group"));
        if (g == null) return Reply.error(404, "no such group");
        List<Object> members = new ArrayList<>();
        ((Map<String, String>) g.get("members")).forEach((user, role) -> members.add(obj("user", user, "role", role)));
        return Reply.json(obj("members", GSON.toJson(members)));
    }

    /** addusertogroup: {"users":"<one user name>"}; 422 if he is not a user of the domain. */
    @SuppressWarnings("unchecked")
    private Reply addGroupMember(Req r) {
        Map<String, Object> g = groupsOf(r).get(r.param("group")), u = users().get(str(r.json(), "users"));
        if (g == null) return Reply.error(404, "no such group");
        if (u == null || !domainOf(r.user).equals(u.get("domain"))) return Reply.error(422, "user does not exist");
        ((Map<String, Object>) g.get("members")).put(str(r.json(), "users"), u.get("role"));
        return Reply.json(obj());
    }

    private Reply removeGroupMember(Req r) {
        Map<String, Object> g = groupsOf(r).get(r.param("group"));
        if (g == null || ((Map<?, ?>) g.get("members")).remove(r.param("user")) == null) return Reply.error(404, "no such member");
        return Reply.json(obj());
    }

    // ---------------------------------------------------------------- lock users
    // A lock's links: "links" user -> link, "groupLinks" group -> link; a link is {role, remote,
    // watch, interval, timezone, start, end (unix s, "0" = permanent), weekdays ("mon fri"),
    // dailystart, dailyend ("HH:mm")}; groups are the domain groups' groupTable. Airbnb: a user's "airbnb" is
    // "OK" (connected) or "expired", its "airbnb_listings" [{id, name, picture_url}]; a lock's
    // "airbnb_listing" is the listing id it is linked with.

    /** airbnb listing id -> reservations [{confirmation_code, start_date, end_date, guest_email}] */
    private Map<String, List<Map<String, Object>>> reservations() { return table("reservations", HashMap::new); }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> links(Map<String, Object> lock, boolean groups) {
        return groups ? (Map<String, Map<String, Object>>) lock.computeIfAbsent("groupLinks", k -> new LinkedHashMap<>()) : links(lock);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> watchers(Map<String, Object> lock) {
        return (Map<String, String>) lock.computeIfAbsent("watchers", k -> new LinkedHashMap<>());
    }

    /** A user group in the domain of admin (as usergroups creates it). */
    public void addGroup(String admin, String group) {
        synchronized (state) {
            groupTable().computeIfAbsent((String) users().get(admin).get("domain"), k -> new LinkedHashMap<>())
                    .put(group, obj("name", group, "type", "users", "members", new LinkedHashMap<String, String>()));
        }
    }

    /** Gives the group permanent access to the lock; returns the live link. */
    public Map<String, Object> linkGroup(String serial, String group) {
        synchronized (state) {
            Map<String, Object> link = obj("role", GUEST, "start", "0");
            links(locks().get(serial), true).put(group, link);
            return link;
        }
    }

    /** Copy of the user's (or group's) link to the lock, or null. */
    public Map<String, Object> linkOf(String serial, String userOrGroup, boolean group) {
        synchronized (state) {
            Map<String, Object> link = links(locks().get(serial), group).get(userOrGroup);
            return link == null ? null : new LinkedHashMap<>(link);
        }
    }

    /** The users watched on the lock (the names as the app shows them), by watchuser. */
    public Collection<String> watchedUsers(String serial) {
        synchronized (state) { return new ArrayList<>(watchers(locks().get(serial)).values()); }
    }

    /** Connects user's airbnb account (tokenValid false: its token has expired) and lists the lock as listingId. */
    public void connectAirbnb(String user, String serial, String listingId, boolean tokenValid) {
        synchronized (state) {
            users().get(user).put("airbnb", tokenValid ? "OK" : "expired");
            locks().get(serial).put("airbnb_listing", listingId);
        }
    }

    /** A listing of user's airbnb account (connected, if it wasn't): the settings screen's airbnb rows. */
    public void addAirbnbListing(String user, String id, String name, String pictureUrl) {
        synchronized (state) {
            users().get(user).putIfAbsent("airbnb", "OK");
            listings(user).add(obj("id", id, "name", name, "picture_url", pictureUrl));
        }
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> listings(String user) {
        return (List<Map<String, Object>>) users().get(user).computeIfAbsent("airbnb_listings", k -> new ArrayList<>());
    }

    /** A booking of the listing, start and end in unix seconds. */
    public void addReservation(String listingId, String code, String guestEmail, long start, long end) {
        synchronized (state) {
            reservations().computeIfAbsent(listingId, k -> new ArrayList<>()).add(obj("confirmation_code", code,
                    "start_date", String.valueOf(start), "end_date", String.valueOf(end), "guest_email", guestEmail));
        }
    }

    /** The lock, if the caller is an admin ("AL") of it; else null (the app's "no permission" 404). */
    private Map<String, Object> adminLock(Req r) {
        Map<String, Object> lock = locks().get(r.param("serial"));
        Map<String, Object> link = lock == null ? null : links(lock).get(r.user);
        return link != null && OWNER.equals(link.get("role")) ? lock : null;
    }

    /** {password, role}: a new user in the caller's domain; 409 if the name is taken. */
    private Reply createUser(Req r) {
        String user = r.param("user"), password = str(r.json(), "password"), role = str(r.json(), "role");
        if (!OWNER.equals(users().get(r.user).get("role"))) return Reply.error(403, "not an admin");
        if (password == null || password.isEmpty()) return Reply.error(400, "password missing");
        if (users().containsKey(user)) return Reply.error(409, "user exists");
        users().put(user, obj("password", password, "mail", user, "role", OWNER.equals(role) ? OWNER : GUEST, "domain", domainOf(r.user)));
        return Reply.json(obj());
    }

    /** Grants (or changes) a user's access; the link's role is the user's own ("AL" admin, "U" guest). 422: no such user. */
    private Reply inviteUser(Req r) {
        Map<String, Object> lock = adminLock(r), user = users().get(r.param("user"));
        if (lock == null) return Reply.error(404, "no permission");
        if (user == null) return Reply.error(422, "user does not exist");
        Map<String, Object> link = links(lock).computeIfAbsent(r.param("user"), k -> obj("remote", 0, "watch", 0));
        link.put("role", user.get("role"));
        schedule(link, r.json());
        return Reply.json(obj());
    }

    /** Grants (or changes) a group's access; 422: no such group in the caller's domain. */
    private Reply inviteGroup(Req r) {
        Map<String, Object> lock = adminLock(r);
        if (lock == null) return Reply.error(404, "no permission");
        if (!groupsOf(r).containsKey(r.param("group"))) return Reply.error(422, "no such group");
        schedule(links(lock, true).computeIfAbsent(r.param("group"), k -> obj("role", GUEST)), r.json());
        return Reply.json(obj());
    }

    /** The schedule fields replace the old ones; watch, remote and interval are kept when not sent. */
    private static void schedule(Map<String, Object> link, JsonObject body) {
        link.put("start", String.valueOf(num(body, "start", 0)));
        link.put("end", String.valueOf(num(body, "end", 0)));
        for (String key : new String[] {"weekdays", "dailystart", "dailyend"}) link.put(key, Objects.requireNonNullElse(str(body, key), ""));
        for (String key : new String[] {"watch", "remote"}) if (body.has(key)) link.put(key, (int) num(body, key, 0));
        for (String key : new String[] {"interval", "timezone"}) if (body.has(key)) link.put(key, str(body, key));
    }

    /** {"links":[lu_activity]}: users (with user) or groups (with name) of the lock. 404: no permission. */
    private Reply lockLinks(Req r, boolean groups) {
        Map<String, Object> lock = adminLock(r);
        if (lock == null) return Reply.error(404, "no permission");
        List<Object> out = new ArrayList<>();
        links(lock, groups).forEach((name, l) -> out.add(obj("user", groups ? null : name, "name", groups ? name : null,
                "type", groups ? "group" : "user", "role", l.get("role"), "start", l.getOrDefault("start", "0"),
                "end", l.getOrDefault("end", "0"), "weekdays", l.getOrDefault("weekdays", ""),
                "dailystart", l.getOrDefault("dailystart", ""), "dailyend", l.getOrDefault("dailyend", ""),
                "remote", l.getOrDefault("remote", 0), "interval", l.getOrDefault("interval", "86400"))));
        return Reply.json(obj("links", out));
    }

    private Reply revoke(Req r, boolean group) {
        Map<String, Object> lock = adminLock(r);
        if (lock == null) return Reply.error(404, "no permission");
        if (links(lock, group).remove(r.param(group ? "group" : "user")) == null) return Reply.error(404, "no such link");
        return Reply.json(obj());
    }

    /** POST /?cmd=airbnb.authenticate|isassociated|reservations|listings|associate|disassociate&idu=<user>&idp=<password>&lock=<serial>[&listing_id=]. */
    private Reply airbnb(Req r) {
        Map<String, String> q = new HashMap<>();
        String query = r.exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String user = q.get("idu"), cmd = String.valueOf(q.get("cmd"));
        if (!passwordMatches(user, q.get("idp"))) return Reply.error(401, "invalid credentials");
        boolean connected = "OK".equals(users().get(user).get("airbnb"));
        Map<String, Object> lock = locks().get(q.get("lock"));
        switch (cmd) {
            case "airbnb.authenticate":
                return Reply.json(obj("response", connected ? "OK" : "https://www.airbnb.example/oauth2/auth?state=" + q.get("lock")));
            case "airbnb.isassociated":
                Object listing = lock == null ? null : lock.get("airbnb_listing");
                return Reply.json(obj("response", obj("airbnb", obj("listing_id", listing == null ? "0" : listing))));
            case "airbnb.reservations":
                if (!connected) return Reply.json(obj("result", obj("error_no", 2)));
                return Reply.json(obj("response", reservations().getOrDefault(q.get("listing_id"), List.of())));
            case "airbnb.listings":
                if (!connected) return Reply.json(obj("result", obj("error_no", 2)));
                return Reply.json(obj("response", listings(user)));
            case "airbnb.associate":
            case "airbnb.disassociate":
                String id = q.get("listing_id");
                Map<String, Object> link = lock == null ? null : links(lock).get(user);
                if (link == null || !OWNER.equals(link.get("role"))) return Reply.error(404, "no permission");
                if (listings(user).stream().noneMatch(l -> l.get("id").equals(id))) return Reply.error(404, "no such listing");
                if (cmd.equals("airbnb.associate")) lock.put("airbnb_listing", id);
                else lock.remove("airbnb_listing", id);
                return Reply.json(obj("response", "OK"));
            default:
                return Reply.error(400, "unknown cmd " + cmd);
        }
    }

    /** Firebase watchuser / removewatchuser: {lock, usertowatch, username, token, usertowatchalias}. */
    private Reply watchUser(Req r) {
        JsonObject body = r.json();
        Map<String, Object> lock = locks().get(str(body, "lock"));
        if (tokens().get(String.valueOf(str(body, "token"))) == null) return Reply.error(401, "unknown token");
        if (lock == null) return Reply.error(404, "no such lock");
        if (r.path.endsWith("/removewatchuser")) watchers(lock).remove(str(body, "usertowatch"));
        else watchers(lock).put(str(body, "usertowatch"), str(body, "usertowatchalias"));
        return Reply.json(obj());
    }

    // ---------------------------------------------------------------- background jobs

    /** bridge job id -> {device, operation, arguments, user, status, error} */
    private Map<String, Map<String, Object>> bridgeJobs() { return table("bridgeJobs", LinkedHashMap::new); }
    /** pushes the firebase function sent: {from, lock, lockname, event, watched} */
    private List<Map<String, Object>> pushes() { return table("pushes", ArrayList::new); }
    /** user name -> his advertisements {token, timestamp, body, template, controls:[{id}]} */
    private Map<String, List<Map<String, Object>>> adverts() { return table("adverts", HashMap::new); }
    /** advertisement token -> the response the user gave */
    private Map<String, Object> answers() { return table("answers", HashMap::new); }

    /** Pairs the (v3) lock with a bridge: its key then names the bridge as parent. */
    public void pairWithBridge(String serial, String bridge) { synchronized (state) { lock(serial).put("parent", bridge); } }

    /**
     * The bridge's radio: runs an operation ("lock", "unlock") on a lock and returns null, or an
     * error text when it can't. A JDK type, so that tests in any Robolectric sandbox can set it.
     */
    public void setBridgeRadio(java.util.function.BiFunction<String, String, String> radio) {
        synchronized (state) { state.put("bridgeRadio", radio); }
    }

    /** The jobs the bridge was given, in order. */
    public List<Map<String, Object>> bridgeJobList() { synchronized (state) { return new ArrayList<>(bridgeJobs().values()); } }

    /** The lock's activity log as the app wrote it. */
    public List<Map<String, Object>> activitiesOf(String serial) {
        synchronized (state) { return new ArrayList<>(activityLog().getOrDefault(serial.toUpperCase(), List.of())); }
    }

    public List<Map<String, Object>> pushList() { synchronized (state) { return new ArrayList<>(pushes()); } }

    /** An advertisement for user with the given controls ("ok", "cancel"). */
    public void addAdvertisement(String user, String token, String body, String template, String... controls) {
        List<Object> c = new ArrayList<>();
        for (String id : controls) c.add(obj("id", id));
        synchronized (state) {
            adverts().computeIfAbsent(user, k -> new ArrayList<>()).add(obj("token", token,
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "body", body, "template", template, "controls", c));
        }
    }

    /** The response the user gave to the advertisement, e.g. {"ok":"ok"}, or null. */
    public Object answerTo(String token) { synchronized (state) { return answers().get(token); } }

    /**
     * POST {device, operation:"afi.lock.operate", arguments:["unlock"|"lock"]} -> {"id"}. The
     * lock must be paired with a bridge and the user allowed to use it remotely; the bridge runs
     * the operation at once, so the first poll has the outcome.
     */
    @SuppressWarnings("unchecked")
    private Reply bridgeExecute(Req r) {
        JsonObject body = r.json();
        String operation = str(body, "operation");
        Map<String, Object> lock = lockById(String.valueOf(str(body, "device")));
        Map<String, Object> link = lock == null ? null : links(lock).get(r.user);
        if (link == null) return Reply.error(404, "no such device");
        if (lock.get("parent") == null || !Integer.valueOf(1).equals(link.get("remote"))) return Reply.error(403, "no remote access");
        List<String> arguments = new ArrayList<>();
        if (body.has("arguments") && body.get("arguments").isJsonArray()) body.getAsJsonArray("arguments").forEach(a -> arguments.add(a.getAsString()));
        if (String.valueOf(operation).startsWith("afi.pin-codes.")) return pinCodeJob(r.user, lock, operation, arguments);
        String error;
        if (!"afi.lock.operate".equals(operation) || arguments.size() != 1) error = "unsupported operation";
        else {
            java.util.function.BiFunction<String, String, String> radio =
                    (java.util.function.BiFunction<String, String, String>) state.get("bridgeRadio");
            error = radio == null ? "lock out of reach" : radio.apply((String) lock.get("serial"), arguments.get(0));
        }
        String id = newToken(new HashMap<>(), r.user);
        bridgeJobs().put(id, obj("id", id, "device", lock.get("serial"), "operation", operation, "arguments", arguments,
                "user", r.user, "status", error == null ? "Succeeded" : "Failed", "error", error));
        return Reply.json(obj("id", id));
    }

    /** POST {"id"} -> {"id","status":"Succeeded"|"Failed","result":{},"error"}; 404 for a job not the user's. */
    private Reply bridgePoll(Req r) {
        Map<String, Object> job = bridgeJobs().get(str(r.json(), "id"));
        if (job == null || !r.user.equals(job.get("user"))) return Reply.error(404, "no such job");
        return Reply.json(obj("id", job.get("id"), "status", job.get("status"), "result", job.getOrDefault("result", obj()), "error", job.get("error")));
    }

    /**
     * Firebase sendpushevent {username, token, lock, lockname, event}: the user is named upper-cased
     * with "." as "%2E", the token must be his; the push goes out if the lock's admin watches him.
     */
    private Reply sendPushEvent(Req r) {
        JsonObject b = r.json();
        String user = tokens().get(String.valueOf(str(b, "token")));
        if (user == null || !user.replace(".", "%2E").toUpperCase().equals(str(b, "username"))) return Reply.error(401, "unknown token");
        Map<String, Object> lock = lockById(String.valueOf(str(b, "lock")));
        if (lock == null) return Reply.error(404, "no such lock");
        pushes().add(obj("from", user, "lock", lock.get("serial"), "lockname", str(b, "lockname"), "event", str(b, "event"),
                "watched", watchers(lock).containsKey(str(b, "username"))));
        return Reply.json(obj());
    }

    /** The caller's open advertisements, a top-level array. */
    private Reply advertisements(Req r) { return Reply.json(adverts().getOrDefault(r.user, List.of())); }

    /** {"response":{"ok":"ok"}} or {"response":{"cancel":"cancel"}}: the answer is kept and the advertisement closed. */
    private Reply answerAdvertisement(Req r) {
        String token = r.param("token");
        List<Map<String, Object>> mine = adverts().getOrDefault(r.user, new ArrayList<>());
        if (!mine.removeIf(a -> token.equals(a.get("token")))) return Reply.error(404, "no such advertisement");
        answers().put(token, GSON.fromJson(r.json().get("response"), Map.class));
        return Reply.json(obj());
    }

    // ---------------------------------------------------------------- keypads and bridges

    /**
     * The bridge's radio for the PIN code jobs (afi.pin-codes.*): (lock serial, [operation,
     * arguments...]) -> the job's result ({"pin_codes":[..]}, {"rules":[..]}, {}), or null while the
     * lock does not answer: the job then stays InProgress. JDK types, as for setBridgeRadio.
     */
    public void setPinCodeRadio(java.util.function.BiFunction<String, List<String>, Map<String, Object>> radio) {
        synchronized (state) { state.put("pinCodeRadio", radio); }
    }

    @SuppressWarnings("unchecked")
    private Reply pinCodeJob(String user, Map<String, Object> lock, String operation, List<String> arguments) {
        java.util.function.BiFunction<String, List<String>, Map<String, Object>> radio =
                (java.util.function.BiFunction<String, List<String>, Map<String, Object>>) state.get("pinCodeRadio");
        List<String> request = new ArrayList<>(List.of(operation));
        request.addAll(arguments);
        Map<String, Object> result = radio == null ? null : radio.apply((String) lock.get("serial"), request);
        String id = newToken(new HashMap<>(), user);
        bridgeJobs().put(id, obj("id", id, "device", lock.get("serial"), "operation", operation, "arguments", arguments,
                "user", user, "status", result == null ? "InProgress" : "Succeeded", "error", null, "result", result == null ? obj() : result));
        return Reply.json(obj("id", id));
    }

    /** DevicesV1Api.deletePairedDeviceBySerialNumberAsync: the lock leaves the bridge; the caller must own both. */
    private Reply removePairedDevice(Req r) {
        Map<String, Object> bridge = lockIgnoringCase(r.param("serial")), lock = lockIgnoringCase(r.param("paired"));
        if (bridge == null || lock == null || !bridge.get("serial").equals(lock.get("parent"))) return Reply.error(404, "not paired");
        if (!OWNER.equals(links(bridge).getOrDefault(r.user, obj()).get("role")) || !OWNER.equals(links(lock).getOrDefault(r.user, obj()).get("role")))
            return Reply.error(403, "not your device");
        lock.put("parent", null);
        return Reply.json(obj());
    }

    /** A keypad (any V3 device) its owner deletes. */
    private Reply deleteDevice(Req r) {
        Map<String, Object> device = lockIgnoringCase(r.param("serial"));
        if (device == null) return Reply.error(404, "no such device");
        if (!OWNER.equals(roleOn((String) device.get("serial"), r.user))) return Reply.error(403, "not your device");
        locks().remove(device.get("serial"));
        return Reply.json(obj());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler { Reply handle(Req r) throws Exception; }

    private record Route(String method, Pattern path, List<String> names, boolean auth, Handler handler) {}

    private record Reply(int code, String body, byte[] raw) {
        Reply(int code, String body) { this(code, body, null); }
        static Reply json(Object o) { return new Reply(200, GSON.toJson(o)); }
        static Reply error(int code, String message) { return new Reply(code, GSON.toJson(obj("error", message))); }
    }

    private void route(String method, String template, boolean auth, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
        while (m.find()) names.add(m.group(1));
        String regex = template.replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)");
        routes.add(new Route(method, Pattern.compile(regex + "/?"), names, auth, handler));
    }

    /** One request: method, raw path, decoded path parameters, body, the Bearer token's user. */
    private static final class Req {
        final HttpExchange exchange;
        final String method, path, body;
        final Map<String, String> params = new HashMap<>();
        String user;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getRawPath();
            try (InputStream in = ex.getRequestBody()) {   // the server undoes chunked encoding
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
        String param(String name) { return params.get(name); }

        /** The body as a JSON object; empty if it is empty or not a JSON object. */
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The body as an application/x-www-form-urlencoded form (empty map for other bodies). */
        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            if (body.trim().startsWith("{")) return form;
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            return form;
        }
    }

    private HttpsServer listen() {
        String keystore = System.getProperty("standin.keystore", "target/standin/keystore.p12");
        char[] password = "changeit".toCharArray();
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");   // not a provider a test installed
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ADDRESS), 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread t = new Thread(task, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", this::serve);
            server.start();
            return server;
        } catch (BindException e) {
            throw new IllegalStateException(ADDRESS + ":443 is taken (another stand-in running?)", e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in can't listen with keystore " + keystore
                    + " (run scripts/standin-tls.sh)", e);
        }
    }

    private void serve(HttpExchange ex) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            Req r = new Req(ex);
            synchronized (state) { reply = dispatch(r); }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        System.out.println("*_* standin " + method + " " + path + " -> " + reply.code());
        synchronized (state) { log().add(method + " " + path + " " + reply.code()); }   // before the client sees the reply
        try {
            byte[] bytes = reply.raw() != null ? reply.raw() : reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
            if (reply.body() != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.code(), bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(Req r) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(r.path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method().equals(r.method)) continue;
            for (String name : route.names()) r.params.put(name, decodeSegment(m.group(name)));
            if (route.auth()) {
                String auth = r.header("Authorization");
                Matcher bearer = Pattern.compile("(?i)bearer\\s+(\\S+)").matcher(auth == null ? "" : auth.trim());
                r.user = bearer.matches() ? tokens().get(bearer.group(1)) : null;
                if (r.user == null) return Reply.error(401, "unknown token");
            }
            return route.handler().handle(r);
        }
        return Reply.error(pathKnown ? 405 : 404, "no route");
    }

    // ---------------------------------------------------------------- helpers

    /** URL-decodes one path segment; "+" stays "+" (a@b.c and a%40b.c both give a@b.c). */
    private static String decodeSegment(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String newToken(Map<String, String> table, String user) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        table.put(token, user);
        return token;
    }

    private static String b64(byte[] b) { return b == null ? null : Base64.getEncoder().encodeToString(b); }

    /** An ordered map from key/value pairs (values may be null). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A string member, numbers and booleans as their text; null if absent. */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** A number member sent as a number or as a string; def if absent or not a number. */
    static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? def : e.getAsBigDecimal().longValue();
        } catch (RuntimeException x) {
            return def;
        }
    }
}
