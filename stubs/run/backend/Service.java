package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The stand-in service's state (users, events, discussion, chats, payments, push settings, photos) and its
 * endpoints, with the JSON keys the app's models and parsers read and the reply texts it compares.
 * Every method runs under the lock of this class.
 */
final class Service {
    static final class Req { String method, host, path, ip; Map<String, String> q = new HashMap<>(), h = new HashMap<>(); byte[] body; }
    record Res(int code, String type, byte[] body) {}
    /** A JSON-like record: users, events, messages, payments are kept as these. */
    static final class M extends LinkedHashMap<String, Object> { M() {} M(Map<String, Object> o) { super(o); } }
    static final class Fail extends RuntimeException { final int code; Fail(int c, String m) { super(m, null, false, false); code = c; } }

    static final long DAY = 86_400_000L, PAY_IDS = 1_000_000L;
    static final int PAGE = 10;
    static final String REQUEST_TEXT = "This user wants to send you a private message";
    static final Map<String, M> users = new LinkedHashMap<>(), accounts = new LinkedHashMap<>(), chats = new LinkedHashMap<>();
    static final Map<Long, M> events = new LinkedHashMap<>(), msgs = new LinkedHashMap<>(), pays = new LinkedHashMap<>();
    static final List<M> pms = new ArrayList<>(), pushes = new ArrayList<>(), feedback = new ArrayList<>();
    static final Map<String, Long> tokens = new HashMap<>();
    static final Map<String, String> relevance = new HashMap<>();
    static final Map<String, byte[]> photos = new HashMap<>();
    static long seq;
    static final Random RND = new Random();

