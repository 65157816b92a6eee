// Stand-in for the CommPortal web server and the PPS provisioning server: one HTTPS server on a
// loopback port (default https://localhost:18443) with a self-signed certificate made by keytool at
// its start. It loads the subscribers in stubs/server/data and answers the app's requests from them:
//   POST /<cust>/login, /<cust>/validatePat       form replies: session, or error=<CommPortal error>
//   /<cust>/session<S>/token, logout, data.js|data (GET reads, POST writes), voicemail.wav, fax.pdf,
//     videomessage.mp4, line/action.js, line<DN>[/call<id>]/events.js (comet long-poll),
//     line/clientlog.gif, line/logupload, saslogging/accession,
//     sentinel-sip/v1/users/sip:<user>@<domain>/<request>
//   GET /accession/login                            PPS phoneConfig XML
//
// Start: stubs/server/start.sh, or java -cp <classes> com.cysadex.stubs.cp.CommPortalServer with the
// system properties cp.port, cp.data, cp.keystore, cp.storepass, cp.newKeystore, cp.uploads,
// cp.ctdStepMs, cp.quiet. With --keystore-only it only makes the certificate; with --im-accounts it
// prints "user domain password" per IM account.
// A test may instead call start(port), then subscriber(dn) to act as a person or a remote party.
//
// The SIP network joins it to the stand-in SIP stack in the same JVM, through that stack's control
// file (the system property sip.stub.control, see stubs/sip/pjsua_stub.c): the stack's calls, as it
// appends them to <control file>.calls, go into the line's current calls and call lists; a call
// jumped to the line's own number reaches the stack as an INVITE (pull) or a BYE (push).
package com.cysadex.stubs.cp;

