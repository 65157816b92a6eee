// Stand-in for the CommPortal web server and the PPS provisioning server (part of the replacement
// server in this package): one subscriber's line and mailbox, loaded from stubs/server/data. Reads
// are answered from this data and writes applied to it; every change moves the timestamp of the
// comet subscription that reports it, waking the app's events.js long-poll.
//
// Data file conventions: keys that start with a capital letter are CommPortal fields, sent to the
// app as they are; lower-case keys describe things the server computes (minutesAgo, seconds, pages,
// text, folder, list).
package com.cysadex.stubs.cp;

import static com.cysadex.stubs.cp.Json.*;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class Subscriber {
    /** A request the server refuses; type is the CommPortal error or operation name. */
    static final class Refused extends Exception {
        final String type;
        Refused(String type) { super(type); this.type = type; }
    }

    /** A click-to-dial call and the Connection events it has produced so far. */
    static final class Ctd {
        final String id, from, to;
        final List<Object> events = new ArrayList<>();
        boolean over;
        long connectedAt;
        Ctd(String id, String from, String to) { this.id = id; this.from = from; this.to = to; }
    }

    private static final String NUMBER = "\\+?[0-9*#]{2,20}";

    final CommPortalServer server;
    final String dn;
    final Map<String, Object> file;
    final Map<String, Object> data;
    private final List<Object> messages, calls, contacts, meetings;
    private final Map<String, Object> currentCalls = new LinkedHashMap<>();
    private final Map<String, Ctd> ctdCalls = new HashMap<>();
    private final Map<String, String> sipSlots = new HashMap<>(); // this device's calls in currentCalls: SIP Call-ID -> the stack's call id
    private final Map<String, Long> stamps = new HashMap<>();
    private final long boot = System.currentTimeMillis();
    final List<String> clientLogs = new ArrayList<>(), uploads = new ArrayList<>(), sentinel = new ArrayList<>(),
            analytics = new ArrayList<>();
    int loginFailures, passwordGeneration;
    long lockedUntil;
    private int nextId = 1;

    Subscriber(CommPortalServer server, Map<String, Object> file) {
        this.server = server;
        this.file = file;
        this.dn = str(file.get("directoryNumber"), "");
        this.data = map(file.get("data"));
        long now = System.currentTimeMillis();
        messages = list(file.get("messages"));
        calls = list(file.get("calls"));
        contacts = list(file.get("contacts"));
        meetings = list(file.get("meetings"));
        for (Object o : messages) placeInTime(map(o), now);
        for (Object o : calls) placeInTime(map(o), now);
        Object age = file.get("passwordAgeDays");
        if (age != null) {
            map(data.computeIfAbsent("Msph_Subscriber_BaseInformation", k -> new LinkedHashMap<>()))
                    .put("PasswordChangedDate", passwordDate(now - num(age, 0) * 86400000L));
        }
    }

    private static void placeInTime(Map<String, Object> m, long now) {
        m.put("at", now - num(m.remove("minutesAgo"), 0) * 60000L);
    }

    // ------------------------------------------------------------------------------------------
    // The API a test uses to act as the subscriber elsewhere, or as a remote party.

    public String directoryNumber() { return dn; }

    public synchronized String password() { return str(file.get("password"), ""); }

    /** A caller leaves a voicemail (a video message when video is true); returns its Id. */
    public synchronized String addVoicemail(String from, String name, int seconds, boolean urgent, boolean video) {
        Map<String, Object> m = newMessage(video ? "Video" : "Voice", from, name);
        m.put("seconds", (long) seconds);
        m.put("Urgent", urgent);
        if (video) m.put("HasVideo", true);
        return addMessage(m);
    }

    /** A fax arrives, one PDF page per text; returns its Id. */
    public synchronized String addFax(String from, String name, String... pages) {
        Map<String, Object> m = newMessage("Fax", from, name);
        m.put("pages", new ArrayList<Object>(List.of((Object[]) pages)));
        return addMessage(m);
    }

    /** A call that has just ended appears in a call list: list is AnsweredCalls, DialedCalls, MissedCalls or RejectedCalls. */
    public synchronized void addCall(String list, String number, String name, int seconds) {
        calls.add(obj("list", list, "DirectoryNumber", number, "Name", name, "seconds", (long) seconds,
                "at", System.currentTimeMillis() - seconds * 1000L)); // it began that long ago
        changed("CallList");
    }

    /** The line has a call (state ringing, not-ringing, connected or disconnected), as CurrentCalls reports. */
    public synchronized void reportCall(String callId, String state, String number, String name) {
        currentCalls.put(callId, obj("callID", callId, "callState", state, "callType", "normal",
                "callerNumber", number, "callerName", name));
        changed("CurrentCalls");
    }

    public synchronized void endCall(String callId) {
        if (currentCalls.remove(callId) != null) changed("CurrentCalls");
    }

    /** Changes one ClassOfService field, e.g. ("SubscribedMashups", List.of("Accession[VVM]")). */
    public synchronized void setClassOfService(String field, Object value) {
        map(data.computeIfAbsent("ClassOfService", k -> new LinkedHashMap<>())).put(field, value);
        changed("ClassOfService");
    }

    /** Replaces a stored data type with the given JSON, as a change made elsewhere (another device, an operator). */
    public synchronized void setData(String dataType, String json) {
        data.put(dataType, Json.parse(json));
        changed(subscriptionOf(dataType));
    }

    /** The JSON the app reads for a data type now. */
    public synchronized String data(String dataType) {
        try {
            return Json.write(read(dataType, new LinkedHashMap<>()));
        } catch (Refused r) {
            return "{\"error\":\"" + r.type + "\"}";
        }
    }

    public synchronized String messagesJson() { return Json.write(messages); }

    /** The body served for an Inbox message's page (voicemail.wav, fax.pdf, videomessage.mp4), or null; it stays unread. */
    public synchronized byte[] messageBody(String page, String id) { return body(page, id, false, false); }

    /** The mailbox quota: how many messages it holds at most (the next quota read reports it). */
    public synchronized void setMailboxSize(long maxMessages) {
        map(file.computeIfAbsent("quota", k -> new LinkedHashMap<>())).put("maxMessages", maxMessages);
    }

    public synchronized String contactsJson() { return Json.write(contacts); }

    public synchronized String meetingsJson() { return Json.write(meetings); }

    /** The id of the click-to-dial call in progress, or null. */
    public synchronized String liveCtdCall() {
        for (Ctd c : ctdCalls.values()) if (!c.over) return c.id;
        return null;
    }

    public synchronized void addContact(String given, String family, String cellPhone) {
        contacts.add(obj("UID", "c" + System.currentTimeMillis() + "-" + nextId++, "GivenName", given, "FamilyName", family, "CellPhone", cellPhone));
        changed("Contacts");
    }

    /** As addContact, with one more field of the contact (e.g. "Email2"). */
    public synchronized void addContact(String given, String family, String cellPhone, String field, String value) {
        addContact(given, family, cellPhone);
        map(contacts.get(contacts.size() - 1)).put(field, value);
    }

    public synchronized void setBlocked(boolean blocked) { file.put("blocked", blocked); }

    public synchronized List<String> clientLogs() { return new ArrayList<>(clientLogs); }

    public synchronized List<String> uploads() { return new ArrayList<>(uploads); }

    public synchronized List<String> sentinelRequests() { return new ArrayList<>(sentinel); }

    public synchronized List<String> analyticsUploads() { return new ArrayList<>(analytics); }

    /** A click-to-dial call fails, e.g. cause "busy" or "callNotAnswered" on one of its devices. */
    public synchronized void failCtdCall(String callId, String cause, String failingDevice) {
        Ctd c = ctdCalls.get(callId);
        if (c == null || c.over) return;
        c.over = true;
        ctdEvent(c, "CallFailed", obj("cause", cause, "failingDevice", obj("deviceIdentifier", failingDevice)));
    }

    // ------------------------------------------------------------------------------------------
    // Reads (data.js GET)

    synchronized Object read(String name, Map<String, String> params) throws Refused {
        switch (name) {
            case "SubscriberAllMessages": {
                String folder = "Trash".equals(params.get("folder")) ? "Trash" : "Inbox";
                List<Object> out = new ArrayList<>();
                for (Object o : messages) {
                    if (folder.equals(str(map(o).get("folder"), "Inbox"))) out.add(messageJson(map(o)));
                }
                return out;
            }
            case "SubscriberQuotaInfo": {
                Map<String, Object> q = map(file.get("quota"));
                long max = num(q.get("maxMessages"), 100), used = messages.size();
                return obj("IsFull", used >= max, "IsFullOrNearlyFull", used * 100 >= max * num(q.get("nearlyFullPercent"), 80),
                        "MessageCount", used, "MaxMessages", max);
            }
            case "SubscriberVMMessageCounts":
                return counts();
            case "CallList":
            case "Meta_Subscriber_CallLists":
                return callLists();
            case "Contacts":
                return obj("Contact", copy(contacts));
            case "Msph_BusinessGroup_ChildrenList_Subscriber_AllFragments":
                return obj("Subscriber", server.businessGroupLines(businessGroup()));
            case "Msph_Subscriber_CollaborationMeeting":
                return newMeeting(params.getOrDefault("topic", ""));
            case "Msph_Subscriber_CollaborationSettings":
                if (str(map(data.get(name)).get("WebCollabID"), "").isEmpty()) {
                    throw new Refused("noSuchObject"); // no meeting account yet
                }
                return copy(data.get(name));
            default: // stored data, else the server-wide configuration, else nothing stored yet
                if (data.containsKey(name)) return copy(data.get(name));
                return server.global.containsKey(name) ? copy(server.global.get(name)) : new LinkedHashMap<String, Object>();
        }
    }

    String businessGroup() {
        return str(map(data.get("Meta_Subscriber_BaseInformation")).get("BusinessGroupName"), "");
    }

    String timezone() { return str(map(data.get("SubscriberAccountSettings")).get("Timezone"), "UTC"); }

    Map<String, Object> cos() { return map(data.get("ClassOfService")); }

    private String format(long at, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(timezone()));
        return f.format(new Date(at));
    }

    private static String passwordDate(long at) {
        String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(at));
        return s.substring(0, s.length() - 2) + ":" + s.substring(s.length() - 2);
    }

    private Map<String, Object> messageJson(Map<String, Object> m) {
        Map<String, Object> o = obj("Read", false, "Urgent", false, "Private", false);
        for (Map.Entry<String, Object> e : m.entrySet()) {
            if (Character.isUpperCase(e.getKey().charAt(0))) o.put(e.getKey(), copy(e.getValue()));
        }
        o.put("Received", format(num(m.get("at"), 0), "yyyy.MM.dd HH:mm:ss"));
        if (m.containsKey("pages")) o.put("Pages", (long) list(m.get("pages")).size());
        else o.put("Duration", num(m.get("seconds"), 0) * 1000);
        String text = str(m.get("text"), "");
        if (!text.isEmpty()) {
            o.put("TranscriptionStatus", "available");
            o.put("SimpleTranscriptionText", text);
        }
        return o;
    }

    private Map<String, Object> counts() {
        long unread = 0, read = 0;
        for (Object o : messages) {
            Map<String, Object> m = map(o);
            if (!"Trash".equals(m.get("folder"))) { if (bool(m.get("Read"))) read++; else unread++; }
        }
        return obj("NewMessages", unread, "OldMessages", read);
    }

    private Map<String, Object> callLists() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String l : new String[] {"AnsweredCalls", "DialedCalls", "MissedCalls", "RejectedCalls"}) {
            out.put(l, obj("Call", new ArrayList<>()));
        }
        List<Object> sorted = new ArrayList<>(calls);
        sorted.sort((a, b) -> Long.compare(num(map(b).get("at"), 0), num(map(a).get("at"), 0)));
        for (Object o : sorted) {
            Map<String, Object> c = map(o);
            long s = num(c.get("seconds"), 0);
            list(map(out.get(str(c.get("list"), "MissedCalls"))).get("Call")).add(obj(
                    "DateTime", format(num(c.get("at"), 0), "dd MMM yy kk:mm:ss"),
                    "Duration", String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60),
                    "DirectoryNumber", str(c.get("DirectoryNumber"), ""), "Name", str(c.get("Name"), "")));
        }
        return out;
    }

    private Map<String, Object> newMeeting(String topic) throws Refused {
        if (str(map(data.get("Msph_Subscriber_CollaborationSettings")).get("WebCollabID"), "").isEmpty()) {
            throw new Refused("noSuchObject"); // no meeting account yet
        }
        String id = String.valueOf(8_000_000_000L + Math.abs(UUID.randomUUID().getMostSignificantBits() % 999_999_999L));
        meetings.add(obj("ID", id, "Topic", topic, "Created", passwordDate(System.currentTimeMillis())));
        return obj("ID", id, "Topic", topic);
    }

    // ------------------------------------------------------------------------------------------
    // Writes (data.js POST). Returns null, or the body of a 400 reply naming what was refused.

    synchronized Map<String, Object> write(String name, Map<String, String> params, Object value) {
        switch (name) {
            case "Contacts":
                writeContacts(map(value));
                break;
            case "Meta_Subscriber_MetaSphere_AllMessagesToMarkAsRead":
            case "Meta_Subscriber_MetaSphere_AllMessagesToMarkAsUnread":
                for (Object id : list(value)) {
                    Map<String, Object> m = message(str(id, ""), null);
                    if (m != null) m.put("Read", name.endsWith("AsRead"));
                }
                break;
            case "Meta_Subscriber_MetaSphere_AllMessagesToDelete": {
                boolean fromTrash = "Trash".equals(params.get("folder"));
                boolean keep = !fromTrash && num(cos().get("TrashReadExpiryTime"), 0) != 0;
                for (Object id : list(value)) {
                    Map<String, Object> m = message(str(id, ""), fromTrash ? "Trash" : "Inbox");
                    if (m == null) continue;
                    if (keep) m.put("folder", "Trash"); else messages.remove(m);
                }
                break;
            }
            case "Meta_Subscriber_MetaSphere_AllMessagesToUndelete":
                for (Object id : list(value)) {
                    if (message(str(id, ""), "Trash") == null) return updateError(name, obj("type", "noSuchObject"));
                }
                for (Object id : list(value)) message(str(id, ""), "Trash").put("folder", "Inbox");
                break;
            case "Meta_Subscriber_MetaSphere_MessageSecurity":
                return changePassword(map(unwrap(value)));
            case "Meta_SubscriberDevice_MetaSphere_ICM":
                data.put(name, value); // the app sends the whole configuration
                break;
            case "SubscriberUncondCallForw": {
                String number = str(unwrap(map(value).get("Number")), "");
                if (!number.isEmpty() && !number.matches(NUMBER)) {
                    return updateError(name, obj("type", "invalidValue", "field", "Number",
                            "resultDetail", "'" + number + "' is not a number calls can be forwarded to."));
                }
                merge(name, value);
                break;
            }
            case "Msph_Subscriber_BaseInformation": {
                String email = str(unwrap(map(value).get("SecurityAddress")), "");
                Subscriber other = server.findByEmail(email);
                if (other != null && other != this) {
                    return updateError(name, obj("type", "invalidValue", "field", "SecurityAddress"));
                }
                merge(name, value);
                break;
            }
            case "Msph_Subscriber_CollaborationSettings": {
                merge(name, value);
                Map<String, Object> s = map(data.get(name));
                if (str(s.get("WebCollabID"), "").isEmpty() && s.containsKey("GivenName")) {
                    s.put("WebCollabID", "meet-" + dn); // sign-up creates the meeting account
                    s.put("Token", UUID.randomUUID().toString().replace("-", ""));
                }
                break;
            }
            default:
                merge(name, value);
        }
        changed(subscriptionOf(name));
        return null;
    }

    private static Map<String, Object> updateError(String dataType, Map<String, Object> error) {
        List<Object> errors = new ArrayList<>();
        errors.add(error);
        List<Object> data = new ArrayList<>();
        data.add(obj("dataType", dataType, "updateErrors", errors));
        return obj("data", data);
    }

    private Map<String, Object> message(String id, String folder) {
        for (Object o : messages) {
            Map<String, Object> m = map(o);
            if (id.equals(m.get("Id")) && (folder == null || folder.equals(str(m.get("folder"), "Inbox")))) return m;
        }
        return null;
    }

    private void writeContacts(Map<String, Object> value) {
        List<Object> given = list(value.get("Contact"));
        if ("delete".equals(value.get("_Action"))) {
            for (Object g : given) contacts.removeIf(c -> map(c).get("UID").equals(map(g).get("UID")));
            return;
        }
        for (Object g : given) {
            Map<String, Object> contact = map(g);
            String uid = str(contact.get("UID"), "");
            Map<String, Object> existing = null;
            for (Object c : contacts) if (uid.equals(map(c).get("UID"))) existing = map(c);
            if (existing != null) {
                existing.putAll(contact);
            } else {
                if (uid.isEmpty()) contact.put("UID", "c" + System.currentTimeMillis() + "-" + nextId++);
                contacts.add(contact);
            }
        }
    }

    private Map<String, Object> changePassword(Map<String, Object> v) {
        boolean pin = v.containsKey("PIN");
        String oldField = pin ? "OldPIN" : "OldPassword", newField = pin ? "PIN" : "Password";
        String old = str(v.get(oldField), ""), nw = str(v.get(newField), "");
        String name = "Meta_Subscriber_MetaSphere_MessageSecurity";
        Map<String, Object> cos = cos();
        long letters = nw.chars().filter(Character::isLetter).count();
        long digits = nw.chars().filter(Character::isDigit).count();
        String subtype = null;
        if (!old.equals(password())) return updateError(name, obj("field", oldField, "type", "inconsistentValue"));
        if (nw.matches("0+")) return updateError(name, obj("field", newField, "type", "invalidValueZeros"));
        if (nw.contains(dn)) subtype = "PasswordContainsTN";
        else if (letters < num(cos.get("PasswordStrengthMinLetters"), 0)) subtype = "PasswordMinLetters";
        else if (digits < num(cos.get("PasswordStrengthMinDigits"), 0)) subtype = "PasswordMinDigits";
        else if (nw.length() - letters - digits < num(cos.get("PasswordStrengthMinSpecChars"), 0)) subtype = "PasswordMinSpecChars";
        if (subtype != null) return updateError(name, obj("field", newField, "type", "invalidValue", "subtype", subtype));
        if (nw.length() < num(cos.get("MinPasswordLength"), 1) || nw.length() > num(cos.get("MaxPasswordLength"), 20)) {
            return updateError(name, obj("field", newField, "type", "invalidValue"));
        }
        file.put("password", nw);
        setChatPassword(nw);
        passwordGeneration++; // earlier tokens stop working
        Map<String, Object> base = map(data.computeIfAbsent("Msph_Subscriber_BaseInformation", k -> new LinkedHashMap<>()));
        base.put("PasswordChangedDate", passwordDate(System.currentTimeMillis()));
        base.put("IsPasswordAged", false);
        changed("Msph_Subscriber_BaseInformation");
        return null;
    }

    /**
     * The carrier's chat server shares the password: sets it on this subscriber's account of the
     * chat stand-in (prosody, started by stubs/xmpp/start.sh into target/xmpp), when that runs.
     */
    private void setChatPassword(String password) {
        File dir = new File("target/xmpp").getAbsoluteFile(), xmpp = new File("stubs/xmpp").getAbsoluteFile();
        if (!new File(dir, "prosody.pid").isFile()) return;
        Map<String, Object> im = map(file.get("im"));
        String domain = str(im.get("domain"), "localhost");
        ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", new File(xmpp, "prosody.cfg.lua").getPath(),
                "register", str(im.get("user"), dn), domain, password).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("XMPP_DIR", dir.getPath());
        pb.environment().put("XMPP_DOMAIN", domain);
        pb.environment().put("XMPP_MODULES", xmpp.getPath());
        try {
            pb.start().waitFor();
        } catch (IOException | InterruptedException e) {
            System.out.println("[cp] chat password not set: " + e);
        }
    }

    /** Stores a written value into the data: {"_": v} wrappers become v, "_Action"-style keys are dropped. */
    private void merge(String name, Object value) {
        Object v = unwrap(value), old = data.get(name);
        if (old instanceof Map && v instanceof Map) map(old).putAll(map(v));
        else data.put(name, v);
    }

    private static Object unwrap(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = map(v);
            if (m.containsKey("_")) return unwrap(m.get("_"));
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (!e.getKey().startsWith("_")) out.put(e.getKey(), unwrap(e.getValue()));
            }
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : list(v)) out.add(unwrap(o));
            return out;
        }
        return v;
    }

    /** The comet subscription that reports changes to a data type. */
    static String subscriptionOf(String dataType) {
        if (dataType.equals("Meta_SubscriberDevice_MetaSphere_ICM")) return "ICMDeviceConfig";
        if (dataType.startsWith("Meta_Subscriber_MetaSphere_AllMessagesTo") || dataType.equals("SubscriberAllMessages")) {
            return "SubscriberVMMessageCounts";
        }
        if (dataType.equals("SubscriberFMFMRules")) return "SubscriberFMFM";
        return dataType;
    }

    // ------------------------------------------------------------------------------------------
    // Message bodies

    /** The body of a message for voicemail.wav, fax.pdf or videomessage.mp4, or null if there is none. */
    synchronized byte[] body(String page, String id, boolean trash, boolean markAsRead) {
        Map<String, Object> m = message(id, trash ? "Trash" : "Inbox");
        if (m == null) return null;
        boolean fax = m.containsKey("pages");
        byte[] body = null;
        if (page.equals("fax.pdf") && fax) {
            List<String> pages = new ArrayList<>();
            for (Object p : list(m.get("pages"))) pages.add(String.valueOf(p));
            body = Media.pdf(pages);
        } else if (!fax && page.equals("voicemail.wav")) {
            body = Media.wav(audio(m));
        } else if (!fax && page.equals("videomessage.mp4") && bool(m.get("HasVideo"))) {
            body = Media.mp4(audio(m));
        }
        if (body != null && markAsRead && !bool(m.get("Read"))) {
            m.put("Read", true);
            changed("SubscriberVMMessageCounts");
        }
        return body;
    }

    private static byte[] audio(Map<String, Object> m) {
        return Media.ulawSpeech(Math.max(1, num(m.get("seconds"), 1)), str(m.get("Id"), "").hashCode());
    }

    private Map<String, Object> newMessage(String type, String from, String name) {
        return obj("Id", "m" + System.currentTimeMillis() + "-" + nextId++, "Type", type, "From", from, "Name", name,
                "Read", false, "Urgent", false, "Private", false, "CalledNumberType", "Landline",
                "folder", "Inbox", "at", System.currentTimeMillis());
    }

    private String addMessage(Map<String, Object> m) {
        messages.add(m);
        changed("SubscriberVMMessageCounts");
        return str(m.get("Id"), "");
    }

    // ------------------------------------------------------------------------------------------
    // Comet: events.js

    synchronized void changed(String subscription) {
        long last = stamps.getOrDefault(subscription, boot);
        stamps.put(subscription, Math.max(System.currentTimeMillis(), last + 1));
        notifyAll();
    }

    synchronized void wake() { notifyAll(); }

    /** Events for the subscriptions whose timestamp moved past what this session has seen, waiting up to timeout ms. */
    synchronized List<Object> poll(CommPortalServer.Session s, List<String> subscriptions, long timeout)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            List<Object> out = new ArrayList<>();
            for (String sub : subscriptions) {
                long ts = stamps.getOrDefault(sub, boot);
                if (ts > s.seen.getOrDefault(sub, -1L)) {
                    s.seen.put(sub, ts);
                    Object d = sub.equals("CurrentCalls") ? obj("calls", copy(new ArrayList<>(currentCalls.values())))
                            : sub.equals("SubscriberVMMessageCounts") ? counts() : new LinkedHashMap<>();
                    out.add(obj("subscription", sub, "timestamp", ts, "data", d));
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!out.isEmpty() || left <= 0 || s.closed) return out;
            wait(left);
        }
    }

    /** Connection events of a click-to-dial call not yet given to this session, waiting up to timeout ms. */
    synchronized List<Object> pollCall(CommPortalServer.Session s, String callId, long timeout)
            throws InterruptedException, Refused {
        Ctd c = ctdCalls.get(callId);
        if (c == null) throw new Refused("noSuchObject");
        long deadline = System.currentTimeMillis() + timeout;
        while (true) {
            int seen = s.ctdSeen.getOrDefault(callId, 0);
            long left = deadline - System.currentTimeMillis();
            if (c.events.size() > seen || left <= 0 || s.closed) {
                s.ctdSeen.put(callId, c.events.size());
                return new ArrayList<>(c.events.subList(seen, c.events.size()));
            }
            wait(left);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Calls: action.js

    /** MakeCall: starts a click-to-dial call and returns its id; the call then progresses on its own. */
    synchronized String makeCall(String from, String to) throws Refused {
        if (!bool(cos().get("ClickToDialAllowed"))) throw new Refused("serviceNotSupported");
        if (!from.matches(NUMBER)) throw new Refused("invalidCallingNumber");
        if (!to.matches(NUMBER)) throw new Refused("invalidCalledNumber");
        Ctd c = new Ctd("ctd" + System.currentTimeMillis() + "-" + nextId++, from, to);
        ctdCalls.put(c.id, c);
        String[] steps = {"CallingPhoneRinging", "CallingPhoneAnswered", "CalledPhoneRinging", "CalledPhoneAnswered"};
        ctdStep(c, steps[0]); // the calling phone rings as the call is accepted: a first poll sees it
        for (int k = 1; k < steps.length; k++) {
            String step = steps[k];
            server.later(k * server.ctdStepMs, () -> ctdStep(c, step));
        }
        return c.id;
    }

    private synchronized void ctdStep(Ctd c, String step) {
        if (c.over) return;
        if (step.equals("CalledPhoneAnswered")) c.connectedAt = System.currentTimeMillis();
        ctdEvent(c, step, obj("callID", c.id));
    }

    private void ctdEvent(Ctd c, String type, Map<String, Object> data) {
        c.events.add(obj("eventType", type, "timestamp", System.currentTimeMillis(), "data", data));
        notifyAll();
    }

    /** EndCall: false if there is no such live call. */
    synchronized boolean endCtdCall(String callId) {
        Ctd c = ctdCalls.get(callId);
        if (c == null || c.over) return false;
        c.over = true;
        ctdEvent(c, "CallEnded", obj("cause", "normal"));
        long talked = c.connectedAt == 0 ? 0 : (System.currentTimeMillis() - c.connectedAt) / 1000;
        addCall("DialedCalls", c.to, "", (int) talked);
        return true;
    }

    /** A call of the stand-in SIP stack (this device) answered or ended, as the stack records it. */
    synchronized void sipCall(String slot, String sipId, boolean incoming, boolean ended, long began, long answered,
            long end, int status, String uri) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:\"([^\"]*)\")?[^:]*:([^@>]*)").matcher(uri);
        String number = m.find() ? m.group(2) : "", name = m.group(1) == null ? "" : m.group(1);
        if (!ended) {
            sipSlots.put(sipId, slot);
            reportCall(sipId, "connected", number, name);
            return;
        }
        if (sipSlots.remove(sipId) != null) endCall(sipId);
        // declined here (603, or 486 when the Alert-Info turns it away) is rejected; else unanswered is missed
        String list = !incoming ? "DialedCalls" : answered > 0 ? "AnsweredCalls" : status == 603 || status == 486 ? "RejectedCalls" : "MissedCalls";
        calls.add(obj("list", list, "DirectoryNumber", number, "Name", name,
                "seconds", answered > 0 ? (end - answered) / 1000 : 0L, "at", began));
        changed("CallList");
    }

    /** SingleStepTransferCall (call jump): null on success, else the ErrorValue operation. */
    synchronized String transfer(String callId, String to, String alertInfo) {
        if (!currentCalls.containsKey(callId)) return "noSuchCall";
        Map<String, Object> call = map(currentCalls.get(callId));
        if (!to.matches(NUMBER)) return "invalidCalledNumber";
        if (!bool(cos().get("IctAllowed"))) return "serviceNotSupported";
        if (CommPortalServer.sameNumber(to, dn)) {
            // The network offers the call to the line's devices with the jump's Alert-Info: the
            // client it names answers it (pull), or every other device does (push, "id=!<client>").
            boolean away = alertInfo.contains("id=!");
            String slot = sipSlots.get(callId);
            if (away && slot != null) { // pushed from this device: BYE here, the call goes on at another
                sipSlots.remove(callId);
                server.sipControl("hangup " + slot);
                currentCalls.remove(callId);
                String elsewhere = "moved-" + nextId++;
                call.put("callID", elsewhere);
                currentCalls.put(elsewhere, call);
            } else if (!away && slot == null) { // pulled to this device: an INVITE here
                currentCalls.remove(callId);
                server.sipControl("alert-info " + alertInfo + "\nincoming " + call.get("callerNumber") + " " + str(call.get("callerName"), ""));
            }
        } else {
            currentCalls.remove(callId); // transferred away
        }
        changed("CurrentCalls");
        return null;
    }

    /** The server forgets this subscriber's sessions, as when they time out; the app must log in again. */
    public synchronized void expireSessions() {
        for (Iterator<CommPortalServer.Session> i = server.sessions.values().iterator(); i.hasNext(); ) {
            CommPortalServer.Session s = i.next();
            if (s.subscriber == this) { s.closed = true; i.remove(); }
        }
        notifyAll();
    }
}