    static void reset() {
        for (Map<?, ?> c : List.<Map<?, ?>>of(users, accounts, chats, events, msgs, pays, tokens, relevance, photos)) c.clear();
        pms.clear(); pushes.clear(); feedback.clear();
        seq = 0;
        String text = "";
        try (InputStream in = Service.class.getResourceAsStream("accounts.txt")) {
            text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of(System.getProperty("backend.accounts", "stubs/run/backend/accounts.txt")));
        } catch (IOException e) { System.err.println("service stand-in: no accounts file: " + e); }
        for (String line : text.split("\n")) {
            String[] f = line.trim().split("\\s*,\\s*", 4);
            if (f.length < 4 || f[0].startsWith("#")) continue;
            accounts.put(f[0], m("userId", newUser(f[3].trim(), f[1], f[2]).get("userId"), "device", ""));
        }
    }

    // ---- small helpers ----
    static String qs(Req r, String k) { return r.q.getOrDefault(k, ""); }
    static M m(Object... kv) {
        M r = new M();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    static String s(M m, String k) { Object v = m == null ? null : m.get(k); return v == null ? "" : v.toString(); }
    static long n(M m, String k) { Object v = m.get(k); return v instanceof Number x ? x.longValue() : 0; }
    static boolean b(M m, String k) { return Boolean.TRUE.equals(m.get(k)); }
    @SuppressWarnings("unchecked") static <T> T g(M m, String k) { return (T) m.get(k); }
    static long now() { return System.currentTimeMillis(); }
    static long lnum(String v, long d) { try { return Long.parseLong(v.trim()); } catch (Exception e) { return d; } }
    static double dnum(String v, double d) { try { return Double.parseDouble(v.trim()); } catch (Exception e) { return d; } }
    static void need(boolean ok, int code, String msg) { if (!ok) throw new Fail(code, msg); }
    static Res text(int code, String t) { return new Res(code, "text/plain; charset=utf-8", t.getBytes(StandardCharsets.UTF_8)); }
    static Res ok(String t) { return text(200, t); }
    static Res json(Object o) { return new Res(200, "application/json; charset=utf-8", ServiceServer.GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
    static <T> List<T> page(List<T> l, String offset) { int o = (int) Math.max(0, lnum(offset, 0)); return o >= l.size() ? List.of() : l.subList(o, Math.min(l.size(), o + PAGE)); }
    static boolean admin(M u) { return s(u, "userType").contains("admin"); }
    static boolean banned(M u) { return b(u, "banned") || n(u, "bannedUntil") > now(); }
    static String pair(String a, String b) { return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a; }

    static M newUser(String type, String name, String url) {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RND.nextInt(32)));
            id = sb.toString();
        } while (users.containsKey(id));
        M u = m("userId", id, "securityKey", UUID.randomUUID().toString(), "name", name, "url", url, "userType", type,
                "imageUrl", "", "creationTimestamp", now(), "banned", false, "bannedUntil", 0L, "userBanCount", 0L, "device", "",
                "push", true, "pushEvent", true, "pushPrivate", true, "pushPublic", true, "pushBounty", true);
        users.put(id, u);
        return u;
    }

    /** The caller, from idKey + securityKey of the given fields; null when no securityKey is sent; 401 when it does not match. */
    static M who(Req r, Map<String, String> f, String idKey) {
        String auth = r.h.get("authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            Long exp = tokens.get(auth.substring(7).trim());
            need(exp != null && exp > now(), 401, "Invalid token");
        }
        String key = f.getOrDefault("~securityKey", f.get("securityKey"));
        if (key == null) return null;
        M u = users.get(f.getOrDefault("~" + idKey, f.get(idKey)));
        need(u != null && key.equals(u.get("securityKey")), 401, "Unauthorized");
        return u;
    }

    /** Pushes {topic, details, id} to a user's open streams unless the user turned push (or that type) off. */
    static void push(String to, String topic, String details, Object id) {
        M u = users.get(to);
        String type = switch (topic) {
            case "event" -> "pushEvent";
            case "private_message", "private_message_request" -> "pushPrivate";
            case "discussion_message" -> "pushPublic";
            case "payment_collect", "payment_collected" -> "pushBounty";
            default -> null;
        };
        boolean on = u == null || b(u, "push") && (type == null || b(u, type));
        int n = on ? ServiceServer.send(to, ServiceServer.GSON.toJson(m("topic", topic, "details", details, "id", String.valueOf(id)))) : 0;
        pushes.add(m("to", to, "topic", topic, "details", details, "id", String.valueOf(id), "muted", !on, "delivered", n));
    }
    static void pushAdmins(String details, Object id) { users.values().stream().filter(Service::admin).toList().forEach(a -> push(s(a, "userId"), "admin_notification", details, id)); }

    // ---- JSON the app reads ----
    static M profile(M u, boolean self) {
        String id = s(u, "userId");
        long paid = pays.values().stream().filter(p -> id.equals(p.get("payerId"))).mapToLong(p -> n(p, "paymentAmount")).sum();
        long got = pays.values().stream().filter(p -> id.equals(p.get("payeeId")) && b(p, "collected")).mapToLong(p -> n(p, "paymentAmount")).sum();
        M o = m("userId", id, "name", s(u, "name"), "url", s(u, "url"), "userType", s(u, "userType"), "imageUrl", s(u, "imageUrl"),
                "creationTimestamp", u.get("creationTimestamp"), "memberSince", u.get("creationTimestamp"), "rewardsPaid", paid, "rewardsCollected", got,
                "userBanCount", u.get("userBanCount"), "userBannedMessagesTotal", msgs.values().stream().filter(x -> id.equals(x.get("userId")) && b(x, "isBanned")).count(),
                "userBannedEventsTotal", events.values().stream().filter(x -> id.equals(x.get("eventCreator")) && b(x, "isBanned")).count(),
                "isBanned", banned(u), "banned", banned(u), "bannedUntil", u.get("bannedUntil"));
        if (self) o.put("securityKey", u.get("securityKey"));
        return o;
    }

    static double km(double a1, double o1, double a2, double o2) {
        double dA = Math.toRadians(a2 - a1), dO = Math.toRadians(o2 - o1);
        double h = Math.pow(Math.sin(dA / 2), 2) + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.pow(Math.sin(dO / 2), 2);
        return 12742 * Math.asin(Math.sqrt(Math.min(1, h)));
    }

    static M eventOut(M e, String viewer, double lat, double lng) {
        M o = new M(e);
        o.keySet().removeAll(Set.of("likes", "reports"));
        Set<String> likes = g(e, "likes");
        long id = n(e, "id"), talk = msgs.values().stream().filter(x -> n(x, "eventId") == id && !b(x, "isBanned")).count();
        o.put("isFavorite", likes.contains(viewer));
        o.put("eventReported", (long) reps(e).size());
        o.put("discussionCount", talk);
        o.put("eventExpired", n(e, "eventExpirationTimestamp") <= now());
        o.put("eventCreatorType", s(users.get(s(e, "eventCreator")), "userType"));
        o.put("eventRelevance", relevance.getOrDefault(viewer + "|" + id, ""));
        o.put("popularityScore", (double) (likes.size() + talk));
        o.put("distanceFromUser", Double.isNaN(lat + lng) ? 0.0 : km(lat, lng, (Double) e.get("latitude"), (Double) e.get("longitude")));
        o.put("lastActive", msgs.values().stream().filter(x -> n(x, "eventId") == id).mapToLong(x -> n(x, "creationTimestamp")).max().orElse(n(e, "creationTimestamp")));
        return o;
    }
    static Set<String> reps(M x) { return g(x, "reports"); }

    static M msgOut(M x, String viewer) {
        M o = new M(x);
        o.keySet().removeAll(Set.of("votes", "reports"));
        Map<String, Integer> votes = g(x, "votes");
        o.put("creationtimestamp", x.get("creationTimestamp"));
        o.put("numUpVotes", votes.values().stream().filter(v -> v > 0).count());
        o.put("numDownVotes", votes.values().stream().filter(v -> v < 0).count());
        o.put("userVoteValue", votes.getOrDefault(viewer, 0));
        o.put("userType", s(users.get(s(x, "userId")), "userType"));
        o.put("messageReported", reps(x).size());
        o.put("eventRelevance", relevance.getOrDefault(s(x, "userId") + "|" + x.get("eventId"), ""));
        return o;
    }

    static M chatOut(M x, String viewer) {
        String from = s(x, "userId"), to = s(x, "replyToUserId");
        M ou = users.get(viewer.equals(from) ? to : from), c = chats.get(pair(from, to));
        M o = new M(x);
        o.remove("request");
        o.putAll(m("creationtimestamp", x.get("creationTimestamp"), "parentmessageid", x.get("parentMessageId"), "messageReported", 0, "isBanned", false,
                "userType", s(users.get(from), "userType"), "otherUserType", s(ou, "userType"), "otherUserName", s(ou, "name"),
                "otherUserImageUrl", s(ou, "imageUrl"), "eventtype", s(events.get(n(x, "eventId")), "eventType"), "lawEnforcement", false,
                "isLawEnforcement", false, "isRequest", b(x, "request") && c != null && "pending".equals(c.get("state"))));
        return o;
    }

    static M meRow(M e, String type, long itemId, long amount, String line1, String line2) {
        return m("itemId", itemId, "itemType", type, "eventType", s(e, "eventType"), "streetAddress", s(e, "streetAddress"), "city", s(e, "city"),
                "state", s(e, "state"), "zip", s(e, "zip"), "creationTimestamp", e.get("creationTimestamp"), "expirationTimestamp", e.get("eventExpirationTimestamp"),
                "totalBounty", amount, "eventDescription", s(e, "description"), "eventId", e.get("id"), "eventExpired", n(e, "eventExpirationTimestamp") <= now(),
                "bountyId", e.get("bountyId"), "latitude", e.get("latitude"), "longitude", e.get("longitude"), "isBanned", e.get("isBanned"),
                "meRightDetailsLine1", line1, "meRightDetailsLine2", line2, "favorite", false);
    }

    static M event(String id) { M e = events.get(lnum(id, -1)); need(e != null, 404, "Event not found"); return e; }
    static M msg(String id) { M x = msgs.get(lnum(id, -1)); need(x != null, 404, "Message not found"); return x; }
    static M user(String id) { M u = users.get(id); need(u != null, 404, "User not found"); return u; }
    static Set<Long> ids(String list) { return Arrays.stream(String.valueOf(list).split(",")).map(v -> lnum(v, -1)).collect(Collectors.toSet()); }

    static List<M> near(Req r, String me, Comparator<M> order) {
        double lat = dnum(r.q.get("latitude"), Double.NaN), lng = dnum(r.q.get("longitude"), Double.NaN), rad = dnum(r.q.get("radius"), 10);
        List<M> l = events.values().stream().filter(e -> !b(e, "isBanned") && n(e, "eventExpirationTimestamp") > now())
                .map(e -> eventOut(e, me, lat, lng)).filter(e -> (Double) e.get("distanceFromUser") <= rad).collect(Collectors.toList());
        if (order != null) l.sort(order);
        return l;
    }
    static List<M> mine(String me, Predicate<M> f) {
        return events.values().stream().filter(e -> me.equals(e.get("eventCreator")) && n(e, "eventExpirationTimestamp") > now() && !b(e, "isBanned") && f.test(e))
                .map(e -> eventOut(e, me, Double.NaN, Double.NaN)).collect(Collectors.toList());
    }
    static M discussion(Set<Long> ev, long after, String me) {
        M o = new M();
        msgs.values().stream().filter(x -> ev.contains(n(x, "eventId")) && !b(x, "isBanned") && n(x, "creationTimestamp") > after)
                .forEach(x -> o.put(s(x, "messageId"), msgOut(x, me)));
        return o;
    }
    static List<M> between(String a, String b) {
        return pms.stream().filter(x -> pair(s(x, "userId"), s(x, "replyToUserId")).equals(pair(a, b))).collect(Collectors.toList());
    }
    static M chatMsg(String from, String to, String text, long eventId, long parent, boolean request) {
        M x = m("messageId", ++seq, "userId", from, "replyToUserId", to, "eventId", eventId, "messageContent", text,
                "parentMessageId", parent, "creationTimestamp", now(), "request", request);
        pms.add(x);
        return x;
    }
    static void dropChat(String a, String b) { chats.remove(pair(a, b)); pms.removeAll(between(a, b)); }
    static String nameOf(M u) { return s(u, "name").isEmpty() ? s(u, "userId") : s(u, "name"); }

    /** Fields of a JSON body, flattened (first occurrence of a key at any depth wins). */
    static Map<String, String> bodyFields(Req r) {
        Map<String, String> f = new HashMap<>();
        try { flat(JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)), f); } catch (RuntimeException ignored) {}
        return f;
    }
    static void flat(JsonElement e, Map<String, String> f) { // this level's values first, then nested ones
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> flat(x, f));
        if (!e.isJsonObject()) return;
        e.getAsJsonObject().entrySet().forEach(en -> { if (en.getValue().isJsonPrimitive()) f.putIfAbsent(en.getKey(), en.getValue().getAsString()); });
        e.getAsJsonObject().entrySet().forEach(en -> { if (!en.getValue().isJsonPrimitive()) flat(en.getValue(), f); });
    }

    /** Multipart form parts by name, as ISO-8859-1 strings (byte for byte). */
    static Map<String, String> parts(Req r) {
        Map<String, String> f = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(r.h.get("content-type")));
        if (!bm.find()) return f;
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
            int i = part.indexOf("\r\n\r\n");
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(i < 0 ? "" : part.substring(0, i));
            if (nm.find()) f.put(nm.group(1), part.substring(i + 4, Math.max(i + 4, part.length() - 2)));
        }
        return f;
    }

    // ---- endpoints ----
    static Res handle(Req r) {
        String p = r.path;
        if (r.host.equals("api.example") && p.startsWith("photos/")) {
            String url = "https://api.example/" + p;
            need(photos.containsKey(url), 404, "");
            byte[] img = photos.get(url);
            return new Res(200, (img[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", img);
        }
        Map<String, String> f = switch (p) {
            case "releaseReward", "provideUserProximity" -> { Map<String, String> x = bodyFields(r); x.putAll(r.q); yield x; }
            case "uploadProfilePicture" -> parts(r);
            case "authenticate" -> ServiceServer.query(new String(r.body, StandardCharsets.UTF_8)); // form body
            default -> r.q;
        };
        M me = Set.of("newuser", "newuserRegistered", "authenticate").contains(p) ? null
                : who(r, f, p.equals("banUser") || p.equals("removeBanFromuser") ? "adminId" : "userId");
        switch (p) {
            case "newuser" -> {
                M u = newUser("user", "", "");
                u.put("device", qs(r, "uniqueDevId"));
                return json(profile(u, true));
            }
            case "newuserRegistered" -> {
                M a = accounts.get(r.q.get("oneTimeToken"));
                String dev = qs(r, "uniqueDevId");
                need(a != null && (s(a, "device").isEmpty() || s(a, "device").equals(dev)), 401, "Invalid token");
                a.put("device", dev);
                return json(profile(users.get(s(a, "userId")), true));
            }
            case "authenticate" -> {
                M u = users.get(f.get("username"));
                need(u != null && s(u, "securityKey").equals(f.get("password")), 401, "Invalid credentials");
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, now() + Long.getLong("backend.tokenTtlMs", 3_600_000L));
                return json(m("jwt", t));
            }
            case "userProfle" -> {
                M u = user(r.q.get("userId"));
                return json(profile(u, u == me));
            }
        }
        need(me != null, 401, "Unauthorized");
        need(!banned(me), 403, "User is banned");
        String uid = s(me, "userId"), type = s(me, "userType");
        long now = now();
        if (p.startsWith("newDiscussionMessageForId/"))
            return json(discussion(Set.of(lnum(p.substring(p.indexOf('/') + 1), -1)), lnum(r.q.get("timeStamp"), 0), uid));
        switch (p) {
            // ---- user ----
            case "updateRegisteredUserInfo" -> {
                need(!type.equals("user"), 403, "Only registered users can change their profile");
                if (r.q.get("name") != null) me.put("name", r.q.get("name"));
                if (r.q.get("url") != null) me.put("url", r.q.get("url"));
                return ok("Profile updated");
            }
            case "uploadProfilePicture" -> {
                byte[] img = String.valueOf(f.get("file")).getBytes(StandardCharsets.ISO_8859_1);
                need(f.get("file") != null && img.length > 0, 400, "No image");
                String url = "https://api.example/photos/" + uid + "-" + (++seq) + ".jpg";
                photos.put(url, img);
                me.put("imageUrl", url);
                return ok("");
            }
            case "insertFeedback" -> { feedback.add(m("userId", uid, "message", qs(r, "message"), "time", now)); return ok("Feedback received"); }
            case "toggleUserNotifications" -> {
                String st = qs(r, "state");
                need(st.equals("ON") || st.equals("OFF"), 400, "state must be ON or OFF");
                me.put("push", st.equals("ON"));
                return ok("Notification state changed successfully");
            }
            case "toggleGranularNotifications" -> {
                String[][] k = {{"eventNotification", "pushEvent"}, {"privateNotification", "pushPrivate"}, {"publicNotification", "pushPublic"}, {"bountyNotification", "pushBounty"}};
                for (String[] x : k) need(Set.of("ON", "OFF").contains(String.valueOf(r.q.get(x[0]))), 400, x[0] + " must be ON or OFF");
                for (String[] x : k) me.put(x[1], r.q.get(x[0]).equals("ON"));
                return ok("Notification states changed successfully");
            }
            case "provideUserProximity" -> { // {"proximities": [{eventRelevance, eventId, locationTimestamp}], optional latitude/longitude}
                try {
                    JsonElement l = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().get("proximities");
                    if (l != null) for (JsonElement el : l.getAsJsonArray())
                        relevance.put(uid + "|" + el.getAsJsonObject().get("eventId").getAsLong(), el.getAsJsonObject().get("eventRelevance").getAsString());
                } catch (RuntimeException ex) { throw new Fail(400, "Invalid body"); }
                double lat = dnum(f.get("latitude"), Double.NaN), lng = dnum(f.get("longitude"), Double.NaN);
                if (!Double.isNaN(lat + lng)) { me.put("latitude", lat); me.put("longitude", lng); }
                return ok("true");
            }
            case "provideUserProximityUpdated" -> {
                relevance.put(uid + "|" + event(r.q.get("eventId")).get("id"), qs(r, "eventRelevance"));
                return ok("true");
            }
            // ---- events ----
            case "newEvent" -> {
                long bounty = lnum(String.valueOf(r.q.getOrDefault("bountyAmount", "0")), -1);
                need(bounty >= 0, 400, "Invalid bounty amount");
                if (bounty > 0) {
                    need(!type.equals("user"), 403, "Anonymous users create free events only");
                    need(!qs(r, "transactionId").isEmpty(), 402, "A bounty needs its payment's transaction id");
                } else if (type.equals("user")) need(mine(uid, e -> true).size() < 5, 403, "You already have 5 unexpired events");
                double lat = dnum(r.q.get("latitude"), Double.NaN), lng = dnum(r.q.get("longitude"), Double.NaN);
                need(!Double.isNaN(lat + lng), 400, "Invalid location");
                long id = ++seq;
                M e = m("id", id, "eventCreator", uid, "eventType", qs(r, "eventType"), "eventTimestamp", lnum(r.q.get("eventTimestamp"), now),
                        "latitude", lat, "longitude", lng, "streetAddress", qs(r, "streetAddress"), "city", qs(r, "city"), "state", qs(r, "state"),
                        "zip", qs(r, "zip"), "totalBounty", bounty, "lawEnforceSponsored", false, "isLawEnforceSponsored", false,
                        "bountyId", bounty > 0 ? ++seq : 0L, "description", qs(r, "description"),
                        "eventExpirationTimestamp", lnum(r.q.get("eventExpirationTimestamp"), now + 7 * DAY), "creationTimestamp", now,
                        "userPublicKey", qs(r, "userPublicKey"), "transactionId", qs(r, "transactionId"), "url", s(me, "url"),
                        "isBanned", false, "bountyPaid", false, "refunded", false, "likes", new LinkedHashSet<String>(), "reports", new LinkedHashSet<String>());
                events.put(id, e);
                for (M u : new ArrayList<>(users.values()))
                    if (u != me && u.get("latitude") instanceof Double la && km(la, (Double) u.get("longitude"), lat, lng) <= 10)
                        push(s(u, "userId"), "event", "New event near you: " + s(e, "eventType"), id);
                return json(eventOut(e, uid, Double.NaN, Double.NaN));
            }
            case "getEvents", "getEventsForMap" -> { return json(near(r, uid, null)); }
            case "getLatestEvents" -> { return json(page(near(r, uid, Comparator.comparingLong(e -> -n(e, "creationTimestamp"))), r.q.get("offset"))); }
            case "getPopularEvents" -> { return json(page(near(r, uid, Comparator.comparingDouble(e -> -(Double) e.get("popularityScore"))), r.q.get("offset"))); }
            case "getNearbyEvents" -> { return json(page(near(r, uid, Comparator.comparingDouble(e -> (Double) e.get("distanceFromUser"))), r.q.get("offset"))); }
            case "getUnexpiredEvents" -> { return json(mine(uid, e -> true)); }
            case "checkUserCreatedFreeEvent" -> { return json(mine(uid, e -> n(e, "totalBounty") == 0)); }
            case "getEventById" -> { return json(eventOut(event(r.q.get("eventId")), uid, Double.NaN, Double.NaN)); }
            case "addEventAsFavorite", "removeEventAsFavorite" -> {
                Set<String> likes = g(event(r.q.get("eventId")), "likes");
                if (p.startsWith("add")) likes.add(uid); else likes.remove(uid);
                return ok("true");
            }
            case "reportEvent" -> {
                M e = event(r.q.get("eventId"));
                if (reps(e).add(uid)) pushAdmins("An event was reported", e.get("id"));
                return ok("true");
            }
            case "getMeData" -> {
                List<M> rows = new ArrayList<>();
                SimpleDateFormat day = new SimpleDateFormat("MMM d, yyyy", Locale.US);
                events.values().stream().filter(e -> uid.equals(e.get("eventCreator"))).forEach(e -> {
                    long exp = n(e, "eventExpirationTimestamp");
                    rows.add(meRow(e, "Event", n(e, "id"), n(e, "totalBounty"), b(e, "isBanned") ? "Banned" : exp <= now ? "Expired" : "Expires", day.format(new Date(exp))));
                    if (n(e, "bountyId") > 0) rows.add(meRow(e, "Bounty", n(e, "bountyId") - Integer.MAX_VALUE, n(e, "totalBounty"),
                            b(e, "bountyPaid") ? "Paid" : b(e, "refunded") ? "Refunded" : "Unpaid", s(e, "totalBounty")));
                });
                pays.values().stream().filter(x -> uid.equals(x.get("payeeId"))).forEach(x -> {
                    M row = meRow(events.getOrDefault(n(x, "eventId"), m()), "Payment", n(x, "paymentId"), n(x, "paymentAmount"),
                            b(x, "collected") ? "Collected" : "Collect", s(x, "paymentAmount"));
                    row.put("creationTimestamp", x.get("creationTimestamp"));
                    rows.add(row);
                });
                rows.sort(Comparator.comparingLong(x -> -n(x, "creationTimestamp")));
                return json(rows);
            }
            // ---- public discussion ----
            case "getDiscussionsForEvents" -> { return json(discussion(ids(r.q.get("eventIds")), -1, uid)); }
            case "getDiscussionMessagesAfterTimestamp" -> { return json(discussion(ids(r.q.get("eventIds")), lnum(r.q.get("timeStamp"), 0), uid)); }
            case "insertDiscussionMessage" -> {
                JsonObject j;
                try { j = JsonParser.parseString(qs(r, "discussionMessage")).getAsJsonObject(); } catch (RuntimeException ex) { throw new Fail(400, "Invalid message"); }
                String text = j.has("messageContent") && !j.get("messageContent").isJsonNull() ? j.get("messageContent").getAsString() : "";
                need(!text.isBlank(), 400, "The message is empty");
                M e = event(j.has("eventId") ? j.get("eventId").getAsString() : "");
                need(!b(e, "isBanned"), 403, "This event is banned");
                long parent = j.has("parentMessageId") ? j.get("parentMessageId").getAsLong() : -1;
                need(parent <= 0 || msgs.containsKey(parent) && n(msgs.get(parent), "eventId") == n(e, "id"), 400, "No such message to reply to");
                long id = ++seq;
                M x = m("messageId", id, "userId", uid, "eventId", e.get("id"), "messageContent", text, "creationTimestamp", now,
                        "parentMessageId", parent, "isLawEnforcement", false, "isBanned", false, "votes", new LinkedHashMap<String, Integer>(), "reports", new LinkedHashSet<String>());
                Set<String> to = new LinkedHashSet<>(List.of(s(e, "eventCreator")));
                msgs.values().stream().filter(y -> n(y, "eventId") == n(e, "id")).forEach(y -> to.add(s(y, "userId")));
                msgs.put(id, x);
                to.remove(uid);
                to.forEach(t -> push(t, "discussion_message", text, e.get("id")));
                return json(msgOut(x, uid));
            }
            case "insertVote" -> {
                Map<String, Integer> votes = g(msg(r.q.get("messageId")), "votes");
                int v = (int) lnum(r.q.get("vote"), 0);
                need(v == 1 || v == -1, 400, "vote must be 1 or -1");
                need(!Integer.valueOf(v).equals(votes.get(uid)), 409, "You have already cast this vote");
                votes.put(uid, v);
                return ok("true");
            }
            case "reportMessage" -> {
                M x = msg(r.q.get("messageId"));
                if (reps(x).add(uid)) pushAdmins("A message was reported", x.get("messageId"));
                return ok("true");
            }
            // ---- private chat ----
            case "requestForPrivateMessages" -> {
                String to = qs(r, "receiverId").trim();
                user(to);
                need(!to.equals(uid), 400, "You cannot chat with yourself");
                M c = chats.get(pair(uid, to));
                if (c != null && "accepted".equals(c.get("state"))) return ok("Request Accepted");
                if (c != null && to.equals(c.get("from"))) {
                    c.put("state", "accepted");
                    push(to, "private_message_request", nameOf(me) + " accepted your chat request", uid);
                    return ok("Request Accepted");
                }
                if (c == null) {
                    chats.put(pair(uid, to), m("from", uid, "to", to, "state", "pending", "time", now));
                    chatMsg(uid, to, REQUEST_TEXT, 0, 0, true);
                    push(to, "private_message_request", nameOf(me) + " wants to chat with you.", uid);
                }
                return ok("Request Sent");
            }
            case "requestActionForPrivateMessages" -> {
                String from = qs(r, "receiverId"), act = qs(r, "requestAction");
                M c = chats.get(pair(uid, from));
                need(c != null && "pending".equals(c.get("state")) && uid.equals(c.get("to")), 404, "No chat request from this user");
                need(act.equalsIgnoreCase("ACCEPT") || act.equalsIgnoreCase("DECLINE"), 400, "requestAction must be ACCEPT or DECLINE");
                boolean yes = act.equalsIgnoreCase("ACCEPT");
                if (yes) c.put("state", "accepted"); else dropChat(uid, from);
                push(from, "private_message_request", nameOf(me) + (yes ? " accepted" : " declined") + " your chat request", uid);
                return ok("");
            }
            case "insertPrivateMessageUpdated" -> {
                String to = qs(r, "replyToUserId"), text = qs(r, "messageContent");
                M c = chats.get(pair(uid, to));
                need(c != null && "accepted".equals(c.get("state")), 403, "No chat with this user");
                need(!text.isBlank(), 400, "The message is empty");
                M x = chatMsg(uid, to, text, lnum(r.q.get("eventId"), 0), lnum(r.q.get("parentMessageId"), 0), false);
                if (!text.contains("Request Accepted")) push(to, "private_message", text, uid);
                return json(chatOut(x, uid));
            }
            case "getPrivateMessageThreadsListingForUser" -> {
                List<M> l = new ArrayList<>();
                chats.values().stream().filter(c -> uid.equals(c.get("from")) || uid.equals(c.get("to"))).forEach(c -> {
                    List<M> all = between(uid, uid.equals(c.get("from")) ? s(c, "to") : s(c, "from"));
                    if (!all.isEmpty()) l.add(chatOut(all.get(all.size() - 1), uid));
                });
                l.sort(Comparator.comparingLong(x -> -n(x, "creationTimestamp")));
                return json(l);
            }
            case "getPrivateMessagesThreadForUser" -> {
                List<M> all = between(uid, qs(r, "receiverId"));
                int end = (int) Math.max(0, all.size() - Math.max(0, lnum(r.q.get("offset"), 0)));
                return json(all.subList(Math.max(0, end - 100), end).stream().map(x -> chatOut(x, uid)).toList());
            }
            case "deletePrivateMessagesThreadForUser" -> {
                String to = qs(r, "receiverId");
                need(chats.containsKey(pair(uid, to)) || !between(uid, to).isEmpty(), 404, "No chat with this user");
                dropChat(uid, to);
                return ok("");
            }
            case "getPrivateMessagesForUser" -> {
                return json(pms.stream().filter(x -> uid.equals(x.get("userId")) || uid.equals(x.get("replyToUserId"))).map(x -> chatOut(x, uid)).toList());
            }
            case "getPrivateMessagesForEventsAfterTimestamp" -> {
                Set<Long> ev = ids(r.q.get("eventIds"));
                long after = lnum(r.q.get("timeStamp"), 0);
                return json(pms.stream().filter(x -> (uid.equals(x.get("userId")) || uid.equals(x.get("replyToUserId"))) && ev.contains(n(x, "eventId"))
                        && n(x, "creationTimestamp") > after).map(x -> chatOut(x, uid)).toList());
            }
            // ---- rewards ----
            case "releaseReward" -> {
                JsonElement body;
                try { body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().get("payments"); } catch (RuntimeException ex) { throw new Fail(400, "Invalid body"); }
                need(body != null && body.isJsonArray() && body.getAsJsonArray().size() > 0, 400, "No payments");
                List<M> ps = new ArrayList<>();
                for (JsonElement el : body.getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    String payee = o.has("payeeId") ? o.get("payeeId").getAsString() : "";
                    user(payee);
                    long amount = o.has("paymentAmount") ? o.get("paymentAmount").getAsLong() : 0;
                    need(amount > 0, 400, "Payment amounts must be positive");
                    ps.add(m("payeeId", payee, "paymentAmount", amount, "eventId", o.has("eventId") ? o.get("eventId").getAsLong() : 0L,
                            "bountyId", o.has("bountyId") ? o.get("bountyId").getAsLong() : 0L));
                }
                long bid = n(ps.get(0), "bountyId");
                M e = events.values().stream().filter(x -> bid > 0 && n(x, "bountyId") == bid).findFirst().orElse(null);
                if (e != null && uid.equals(e.get("eventCreator"))) { // the creator releases the event's bounty; otherwise a kudo paid from the wallet
                    need(!b(e, "bountyPaid") && !b(e, "refunded"), 409, "This bounty was already released");
                    need(ps.stream().mapToLong(x -> n(x, "paymentAmount")).sum() <= n(e, "totalBounty"), 400, "The payments exceed the bounty");
                    e.put("bountyPaid", true);
                }
                for (M x : ps) {
                    long id = PAY_IDS + ++seq;
                    x.putAll(m("paymentId", id, "payerId", uid, "kind", e != null && uid.equals(e.get("eventCreator")) ? "bounty" : "kudo",
                            "creationTimestamp", now, "collected", false, "address", ""));
                    pays.put(id, x);
                    push(s(x, "payeeId"), "payment_collect", s(x, "paymentAmount"), id);
                }
                return ok("true");
            }
            case "collectReward" -> {
                M x = pays.get(lnum(r.q.get("paymentId"), -1));
                need(x != null, 404, "Payment not found");
                need(uid.equals(x.get("payeeId")), 403, "This payment is not yours");
                need(!b(x, "collected"), 409, "This payment was already collected");
                String addr = qs(r, "publicBitcoinKey").trim();
                if (!addr.matches("(bc1|tb1|bcrt1)[a-z0-9]{8,87}|[123mn][1-9A-HJ-NP-Za-km-z]{25,34}")) return ok("false");
                x.put("collected", true);
                x.put("address", addr);
                x.put("collectedTimestamp", now);
                push(uid, "payment_collected", s(x, "paymentAmount"), x.get("paymentId"));
                return ok("true");
            }
        }
        // ---- admin ----
        need(admin(me), 403, "Admins only");
        switch (p) {
            case "getReportedMessages" -> {
                return json(page(msgs.values().stream().filter(x -> !reps(x).isEmpty()).sorted(Comparator.comparingLong(x -> -n(x, "messageId")))
                        .map(x -> msgOut(x, uid)).toList(), r.q.get("offset")));
            }
            case "getReportedEvents", "getAllRecordsForManualRefund" -> {
                Predicate<M> f2 = p.equals("getReportedEvents") ? e -> !reps(e).isEmpty()
                        : e -> n(e, "bountyId") > 0 && !b(e, "bountyPaid") && !b(e, "refunded") && (b(e, "isBanned") || n(e, "eventExpirationTimestamp") <= now);
                return json(page(events.values().stream().filter(f2).sorted(Comparator.comparingLong(e -> -n(e, "id")))
                        .map(e -> eventOut(e, uid, Double.NaN, Double.NaN)).toList(), r.q.get("offset")));
            }
            case "banUser" -> {
                M u = user(r.q.get("userId"));
                boolean perm = "true".equalsIgnoreCase(r.q.get("permanentBan"));
                long days = lnum(r.q.get("banExpirationDays"), 0);
                need(perm || days > 0, 400, "banExpirationDays must be positive");
                if (perm) u.put("banned", true); else u.put("bannedUntil", now + days * DAY);
                u.put("userBanCount", n(u, "userBanCount") + 1);
                push(s(u, "userId"), "ban_user", perm ? "Your account has been banned" : "Your account has been suspended for " + days + " day(s)", u.get("userId"));
                return ok("User Banned Successully");
            }
            case "removeBanFromuser" -> {
                M u = user(r.q.get("userId"));
                u.put("banned", false);
                u.put("bannedUntil", 0L);
                return ok("User Ban Removed Successully");
            }
            case "banEvent", "removeBanFromEvent" -> {
                M e = event(r.q.get("eventId"));
                boolean ban = p.equals("banEvent");
                e.put("isBanned", ban);
                if (ban) push(s(e, "eventCreator"), "ban_event", "Your event was banned: " + s(e, "eventType"), e.get("id"));
                else reps(e).clear();
                return ok(ban ? "Event Banned Successully" : "Banned Removed Successully");
            }
            case "banMessage", "removeBanFromMessage" -> {
                M x = msg(r.q.get("messageId"));
                boolean ban = p.equals("banMessage");
                x.put("isBanned", ban);
                if (ban) push(s(x, "userId"), "ban_message", "Your message was banned", x.get("messageId"));
                else reps(x).clear();
                return ok(ban ? "Message Banned Successully" : "Message Ban Removed Successully");
            }
            case "successfulManualRefundForEvent" -> {
                M e = event(r.q.get("eventId"));
                need(n(e, "bountyId") > 0 && !b(e, "bountyPaid") && !b(e, "refunded"), 409, "Nothing to refund for this event");
                e.put("refunded", true);
                return ok("Records Updated Successfully");
            }
        }
        throw new Fail(404, "Not found: " + p);
    }
}