import static com.cysadex.stubs.cp.Json.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CommPortalServer {
    public static final int DEFAULT_PORT = 18443;
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final Pattern SESSION = Pattern.compile("(?:/[^/]+)?/session([^/]+)/(.*)");
    private static final Pattern EVENTS = Pattern.compile("line([^/]+?)(?:/call([^/]+))?/events\\.js");
    private static final Pattern SENTINEL = Pattern.compile("sentinel-sip/v1/users/sip:([^/]+)/(.+)");
    private static final byte[] GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    /** A CommPortal session: what its comet polls have been told so far. */
    static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final Subscriber subscriber;
        final Map<String, Long> seen = new HashMap<>();
        final Map<String, Integer> ctdSeen = new HashMap<>();
        volatile boolean closed;
        Session(Subscriber subscriber) { this.subscriber = subscriber; }
    }

    private static CommPortalServer current;
    private static boolean keystoreMade;

    final Map<String, Object> global;
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>(); // PAT -> {subscriber, password generation}
    final long ctdStepMs = Long.getLong("cp.ctdStepMs", 1500);
    private final java.util.concurrent.atomic.AtomicLong nextTrailId = new java.util.concurrent.atomic.AtomicLong(); // SAS analytics trails
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File uploadDir = new File(System.getProperty("cp.uploads", "target/stubs/uploads"));
    private final boolean quiet = Boolean.getBoolean("cp.quiet");
    private final int port;
    private HttpsServer https;
    private volatile String outage;
    private String sipCallsPath; // the stand-in SIP stack's call records, and how far they are read
    private long sipCallsRead;

    private CommPortalServer(int port) throws IOException {
        this.port = port;
        File dir = new File(System.getProperty("cp.data", "stubs/server/data"));
        global = map(Json.parse(Files.readString(new File(dir, "global.json").toPath())));
        File[] files = new File(dir, "subscribers").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IOException("No subscribers in " + dir.getAbsolutePath());
        java.util.Arrays.sort(files);
        for (File f : files) {
            Subscriber s = new Subscriber(this, map(Json.parse(Files.readString(f.toPath()))));
            subscribers.put(s.dn, s);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Starting and stopping, and the API for tests

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--keystore-only")) {
            System.out.println(keystore().getAbsolutePath());
            return;
        }
        if (args.length > 0 && args[0].equals("--im-accounts")) {
            for (Subscriber s : new CommPortalServer(0).subscribers.values()) {
                Map<String, Object> im = map(s.file.get("im"));
                System.out.println(str(im.get("user"), s.dn) + " " + str(im.get("domain"), "localhost") + " " + s.password());
            }
            return;
        }
        CommPortalServer server = start(Integer.getInteger("cp.port", DEFAULT_PORT));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("CommPortal/PPS stand-in on https://localhost:" + server.port + "  trustStore "
                + keystore().getAbsolutePath() + " (PKCS12, password " + storePassword() + ")");
    }

    /** Starts the server on the given port (stopping one this JVM already runs) and returns it. */
    public static synchronized CommPortalServer start(int port) throws IOException {
        if (current != null) current.stop();
        CommPortalServer s = new CommPortalServer(port);
        s.listen();
        current = s;
        return s;
    }

    public static CommPortalServer start() throws IOException { return start(Integer.getInteger("cp.port", DEFAULT_PORT)); }

    public static synchronized CommPortalServer current() { return current; }

    public synchronized void stop() {
        if (https == null) return;
        for (Session s : sessions.values()) s.closed = true;
        for (Subscriber s : subscribers.values()) s.wake();
        https.stop(0);
        https = null;
        timer.shutdownNow();
        workers.shutdownNow();
        synchronized (CommPortalServer.class) { if (current == this) current = null; }
    }

    public int port() { return port; }

    /** The subscriber with this directory number, or null. */
    public Subscriber subscriber(String dn) { return find(dn); }

    public List<Subscriber> subscribers() { return new ArrayList<>(subscribers.values()); }

    /** While set (e.g. "serviceUnavailable"), logins are refused with this error; null ends it. */
    public void setOutage(String error) { outage = error; }

    /** The PKCS12 file holding the server's key and certificate; it is also the app JVM's trustStore. */
    public static File keystoreFile() { return new File(System.getProperty("cp.keystore", "target/stubs/server.p12")); }

    public static String storePassword() { return System.getProperty("cp.storepass", "changeit"); }

    /** Makes a new self-signed certificate for localhost and 127.0.0.1 (the chat domain, in its CN for Smack), once per JVM, with keytool (-Dcp.newKeystore=false keeps an existing one). */
    static synchronized File keystore() throws IOException {
        File ks = keystoreFile();
        boolean keep = keystoreMade || !Boolean.parseBoolean(System.getProperty("cp.newKeystore", "true"));
        if (keep && ks.isFile()) return ks;
        ks.getAbsoluteFile().getParentFile().mkdirs();
        Files.deleteIfExists(ks.toPath());
        File crt = new File(ks.getPath().replaceAll("\\.p12$", "") + ".crt");
        String pass = storePassword();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        String[] common = {"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", pass};
        run(keytool, common, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keypass", pass);
        run(keytool, common, "-exportcert", "-rfc", "-alias", "localhost", "-file", crt.getPath());
        run(keytool, common, "-importcert", "-noprompt", "-alias", "localhost-trusted", "-file", crt.getPath());
        keystoreMade = true;
        return ks;
    }

    private static void run(String keytool, String[] common, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(keytool));
        cmd.addAll(List.of(args));
        cmd.addAll(List.of(common));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void listen() throws IOException {
        try {
            char[] pass = storePassword().toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore())) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            // The listener is bound to the loopback address only, so unlike the server it stands
            // in for, nothing on another machine can reach it; a client must run on this host or
            // reach it through a forwarded port.
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        https.createContext("/", this::handle);
        https.setExecutor(workers);
        https.start();
        timer.scheduleWithFixedDelay(this::sipCalls, 200, 200, TimeUnit.MILLISECONDS);
    }

    /** Reads the calls the stand-in SIP stack has added to its records since the last look. */
    private synchronized void sipCalls() {
        String control = System.getProperty("sip.stub.control");
        if (control == null) return;
        if (!(control + ".calls").equals(sipCallsPath)) {
            sipCallsPath = control + ".calls";
            sipCallsRead = 0;
            new File(sipCallsPath).deleteOnExit();
        }
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(sipCallsPath, "r")) {
            byte[] b = new byte[(int) (f.length() - sipCallsRead)];
            f.seek(sipCallsRead);
            f.readFully(b);
            String text = new String(b, StandardCharsets.UTF_8);
            text = text.substring(0, text.lastIndexOf('\n') + 1); // whole lines only
            sipCallsRead += text.getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.split("\n")) {
                String[] r = line.split(" ", 10); // account, call id, SIP Call-ID, in|out, connected|ended, began, answered, ended, status, URI
                Subscriber s = null;
                for (Subscriber sub : subscribers.values()) if (r[0].equals(str(map(sub.file.get("sip")).get("username"), sub.dn))) s = sub;
                if (s != null && r.length == 10) s.sipCall(r[1], r[2], r[3].equals("in"), r[4].equals("ended"),
                        Long.parseLong(r[5]), Long.parseLong(r[6]), Long.parseLong(r[7]), Integer.parseInt(r[8]), r[9]);
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof java.io.FileNotFoundException)) e.printStackTrace();
        }
    }

    /** Asks the stand-in SIP stack for what the network sends this device (lines of its control file). */
    void sipControl(String lines) {
        String control = System.getProperty("sip.stub.control");
        if (control == null) return;
        try (java.io.FileWriter out = new java.io.FileWriter(control, true)) {
            out.write(lines + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void later(long ms, Runnable r) { timer.schedule(r, ms, TimeUnit.MILLISECONDS); }

    // ------------------------------------------------------------------------------------------
    // Subscribers, numbers, tokens

    private Subscriber find(String number) {
        if (number == null) return null;
        for (Subscriber s : subscribers.values()) if (sameNumber(number, s.dn)) return s;
        Subscriber s = findByEmail(number);
        return s != null && bool(map(s.data.get("Msph_Subscriber_BaseInformation")).get("AllowEmailLogin")) ? s : null;
    }

    Subscriber findByEmail(String email) {
        if (email == null || !email.contains("@")) return null;
        for (Subscriber s : subscribers.values()) {
            if (email.equalsIgnoreCase(str(map(s.data.get("Msph_Subscriber_BaseInformation")).get("SecurityAddress"), ""))) return s;
        }
        return null;
    }

    /** Same directory number, ignoring formatting and a leading country code 1. */
    static boolean sameNumber(String a, String b) {
        String x = a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
        return !x.isEmpty() && (x.equals(y) || x.equals("1" + y) || y.equals("1" + x));
    }

    private Subscriber tokenOwner(String token) {
        Object[] t = token == null ? null : tokens.get(token);
        if (t == null) return null;
        Subscriber s = (Subscriber) t[0];
        synchronized (s) { return s.passwordGeneration == (Integer) t[1] ? s : null; }
    }

    /** The business-group directory: every subscriber line in the group, then the group's other lines. */
    List<Object> businessGroupLines(String group) {
        List<Object> out = new ArrayList<>();
        if (group.isEmpty()) return out;
        for (Subscriber s : subscribers.values()) {
            if (group.equals(s.businessGroup())) {
                out.add(obj("Name", str(map(s.data.get("Msrb_Subscriber_BaseInformation")).get("SubscriberName"), s.dn),
                        "DirectoryNumber", s.dn, "IntercomDialingCode", str(s.file.get("intercom"), "")));
            }
        }
        for (Object line : list(map(map(global.get("businessGroups")).get(group)).get("lines"))) out.add(copy(line));
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        int[] code = {500};
        try {
            sipCalls(); // the network has recorded a call's end before the device's next request
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Matcher m;
            if (path.equals("/accession/login")) code[0] = pps(ex, q);
            else if ((m = SESSION.matcher(path)).matches()) code[0] = session(ex, m.group(1), m.group(2), q);
            else if (path.matches("(/[^/]+)?/login")) code[0] = login(ex);
            else if (path.matches("(/[^/]+)?/validatePat")) code[0] = validatePat(ex, q);
            else code[0] = send(ex, 404, "text/plain", "Not found");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            if (!quiet) System.out.println("[cp] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code[0]);
            ex.close();
        }
    }

    private int login(HttpExchange ex) throws IOException {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (outage != null) return send(ex, 503, FORM, "error=" + outage);
        String pw = f.get("Password"), token = f.get("Encrypted");
        Subscriber s;
        String error = null;
        if (pw == null && token != null) {
            s = tokenOwner(token);
            if (s == null) error = "expiredToken";
        } else if (pw == null || f.get("DirectoryNumber") == null) {
            return send(ex, 403, FORM, "error=invalidParameters");
        } else {
            s = find(f.get("DirectoryNumber"));
            error = s == null ? "authenticationFailed" : checkPassword(s, pw);
        }
        if (error == null && bool(s.file.get("blocked"))) error = "accountBlocked";
        if (error != null) return send(ex, 403, FORM, "error=" + error);
        Session session = new Session(s);
        sessions.put(session.id, session);
        return send(ex, 200, FORM, "session=" + session.id + "&DirectoryNumber=" + s.dn);
    }

    /** Counts wrong passwords; after maxLoginFailures the line is locked for loginLockoutSeconds. */
    private String checkPassword(Subscriber s, String pw) {
        long max = num(global.get("maxLoginFailures"), 5), now = System.currentTimeMillis();
        synchronized (s) {
            if (s.loginFailures >= max && now < s.lockedUntil) return "retryLimitExceeded";
            if (s.loginFailures >= max) s.loginFailures = 0;
            if (pw.equals(s.password())) { s.loginFailures = 0; return null; }
            if (++s.loginFailures < max) return "authenticationFailed";
            s.lockedUntil = now + 1000 * num(global.get("loginLockoutSeconds"), 60);
            return "retryLimitExceeded";
        }
    }

    private int validatePat(HttpExchange ex, Map<String, String> q) throws IOException {
        ex.getRequestBody().readAllBytes();
        Subscriber s = tokenOwner(q.get("Encrypted"));
        boolean ok = s != null && (q.get("DirectoryNumber") == null || sameNumber(q.get("DirectoryNumber"), s.dn));
        return ok ? send(ex, 200, "text/plain", "OK") : send(ex, 403, FORM, "error=expiredToken");
    }

    private int pps(HttpExchange ex, Map<String, String> q) throws IOException {
        String number = q.get("DirectoryNumber"), pw = q.get("Password"), token = q.get("Encrypted");
        Subscriber s = find(number);
        String reason = null;
        if (number == null || number.isEmpty()) reason = "MissingUsername";
        else if ((pw == null || pw.isEmpty()) && (token == null || token.isEmpty())) reason = "MissingParameter";
        else if (s == null) reason = "AuthFailed";
        else if (bool(s.file.get("blocked"))) reason = "SubscriberBlocked";
        else if (pw != null && !pw.isEmpty() ? !pw.equals(s.password()) : tokenOwner(token) != s) reason = "AuthFailed";
        String xml = reason == null ? Pps.config(s, "https://localhost:" + port + "/accession/login") : Pps.failure(reason);
        return send(ex, 200, "text/xml; charset=UTF-8", xml);
    }

    private int session(HttpExchange ex, String id, String rest, Map<String, String> q) throws Exception {
        Session session = sessions.get(id);
        if (session == null) return send(ex, 404, "text/plain", "No such session");
        Subscriber s = session.subscriber;
        boolean post = ex.getRequestMethod().equals("POST");
        byte[] body = ex.getRequestBody().readAllBytes();
        Matcher m;
        switch (rest) {
            case "token": {
                String token = UUID.randomUUID().toString().replace("-", "");
                synchronized (s) { tokens.put(token, new Object[] {s, s.passwordGeneration}); }
                return sendJson(ex, 200, obj("token", obj("Encrypted", token)));
            }
            case "logout":
                sessions.remove(id);
                session.closed = true;
                s.wake();
                return send(ex, 200, "text/plain", "OK");
            case "data.js":
            case "data":
                return post ? write(ex, s, new String(body, StandardCharsets.UTF_8)) : read(ex, s, ex.getRequestURI().getRawQuery());
            case "voicemail.wav":
            case "fax.pdf":
            case "videomessage.mp4": {
                byte[] b = s.body(rest, q.getOrDefault("id", ""), "Trash".equals(q.get("folder")), "true".equals(q.get("markAsRead")));
                if (b == null) return send(ex, 400, FORM, "error=noSuchObject");
                String type = rest.endsWith(".wav") ? "audio/wav" : rest.endsWith(".pdf") ? "application/pdf" : "video/mp4";
                return send(ex, 200, type, b);
            }
            case "line/action.js":
                return sendJson(ex, 200, action(s, map(Json.parse(q.getOrDefault("request", "{}")))));
            case "line/clientlog.gif":
                synchronized (s) { s.clientLogs.add(q.getOrDefault("ContextInfo", "")); }
                return send(ex, 200, "image/gif", GIF);
            case "saslogging/accession": // service analytics, when the PPS data turns them on
                synchronized (s) { s.analytics.add(new String(body, StandardCharsets.UTF_8)); }
                List<Object> trailIds = new ArrayList<>(); // one per trail sent: its own ID, else a new one
                for (Object t : list(map(Json.parse(new String(body, StandardCharsets.UTF_8))).get("trails"))) {
                    trailIds.add(num(map(t).get("trailID"), nextTrailId.incrementAndGet()));
                }
                return sendJson(ex, 200, obj("trailIDs", trailIds));
            case "line/logupload": {
                File f = new File(new File(uploadDir, s.dn), new File(q.getOrDefault("filename", "upload.bin")).getName());
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                synchronized (s) { s.uploads.add(f.getPath()); }
                return send(ex, 200, "text/plain", "OK");
            }
            default:
        }
        if ((m = EVENTS.matcher(rest)).matches()) return events(ex, session, m.group(1), m.group(2), q);
        if (post && (m = SENTINEL.matcher(rest)).matches()) return sentinel(ex, s, m.group(1), m.group(2), new String(body, StandardCharsets.UTF_8));
        return send(ex, 404, "text/plain", "Not found");
    }

    /** data.js GET: data=<type>[%3F<params>],... answered as {"data":[{dataType, objectIdentity, data|errors}]}. */
    private int read(HttpExchange ex, Subscriber s, String rawQuery) throws IOException {
        List<Object> out = new ArrayList<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.startsWith("data=")) continue;
            for (String raw : pair.substring(5).split(",")) {
                String item = URLDecoder.decode(raw, StandardCharsets.UTF_8);
                int qm = item.indexOf('?');
                String name = qm < 0 ? item : item.substring(0, qm);
                Map<String, String> params = qm < 0 ? new LinkedHashMap<>() : pairs(item.substring(qm + 1), false);
                Map<String, Object> entry = obj("dataType", name, "objectIdentity", new LinkedHashMap<>(params));
                try {
                    entry.put("data", s.read(name, params));
                } catch (Subscriber.Refused r) {
                    entry.put("errors", new ArrayList<>(List.of(obj("type", r.type))));
                }
                out.add(entry);
            }
        }
        return sendJson(ex, 200, obj("data", out));
    }

    /** data.js POST: {"data":[{"data":X,"dataType":"<type>[?params]"}]}; a refused write gets 400 with its updateErrors. */
    private int write(HttpExchange ex, Subscriber s, String body) throws IOException {
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            return send(ex, 400, "text/plain", e.getMessage());
        }
        for (Object o : list(map(parsed).get("data"))) {
            String type = str(map(o).get("dataType"), "");
            int qm = type.indexOf('?');
            Map<String, Object> refused = s.write(qm < 0 ? type : type.substring(0, qm),
                    qm < 0 ? new LinkedHashMap<>() : pairs(type.substring(qm + 1), true), map(o).get("data"));
            if (refused != null) return sendJson(ex, 400, refused);
        }
        return sendJson(ex, 200, obj("data", new ArrayList<>()));
    }

    private Map<String, Object> action(Subscriber s, Map<String, Object> req) {
        String type = str(req.get("objectType"), "");
        try {
            switch (type) {
                case "MakeCall": {
                    String from = str(req.get("callingDevice"), "");
                    String id = s.makeCall(from, str(req.get("calledDirectoryNumber"), ""));
                    return obj("objectType", "MakeCallResponse", "callingDevice", obj("callID", id, "deviceID", from));
                }
                case "EndCall":
                    if (s.endCtdCall(str(map(req.get("connectionToBeCleared")).get("callID"), ""))) return obj("objectType", "EndCallResponse");
                    throw new Subscriber.Refused("noSuchCall");
                case "SingleStepTransferCall": {
                    String error = s.transfer(str(map(req.get("activeCall")).get("callID"), ""), str(req.get("transferredTo"), ""),
                            str(map(map(map(req.get("extensions")).get("privateData")).get("private")).get("targetAlertInfo"), ""));
                    if (error == null) return obj("objectType", "SingleStepTransferCallResponse");
                    throw new Subscriber.Refused(error);
                }
                default:
                    throw new Subscriber.Refused("invalidRequest");
            }
        } catch (Subscriber.Refused r) {
            return obj("objectType", "ErrorValue", "operation", r.type);
        }
    }

    private int events(HttpExchange ex, Session session, String line, String callId, Map<String, String> q) throws Exception {
        Subscriber s = session.subscriber;
        String sipUser = str(map(s.file.get("sip")).get("username"), s.dn);
        if (!sameNumber(line, s.dn) && !line.equals(sipUser)) {
            return sendJson(ex, 200, obj("errors", new ArrayList<>(List.of(obj("type", "noSuchObject")))));
        }
        long timeout = Math.min(Long.parseLong(q.getOrDefault("timeout", "0")), 900_000L);
        if (q.containsKey("reset")) synchronized (s) { session.seen.clear(); session.ctdSeen.clear(); }
        List<Object> events;
        try {
            events = callId == null
                    ? s.poll(session, List.of(q.getOrDefault("events", "").split(",")), timeout)
                    : s.pollCall(session, callId, timeout);
        } catch (Subscriber.Refused r) {
            return sendJson(ex, 200, obj("errors", new ArrayList<>(List.of(obj("type", r.type)))));
        }
        if (session.closed) return send(ex, 404, "text/plain", "Session ended");
        return sendJson(ex, 200, obj("events", events));
    }

    private int sentinel(HttpExchange ex, Subscriber s, String user, String request, String body) throws IOException {
        synchronized (s) { s.sentinel.add(request + " sip:" + user + " " + body); }
        if (request.equals("mobility-byod-prepare-for-call")) {
            String access = str(map(global.get("Meta_Global_MetaSphere_Configuration")).get("AccessNumber"), "");
            return sendJson(ex, 200, obj("access_number", access, "caller_id", s.dn));
        }
        return sendJson(ex, 200, new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private static Map<String, String> form(String raw) { return pairs(raw, true); }

    private static Map<String, String> pairs(String raw, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
            m.put(decode ? URLDecoder.decode(k, StandardCharsets.UTF_8) : k, decode ? URLDecoder.decode(v, StandardCharsets.UTF_8) : v);
        }
        return m;
    }

    private static int sendJson(HttpExchange ex, int code, Object json) throws IOException {
        return send(ex, code, "application/json; charset=UTF-8", Json.write(json));
    }

    private static int send(HttpExchange ex, int code, String type, String text) throws IOException {
        return send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        return code;
    }
}
