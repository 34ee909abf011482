// Stand-in for the app's backend (the DY*.ashx endpoints) and for the cloud storage's form upload, neither of which
// can be had: a small working server on the JDK's com.sun.net.httpserver, all data in memory, the catalogue and a few
// users from seed.txt beside this file. SMS codes are "sent" by logging them.
// Start: java -cp <test classes> com.tortelix.douyue.server.StubServer [port]   (default 8866, AppConfig's setting)
package com.tortelix.douyue.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final String INTS = " UserID Sex BirthYear BirthMonth BirthDay VID Gold UserAudioSec IsHideTime GiftID SureID Hours ";
    static final String PUBLIC = "UserID NickName Sex BirthYear BirthMonth BirthDay Country Province City Love Height Figure Job"
            + " School Income Hello Intro Dating Want Liveroom Child Smoking Drinking Phone WeChat QQ DouYin VID UserAudioSec IsHideTime";
    // Form fields of DYRegister / DYUpdateUser (lower-cased) and the user fields they set.
    static final String FIELDS = "sex:Sex love:Love birthyear:BirthYear birthmonth:BirthMonth birthday:BirthDay country:Country"
            + " province:Province city:City nickname:NickName hello:Hello job:Job school:School income:Income dating:Dating"
            + " want:Want height:Height figure:Figure liveroom:Liveroom child:Child smoking:Smoking drinking:Drinking"
            + " face:Face intro:Intro phone:Phone wechat:WeChat qq:QQ douyin:DouYin ishidetime:IsHideTime"
            + " audiofile:UserAudioFile audiosec:UserAudioSec pic1:Pic1";
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    final HttpServer http;
    final Map<String, String> cfg = new HashMap<>();
    final Map<String, List<Map<String, Object>>> cat = new HashMap<>();
    final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>(), binds = new HashMap<>();
    final List<Map<String, Object>> events = new ArrayList<>(), topics = new ArrayList<>(), records = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Random rnd = new Random();
    int nextUser = 2001, nextTopic = 1, nextMiddle = 1;
    String base;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8866);
    }

    /** Starts on the port (0 = a free one); requests are handled one at a time, so the data needs no locks. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last code "sent" to this phone: what its owner reads in the SMS. */
    public String smsCode(String phone) {
        return codes.get(phone);
    }

    StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.txt");
        if (in == null) in = new FileInputStream("stubs/server/com/tortelix/douyue/server/seed.txt");
        long now = System.currentTimeMillis();
        for (String line : new String(read(in), StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\|");
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 1; i < f.length; i++) {
                String k = f[i].substring(0, f[i].indexOf('=')), v = f[i].substring(k.length() + 1);
                m.put(k, INTS.contains(" " + k + " ") ? num(v) : v);
            }
            if (f[0].equals("setting")) for (String k : m.keySet()) cfg.put(k, s(m.get(k)));
            else if (!f[0].equals("user")) cat.computeIfAbsent(f[0], k -> new ArrayList<>()).add(m);
            else {
                m.put("RegTime", now - users.size() * DAY);
                m.put("LastActive", now - users.size() * 600000L);
                m.put("VipEnd", now + num(m.remove("VipDays")) * DAY);
                m.put("TopUntil", now + num(m.remove("TopHours")) * HOUR);
                m.put("userSecret", secret());
                users.put(num(m.get("UserID")), m);
            }
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::exchange);
        http.start();
        log("listening on port " + port());
    }

    void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
        base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        try {
            byte[] body = read(ex.getRequestBody());
            if (path.endsWith(".ashx")) {
                out = json(endpoint(path.substring(1, path.length() - 5), form(new String(body, StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
            } else if (ex.getRequestMethod().equals("POST")) {
                Map<String, Object> r = upload(body, ex.getRequestHeaders().getFirst("Content-Type"));
                status = (Integer) r.remove("status");
                ex.getResponseHeaders().set("X-Reqid", Long.toHexString(rnd.nextLong()));
                out = json(r).getBytes(StandardCharsets.UTF_8);
            } else {
                out = files.get(path.substring(1));
                type = URLConnection.guessContentTypeFromName(path);
                if (out == null) status = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = null;
        }
        if (out == null) out = new byte[0];
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---------------------------------------------------------------- the DY*.ashx endpoints

    Map<String, Object> endpoint(String name, Map<String, String> p) {
        int uid = num(p.get("userid"));
        String phone = p.get("mobilephone"), code = p.get("code");
        if (!sign(uid + ":" + p.get("timestamp") + (phone == null ? "" : ":" + phone)).equals(p.get("token")))
            return reply(-1, "Bad request token");
        Map<String, Object> me = users.get(uid), person = users.get(num(p.get("personid"))), u = byPhone(phone);
        if (me == null && phone == null) return reply(-100, "Please log in again");
        long now = System.currentTimeMillis();
        if (me != null) me.put("LastActive", now);
        boolean codeOk = code != null && code.equals(codes.get(phone));
        Map<String, Object> r = reply(1, "");
        switch (name) {
            case "DYSetMobileCode":
                int otype = num(p.get("otype"));
                if (u != null && otype != 1) return otype == 0 ? reply(-5, "This number is already registered") : reply(-1, "This number is already in use");
                if (u == null && otype == 1) return reply(-4, "This number is not registered");
                codes.put(phone, String.format("%04d", rnd.nextInt(10000)));
                log("SMS to " + phone + ": your verification code is " + codes.get(phone));
                return reply(1, "The code has been sent");
            case "DYValiCode":
                if (!codeOk) return reply(-2, "Wrong verification code");
                if (u != null) return reply(-5, "This number is already registered");
                return result(r, state(null));
            case "DYModMobile":
                if (!codeOk) return reply(-2, "Wrong verification code");
                if (u != null) return reply(-1, "This number is already in use");
                codes.remove(phone);
                if (me != null) me.put("MobilePhone", phone);
                return r;
            case "DYValiUser":
                if (u == null) return reply(-4, "This number is not registered");
                if (!codeOk) return reply(-2, "Wrong verification code");
                codes.remove(phone);
                u.put("IsFreeze", 0);
                u.put("LastActive", now);
                return result(r, own(u));
            case "DYRegister":
                if (!codeOk) return reply(-2, "Wrong verification code");
                if (u != null) return reply(-5, "This number is already registered");
                u = new LinkedHashMap<>();
                u.put("UserID", nextUser++);
                u.put("MobilePhone", phone);
                u.put("userSecret", secret());
                u.put("Gold", 0);
                u.put("RegTime", now);
                u.put("LastActive", now);
                update(u, p);
                users.put((Integer) u.get("UserID"), u);
                codes.remove(phone);
                log("registered user " + u.get("UserID") + " (" + phone + ")");
                return result(r, own(u));
            case "DYUserUpdateStat":
                me.put("Coordinate", s(p.get("coordinate")));
                me.put("Adr", s(p.get("adr")));
                return result(r, state(me));
            case "DYGetUserList": {
                int tab = num(p.get("nearby"));
                // Without a reported location "nearby" means the province picked, else the profile's (the app's place names).
                String province = !s(me.get("Coordinate")).isEmpty() ? null : s(p.get("province")).isEmpty() ? s(me.get("Province")) : p.get("province");
                if (tab == 0 && "".equals(province)) return reply(-88, "Turn on location to see who is nearby");
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> o : users.values()) {
                    if (o == me || num(o.get("IsFreeze")) == 1 || blocked(me, o) || tab == 3 && num(o.get("VID")) != 1) continue;
                    if (tab == 0 && (province == null ? km(me, o) < 0 : !province.equals(o.get("Province")))) continue;
                    list.add(o);
                }
                list.sort(Comparator.comparingDouble(o -> tab == 0 ? km(me, o) : -lng(o.get(tab == 2 ? "RegTime" : "LastActive"))));
                return result(r, views(page(list, 0, 50), me));
            }
            case "DYGetUserGood": {
                int sex = "1".equals(p.get("classid")) ? 0 : 1;
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> o : users.values())
                    if (lng(o.get("TopUntil")) > now && num(o.get("Sex")) == sex && !blocked(me, o))
                        list.add(map("UserID", o.get("UserID"), "NickName", o.get("NickName"), "Pic", url(o.get("Face")), "Color", s(o.get("Color"))));
                return result(r, page(list, num(p.get("pagenum")), 20));
            }
            case "DYGetUserLikeMe":
            case "DYGetUserVisitor":
            case "DYGetGiftGiveMe": {
                String type = name.equals("DYGetUserLikeMe") ? "like" : name.equals("DYGetUserVisitor") ? "visit" : "gift";
                List<Map<String, Object>> list = new ArrayList<>(), evs = events(type, null, uid);
                Collections.reverse(evs);
                for (Map<String, Object> e : evs) {
                    e.put("Seen", 1);
                    Map<String, Object> v = view(users.get(num(e.get("From"))), me);
                    v.put("PostTime", time(e.get("Time")));
                    if (e.containsKey("GiftName")) v.put("GiftName", e.get("GiftName"));
                    list.add(v);
                }
                return result(r, page(list, num(p.get("pagenum")), 20));
            }
            case "DYGetUserBlack": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> e : events("black", uid, null)) list.add(users.get(num(e.get("To"))));
                return result(r, views(list, me));
            }
            case "DYSetUserLike":
            case "DYSetUserBlack":
                if (person == null) return reply(-1, "No such user");
                String type = name.equals("DYSetUserLike") ? "like" : "black";
                events.removeAll(events(type, uid, num(person.get("UserID"))));
                if ("1".equals(p.get("typeid"))) events.add(map("Type", type, "From", uid, "To", person.get("UserID"), "Time", now));
                return r;
            case "DYGetUserInfo": {
                if (person == null || person != me && num(person.get("IsFreeze")) == 1) return reply(-1, "This user cannot be found");
                int pid = num(person.get("UserID"));
                if (person != me) {
                    events.removeAll(events("visit", uid, pid));
                    events.add(map("Type", "visit", "From", uid, "To", pid, "Time", now));
                }
                Map<String, Object> v = view(person, me);
                Map<Object, Map<String, Object>> gifts = new LinkedHashMap<>();
                for (Map<String, Object> e : events("gift", null, pid)) {
                    Map<String, Object> g = gifts.computeIfAbsent(e.get("GiftID"), k -> map("GiftID", k, "Name", e.get("GiftName"), "Pic", "", "Num", 0));
                    g.put("Num", num(g.get("Num")) + 1);
                }
                List<Object> tops = new ArrayList<>();
                for (Map<String, Object> t : topicsOf(pid)) if (tops.size() < 4) tops.add(topic(t, me));
                v.putAll(cat.get("dialog").get(0));
                v.putAll(map("Faces", urls(person.get("Pic1")), "Gifts", new ArrayList<>(gifts.values()), "Topics", tops,
                        "IsLike", events("like", uid, pid).size(), "IsBlack", events("black", uid, pid).size(),
                        "PID", s(person.get("Phone")).isEmpty() ? "" : "" + pid, "ChatFlag", person == me || vip(me) > 0 || num(me.get("VID")) == 1 ? 0 : 1));
                return result(r, v);
            }
            case "DYGetUserDistance":
                if (person == null) return reply(-1, "");
                return result(r, map("Distance", distance(me, person), "LastActivityTime", num(person.get("IsHideTime")) == 1 ? "" : ago(now - lng(person.get("LastActive")))));
            case "DYGetUserArray": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : s(p.get("userids")).split(","))
                    if (users.containsKey(num(id))) list.add(users.get(num(id)));
                return result(r, views(list, me));
            }
            case "DYGetMessageCount":
                return result(r, map("GiftCount", unseen("gift", uid), "LikeCount", unseen("like", uid), "ViewCount", unseen("visit", uid), "UserVip", vip(me)));
            case "DYPhoneBind": {
                Map<String, Object> callee = users.get(num(p.get("phoneb")));
                if (callee == null || s(callee.get("Phone")).isEmpty()) return reply(-1, "This user has no number to call");
                if (num(me.get("Gold")) <= 0) return reply(-9, "Not enough gold left for a call");
                String middle = String.format("170%08d", nextMiddle++);
                binds.put(middle, uid + "," + callee.get("UserID"));
                log("middle number " + middle + " links user " + uid + " to " + callee.get("Phone"));
                return result(r, map("MiddleNumber", middle));
            }
            case "DYPhoneCancel":
                binds.remove(s(p.get("middlenumber")));
                return r;
            case "DYGetMeCount": {
                Map<String, Object> v = view(me, me);
                v.put("UserVipEnd", vip(me) > 0 ? time(me.get("VipEnd")).substring(0, 10) : "");
                v.put("IsFreeze", num(me.get("IsFreeze")));
                return result(r, v);
            }
            case "DYGetUserInfoMe":
                return result(r, own(me));
            case "DYUpdateUser":
                if ("".equals(p.get("nickname"))) return reply(-1, "Please enter a nickname");
                update(me, p);
                return r;
            case "DYPostAdvice":
                return record(r, "advice", uid, p, "Thank you for your feedback");
            case "DYAddUserReport":
                return record(r, "report", uid, p, "Your report has been received");
            case "DYUserFreeze":
                me.put("IsFreeze", 1);
                return record(r, "freeze", uid, p, "");
            case "DYGetTopicListPerson": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> t : topicsOf(num(p.get("personid")))) list.add(topic(t, me));
                return result(r, page(list, num(p.get("pagenum")), 10));
            }
            case "DYGetUserStat": {
                boolean postedToday = !topicsOf(uid).isEmpty() && now - lng(topicsOf(uid).get(0).get("Time")) < DAY;
                Map<String, Object> v = map("Flag", vip(me) == 0 && num(me.get("VID")) != 1 && postedToday ? 1 : 0);
                v.putAll(cat.get("dialog").get(0));
                return result(reply(1, num(me.get("VID")) == 1 ? "Your video certification is done" : ""), v);
            }
            case "DYAddTopic": {
                List<String> pics = new ArrayList<>();
                for (String k : s(p.get("key2")).split(",")) if (!k.isEmpty()) pics.add(k);
                topics.add(map("TopicID", nextTopic++, "UserID", uid, "Summary", s(p.get("summary")), "Pics", pics, "Time", now));
                return reply(1, "Posted");
            }
            case "DYSetTopicLike":
            case "DYDelTopic": {
                Map<String, Object> t = null;
                for (Map<String, Object> o : topics) if (num(o.get("TopicID")) == num(p.get("topicid"))) t = o;
                if (t == null) return reply(-1, "This post no longer exists");
                if (name.equals("DYDelTopic")) {
                    if (num(t.get("UserID")) != uid) return reply(-1, "You can only delete your own posts");
                    topics.remove(t);
                    return reply(1, "Deleted");
                }
                events.removeAll(events("topiclike", uid, num(t.get("TopicID"))));
                if ("1".equals(p.get("typeid"))) events.add(map("Type", "topiclike", "From", uid, "To", t.get("TopicID"), "Time", now));
                return r;
            }
            case "DYUserAuthVideo":
                // No one reviews here: the video certifies at once.
                me.put("AuthVideo", key(p.get("key1")));
                me.put("AuthPic", key(p.get("key2")));
                me.put("VID", 1);
                return reply(1, "Your video has been received");
            case "DYGetVipItem":
                return result(r, cat.get("vip"));
            case "DYGetTimesItem":
                r.put("ext5", "" + num(me.get("Gold")));
                return result(r, cat.get("gold"));
            case "DYAddVipOrder": {
                Map<String, Object> item = find("vip", "VipID", p.get("itemid"));
                if (item == null) item = find("gold", "VipID", p.get("itemid"));
                if (item == null) return reply(-1, "No such item");
                String order = "DY" + now + rnd.nextInt(1000), price = s(item.get("VipPrice"));
                records.add(map("Type", "order", "OrderID", order, "UserID", uid, "VipID", item.get("VipID"), "PayType", p.get("paytype"), "Paid", 0));
                log("order " + order + " by user " + uid + ": " + item.get("VipTitle") + ", " + price + " (unpaid)");
                return result(r, map("OrderID", order, "Title", item.get("VipTitle"), "Price", price, "Money", price,
                        "MoneyToken", sign(p.get("timestamp") + ":" + price)));
            }
            case "DYGetGiftList":
                r.put("ext", "" + num(me.get("Gold")));
                r.put("ext2", "How to get gold,Top up in the gold center,Gifts you receive add to your gold");
                r.put("ext4", "Not enough gold: top up in the gold center");
                return result(r, cat.get("gift"));
            case "DYGetGiftTop":
                r.put("ext", num(me.get("Gold")));
                return result(r, cat.get("top"));
            case "DYAddGiftPerson":
            case "DYAddGiftTop": {
                boolean top = name.equals("DYAddGiftTop");
                Map<String, Object> item = find(top ? "top" : "gift", "GiftID", p.get("giftid"));
                if (item == null || !top && person == null) return reply(-1, "No such gift or user");
                int gold = num(me.get("Gold")), price = num(item.get("Gold"));
                if (gold < price) return reply(-1, "Not enough gold");
                me.put("Gold", gold - price);
                if (top) {
                    me.put("TopUntil", Math.max(now, lng(me.get("TopUntil"))) + num(item.get("Hours")) * HOUR);
                    me.put("Color", item.get("Color"));
                    return reply(1, "You are on the recommended list");
                }
                events.add(map("Type", "gift", "From", uid, "To", person.get("UserID"), "Time", now, "GiftID", item.get("GiftID"), "GiftName", item.get("Name")));
                return reply(1, "Gift sent");
            }
        }
        return reply(-1, "Unknown endpoint " + name);
    }

    // ---------------------------------------------------------------- the cloud storage's form upload

    Map<String, Object> upload(byte[] body, String contentType) throws Exception {
        byte[] all = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (int at = indexOf(all, boundary, 0), next; at >= 0 && all[at + boundary.length] != '-'; at = next) {
            next = indexOf(all, boundary, at + boundary.length);
            String part = new String(all, at + boundary.length, next - at - boundary.length, StandardCharsets.ISO_8859_1);
            int end = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, end));
            if (m.find()) parts.put(m.group(1), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : "";
        String[] t = token.split(":");
        Matcher deadline = Pattern.compile("\"deadline\":(\\d+)").matcher(t.length == 3 ? new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8) : "");
        // Only the signature and the deadline are checked; the access key and the policy's scope
        // are not, whereas the storage service rejects a token whose access key or scope does not
        // match.
        if (t.length != 3 || !t[1].equals(hmac(t[2])) || !deadline.find() || Long.parseLong(deadline.group(1)) * 1000 < System.currentTimeMillis())
            return map("status", 401, "error", "bad token");
        // An upload without a key is refused here, whereas the storage service then names the file
        // by its hash.
        if (key.isEmpty() || !parts.containsKey("file")) return map("status", 400, "error", "no key or file");
        if (files.containsKey(key)) return map("status", 614, "error", "file exists");
        files.put(key, parts.get("file"));
        log("stored " + key + " (" + parts.get("file").length + " bytes)");
        return map("status", 200, "key", key, "hash", etag(parts.get("file")));
    }

    String upToken() {
        String policy = Base64.getUrlEncoder().encodeToString(json(map("scope", cfg.get("Bucket"), "deadline", System.currentTimeMillis() / 1000 + 86400)).getBytes(StandardCharsets.UTF_8));
        return cfg.get("AccessKey") + ":" + hmac(policy) + ":" + policy;
    }

    String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(cfg.get("Secret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The storage's file hash: SHA-1 of the data (of each 4 MB block's SHA-1 for larger files), with a prefix byte. */
    static String etag(byte[] data) throws Exception {
        int block = 4 << 20;
        ByteArrayOutputStream sums = new ByteArrayOutputStream();
        for (int i = 0; i < data.length || i == 0; i += block)
            sums.write(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, i, Math.min(data.length, i + block))));
        byte[] h = sums.size() == 20 ? sums.toByteArray() : MessageDigest.getInstance("SHA-1").digest(sums.toByteArray());
        return Base64.getUrlEncoder().encodeToString(concat(new byte[]{(byte) (sums.size() == 20 ? 0x16 : 0x96)}, h));
    }

    // ---------------------------------------------------------------- users, events, topics

    Map<String, Object> view(Map<String, Object> u, Map<String, Object> me) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String k : PUBLIC.split(" ")) if (u.containsKey(k)) v.put(k, u.get(k));
        int age = Calendar.getInstance().get(Calendar.YEAR) - num(u.get("BirthYear"));
        String height = s(u.get("Height")).isEmpty() ? "" : u.get("Height") + "cm", place = (s(u.get("Province")) + " " + s(u.get("City"))).trim();
        v.putAll(map("UserVip", vip(u), "IsHideTime", num(u.get("IsHideTime")), "Face", url(u.get("Face")), "UserAudioFile", url(u.get("UserAudioFile")), "Pic1", urls(u.get("Pic1")),
                "Distance", distance(me, u), "InfoDes", (age < 100 ? age + " | " : "") + height, "Location", place.isEmpty() ? s(u.get("Adr")) : place,
                "HelloDes", s(u.get("Hello")), "WantDes", s(u.get("Want")), "LoveDes", s(u.get("Love")), "HeightDes", height,
                "JobDes", s(u.get("Job")), "LiveDes", s(u.get("Liveroom")), "RegDate", time(u.get("RegTime")).substring(0, 10)));
        return v;
    }

    Map<String, Object> own(Map<String, Object> u) {
        Map<String, Object> v = view(u, u);
        v.putAll(map("userSecret", u.get("userSecret"), "PhoneNumber", u.get("MobilePhone"), "MobilePhone", u.get("MobilePhone")));
        return v;
    }

    List<Map<String, Object>> views(List<Map<String, Object>> list, Map<String, Object> me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> u : list) out.add(view(u, me));
        return out;
    }

    Map<String, Object> state(Map<String, Object> u) {
        return map("UserVip", u == null ? 0 : vip(u), "UpToken", upToken(), "PicSize", num(cfg.get("PicSize")), "PicPress", num(cfg.get("PicPress")));
    }

    Map<String, Object> topic(Map<String, Object> t, Map<String, Object> me) {
        Map<String, Object> u = users.get(num(t.get("UserID")));
        Map<String, Object> v = view(u, me);
        List<String> pics = urls(t.get("Pics"));
        int id = num(t.get("TopicID"));
        return map("TopicID", id, "UserID", u.get("UserID"), "NickName", u.get("NickName"), "Face", v.get("Face"), "VID", num(u.get("VID")),
                "UserVip", v.get("UserVip"), "InfoDes", v.get("InfoDes"), "Distance", v.get("Distance"), "PostTime", time(t.get("Time")),
                "Summary", t.get("Summary"), "Pics", pics, "PicCount", pics.size(), "Pic", pics.isEmpty() ? "" : pics.get(0),
                "LikeCount", events("topiclike", null, id).size(), "IsLike", events("topiclike", num(me.get("UserID")), id).size());
    }

    List<Map<String, Object>> topicsOf(int uid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> t : topics) if (num(t.get("UserID")) == uid) list.add(0, t);
        return list;
    }

    void update(Map<String, Object> u, Map<String, String> p) {
        for (String pair : FIELDS.split(" ")) {
            String param = pair.substring(0, pair.indexOf(':')), field = pair.substring(param.length() + 1), v = p.get(param);
            if (v == null || field.equals("Pic1") && v.isEmpty()) continue;
            if (field.equals("Pic1")) {
                List<String> keys = new ArrayList<>();
                for (String k : v.split(",")) keys.add(key(k));
                u.put(field, keys);
                u.put("Face", keys.get(0)); // the first picture is the head
            } else u.put(field, INTS.contains(" " + field + " ") ? num(v) : field.equals("Face") || field.equals("UserAudioFile") ? key(v) : v);
        }
        if (u.get("Pic1") == null && !s(u.get("Face")).isEmpty()) u.put("Pic1", new ArrayList<>(Collections.singletonList(s(u.get("Face")))));
    }

    Map<String, Object> byPhone(String phone) {
        for (Map<String, Object> u : users.values()) if (phone != null && phone.equals(u.get("MobilePhone"))) return u;
        return null;
    }

    /** Events of a type (like, visit, gift, black, topiclike), filtered by sender and/or receiver when given. */
    List<Map<String, Object>> events(String type, Integer from, Integer to) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : events)
            if (e.get("Type").equals(type) && (from == null || num(e.get("From")) == from) && (to == null || num(e.get("To")) == to)) list.add(e);
        return list;
    }

    int unseen(String type, int uid) {
        int n = 0;
        for (Map<String, Object> e : events(type, null, uid)) if (num(e.get("Seen")) == 0) n++;
        return n;
    }

    boolean blocked(Map<String, Object> a, Map<String, Object> b) {
        int x = num(a.get("UserID")), y = num(b.get("UserID"));
        return !events("black", x, y).isEmpty() || !events("black", y, x).isEmpty();
    }

    Map<String, Object> record(Map<String, Object> r, String type, int uid, Map<String, String> p, String des) {
        Map<String, Object> rec = new LinkedHashMap<>(p);
        rec.put("Type", type);
        records.add(rec);
        log(type + " from user " + uid + ": " + p);
        r.put("des", des);
        return r;
    }

    Map<String, Object> find(String kind, String field, String id) {
        for (Map<String, Object> m : cat.get(kind)) if (s(m.get(field)).equals(id)) return m;
        return null;
    }

    int vip(Map<String, Object> u) {
        return lng(u.get("VipEnd")) > System.currentTimeMillis() ? 1 : 0;
    }

    /** Kilometres between two users' reported locations ("lng,lat"), or -1 when one has none. */
    static double km(Map<String, Object> a, Map<String, Object> b) {
        String[] x = s(a.get("Coordinate")).split(","), y = s(b.get("Coordinate")).split(",");
        if (x.length != 2 || y.length != 2) return -1;
        double la1 = Math.toRadians(Double.parseDouble(x[1])), la2 = Math.toRadians(Double.parseDouble(y[1]));
        double dlng = Math.toRadians(Double.parseDouble(y[0]) - Double.parseDouble(x[0]));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static String distance(Map<String, Object> me, Map<String, Object> u) {
        double d = me == u ? -1 : km(me, u);
        return d < 0 ? "" : d < 1 ? (int) (d * 1000) + "m" : String.format(Locale.US, "%.1fkm", d);
    }

    static String ago(long ms) {
        return ms < 60000 ? "just now" : ms < HOUR ? ms / 60000 + " min ago" : ms < DAY ? ms / HOUR + " h ago" : ms / DAY + " days ago";
    }

    static String time(Object ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lng(ms)));
    }

    /** A stored file key as a URL of this server; values that already are URLs (or empty) stay as they are. */
    String url(Object key) {
        String k = s(key);
        return k.isEmpty() || k.startsWith("http") ? k : base + k;
    }

    List<String> urls(Object keys) {
        List<String> out = new ArrayList<>();
        if (keys != null) for (Object k : (List<?>) keys) out.add(url(k));
        return out;
    }

    /** The file key of a value the app sends back, which may be a URL this server gave out. */
    static String key(String v) {
        return v == null ? "" : v.substring(v.lastIndexOf('/') + 1);
    }

    // ---------------------------------------------------------------- small helpers

    static <T> List<T> page(List<T> list, int page, int size) {
        return new ArrayList<>(list.subList(Math.min(list.size(), page * size), Math.min(list.size(), page * size + size)));
    }

    static Map<String, Object> reply(int code, String des) {
        return map("code", code, "des", des);
    }

    static Map<String, Object> result(Map<String, Object> r, Object result) {
        r.put("result", result);
        return r;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    String sign(String fields) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((fields + ":" + cfg.get("Secret")).getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String secret() {
        return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
    }

    static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8").toLowerCase(Locale.US), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return p;
    }

    static String json(Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        for (char c : o.toString().toCharArray()) sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
        return "\"" + sb + "\"";
    }

    static int num(Object o) {
        return (int) lng(o);
    }

    static long lng(Object o) {
        try {
            return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static void log(String line) {
        System.out.println("[stub server] " + line);
    }
}
