// Stand-in for the app's backend: accounts, sign-in, SMS codes and captchas, profile and avatar,
// auth-code activation, family binding, locations, alarm settings, dictionaries and the reverse geocoder.
package com.obvifen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;

import static com.obvifen.host.BackendStandIn.*;

class AccountRoutes {
    private static final long FIVE_MINUTES = 5 * 60 * 1000L;
    // fields the owner may not set through saveJson: the server's own
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList("id", "phone", "expirationTime",
            "limitUserNum", "organization", "organizationUser", "agentCode", "password", "code"));
    private final BackendStandIn s;
    private final List<JsonObject> bindRequests = new ArrayList<>();  // {id, from, to, status, isRead, verificationInfo}
    private final Set<String> links = new HashSet<>();                // "a:b" = a sees b (both ways on agree)
    private final Map<Long, JsonObject> locations = new HashMap<>();
    private final Map<Long, JsonObject> alarmSettings = new HashMap<>();
    private int avatarSeq;

    AccountRoutes(BackendStandIn s) { this.s = s; }

    boolean canView(long caller, long owner) { return caller == owner || links.contains(caller + ":" + owner); }

    /** Calls that need no token. */
    MockResponse open(Req r) {
        switch (r.path) {
            case "/login": return login(r.json());
            case "/api/account/register/verification": return registerCode(r.json());
            case "/api/register": return register(r.json());
            case "/api/account/changePassword/sendSmsCode": return passwordCode(r.json());
            case "/api/account/changePassword": return changePassword(r.json());
            case "/api/verification/captcha": return captcha();
            case "/api/app/sign": return text(Integer.toHexString(s.data.hashCode()) + Long.toHexString(s.random.nextLong()));
            case "/api/app/info": return json(s.data.get("appInfo"));
            case "/api/sys/dict/allergy": return json(s.data.get("allergy"));
            case "/api/sys/dict/sleep-quality": return json(s.data.get("sleepQuality"));
            case "/api/news/listjson": return json(s.data.get("tutorials"));
            case "/api/organization/find": return json(s.data.get("organizations"));   // Hospital{id, name}; doctors ride along
            case "/api/organizationUser/getDoctors": {
                JsonObject org = organization(r.q("orgId"));
                return json(org == null ? new JsonArray() : org.getAsJsonArray("doctors"));
            }
            default: return null;
        }
    }

    /** Calls made with a valid token; r.caller is the signed-in account. */
    MockResponse route(Req r) {
        Account me = s.accountsById.get(r.caller);
        Matcher m;
        switch (r.path) {
            case "/api/account/remove": return remove(r, me);
            case "/api/account/getJson": {
                Account a = accountArg(r.q("id"));
                if (a == null) return error(1000, "用户不存在");
                return canView(me.id, a.id) ? json(a.user) : error(403, 403, "无权查看");
            }
            case "/api/account/saveJson": return save(r, me);
            case "/api/account/avatar": {
                String path = "/upload/avatar/" + me.id + "_" + (++avatarSeq) + ".jpg";
                s.files.put(path, r.body);
                return text(path);
            }
            case "/api/activation/authorizationCode/activate": return activate(r, me);
            case "/api/activation/authorizationCode/getUserAuthCodeList": {
                JsonArray out = new JsonArray();
                for (String c : me.cards) out.add(card(s.authCodes.get(c)));
                return json(out);
            }
            case "/api/account/find": {
                Account a = s.byPhone(String.valueOf(r.q("phone")));
                return a == null ? text("") : json(a.user);
            }
            case "/api/account/bindRequest": return bindRequest(r, me);
            case "/api/account/bindResponseRecords": {
                JsonArray out = new JsonArray();
                for (JsonObject b : bindRequests) {
                    if (b.get("to").getAsLong() != me.id) continue;
                    JsonObject o = s.accountsById.get(b.get("from").getAsLong()).user.deepCopy();   // requester's name, phone, imagepath
                    for (String k : new String[]{"id", "status", "isRead", "verificationInfo"}) o.add(k, b.get(k));
                    o.add("accountId", b.get("from"));
                    out.add(o);
                }
                return json(out);
            }
            case "/api/account/bind/read": {
                for (JsonObject b : bindRequests) {
                    if (b.get("id").getAsString().equals(r.q("id")) && b.get("to").getAsLong() == me.id) b.addProperty("isRead", true);
                }
                return json(new JsonObject());
            }
            case "/api/account/bind/listjson": {
                JsonArray out = new JsonArray();
                for (Account a : s.accountsById.values()) if (a.id != me.id && links.contains(me.id + ":" + a.id)) out.add(a.user);
                return json(out);
            }
            case "/api/feedback/saveJson": {
                JsonObject f = r.json();
                if (f == null || str(f, "content").isEmpty()) return error(999, "反馈内容不能为空");
                f.addProperty("accountId", me.id);
                f.addProperty("time", time(System.currentTimeMillis()));
                s.feedback.add(f);
                return json(f);
            }
            case "/api/location/saveJson": {
                JsonObject l = r.json();
                if (l == null || !l.has("latitude") || !l.has("longitude")) return error(999, "位置信息不完整");
                l.addProperty("accountId", me.id);
                l.addProperty("time", time(System.currentTimeMillis()));
                locations.put(me.id, l);
                return json(l);
            }
            default: break;
        }
        if ((m = Pattern.compile("/api/authcode/([^/]+)").matcher(r.path)).matches()) return authCodeUsers(m.group(1));
        if ((m = Pattern.compile("/api/account/bind/(\\d+)/agree").matcher(r.path)).matches()) return agree(me, Long.parseLong(m.group(1)));
        if ((m = Pattern.compile("/api/account/unbind/(\\d+)").matcher(r.path)).matches()) {
            long other = Long.parseLong(m.group(1));
            if (!links.remove(me.id + ":" + other)) return error(1000, "该家人不存在");
            links.remove(other + ":" + me.id);
            return json(new JsonObject());
        }
        if ((m = Pattern.compile("/api/location/account/(\\d+)").matcher(r.path)).matches()) {
            long id = Long.parseLong(m.group(1));
            if (!canView(me.id, id)) return error(403, 403, "无权查看");
            JsonObject l = locations.get(id);
            return l == null ? text("") : json(l);
        }
        if ((m = Pattern.compile("/api/account/(\\d+)/ecg/alarmSetting/(getJson|saveJson)").matcher(r.path)).matches()) {
            if (Long.parseLong(m.group(1)) != me.id) return error(403, 403, "无权操作");
            if (m.group(2).equals("getJson")) {
                JsonObject a = alarmSettings.get(me.id);
                return a == null ? text("") : json(a);
            }
            JsonObject a = r.json();
            if (a == null) return error(999, "预警设置格式错误");
            alarmSettings.put(me.id, a);
            return json(a);
        }
        return null;
    }

    JsonObject alarmSetting(long accountId) { return alarmSettings.get(accountId); }
    JsonObject location(long accountId) { return locations.containsKey(accountId) ? locations.get(accountId).deepCopy() : null; }

    // ---- sign-in and passwords ----

    private MockResponse login(JsonObject in) {
        if (in == null) return error(999, "参数错误");
        Account a = s.byPhone(str(in, "nameOrEmailOrPhone"));
        if (a == null) return error(1000, "该账号未注册");
        if (!a.password.equals(str(in, "password"))) return error(1000, "密码错误");
        JsonObject o = new JsonObject();
        o.addProperty("token", s.issueToken(a.id));
        o.addProperty("expired", s.tokenLifetimeSeconds);
        o.addProperty("accountId", a.id);
        o.add("limitUserNum", a.user.get("limitUserNum"));
        String code = a.user.get("code").getAsString();
        o.addProperty("code", code.matches("\\d{1,9}") ? Integer.parseInt(code) : 0);
        return json(o);
    }

    private MockResponse registerCode(JsonObject in) {
        if (in == null) return error(999, "参数错误");
        Long until = s.captchas.remove(str(in, "captcha").toUpperCase(Locale.ROOT));
        if (until == null || until < System.currentTimeMillis()) return error(999, "图形验证码错误", "captcha");
        if (s.byPhone(str(in, "phone")) != null) return error(10001, "该手机号已注册");
        return sendSms(str(in, "phone"));
    }

    private MockResponse passwordCode(JsonObject in) {
        if (in == null) return error(999, "参数错误");
        if (s.byPhone(str(in, "phone")) == null) return error(1000, "该手机号未注册");
        return sendSms(str(in, "phone"));
    }

    private MockResponse sendSms(String phone) {
        if (!phone.matches("1\\d{10}")) return error(999, "手机号格式错误", "phone");
        s.smsCodes.put(phone, new String[]{s.digits(6), String.valueOf(System.currentTimeMillis() + FIVE_MINUTES)});
        return json(new JsonObject());
    }

    /** Checks and uses up the SMS code sent to the phone. */
    private boolean smsCodeOk(String phone, String code) {
        String[] c = s.smsCodes.get(phone);
        if (c == null || !c[0].equals(code) || Long.parseLong(c[1]) < System.currentTimeMillis()) return false;
        s.smsCodes.remove(phone);
        return true;
    }

    private MockResponse register(JsonObject in) {
        if (in == null) return error(999, "参数错误");
        String phone = str(in, "phone");
        if (s.byPhone(phone) != null) return error(10001, "该手机号已注册");
        if (!smsCodeOk(phone, str(in, "verifyCode"))) return error(999, "验证码错误", "verificationcode");
        if (str(in, "password").length() < 6) return error(10004, "密码至少6位");
        Account a = new Account();
        a.id = s.nextId++;
        a.password = str(in, "password");
        a.user.addProperty("id", a.id);
        a.user.addProperty("phone", phone);
        a.user.addProperty("fullName", str(in, "name"));
        a.user.addProperty("limitUserNum", 0);
        a.user.addProperty("code", str(in, "code").isEmpty() ? "200018" : str(in, "code"));
        s.accountsById.put(a.id, a);
        return json(a.user);
    }

    private MockResponse changePassword(JsonObject in) {
        if (in == null) return error(999, "参数错误");
        Account a = s.byPhone(str(in, "phone"));
        if (a == null) return error(1000, "该手机号未注册");
        if (!smsCodeOk(a.user.get("phone").getAsString(), str(in, "verificationcode"))) return error(999, "验证码错误", "verificationcode");
        if (str(in, "newpassword").length() < 6) return error(10004, "密码至少6位");
        a.password = str(in, "newpassword");
        s.tokens.values().removeIf(t -> t[0] == a.id);
        return json(new JsonObject());
    }

    private MockResponse remove(Req r, Account me) {
        if (!String.valueOf(me.id).equals(r.q("id"))) return error(403, 403, "只能注销自己的账号");
        s.accountsById.remove(me.id);
        s.tokens.values().removeIf(t -> t[0] == me.id);
        links.removeIf(l -> l.startsWith(me.id + ":") || l.endsWith(":" + me.id));
        bindRequests.removeIf(b -> b.get("from").getAsLong() == me.id || b.get("to").getAsLong() == me.id);
        return json(new JsonObject());
    }

    /** A 4-digit captcha drawn as seven-segment figures (no font needed). */
    private MockResponse captcha() {
        String text = s.digits(4);
        s.captchas.put(text, System.currentTimeMillis() + FIVE_MINUTES);
        s.lastCaptcha = text;
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 48);
        int[] segs = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};   // bits a..g
        int[][] seg = {{0, 0, 1, 0}, {1, 0, 1, 1}, {1, 1, 1, 2}, {0, 2, 1, 2}, {0, 1, 0, 2}, {0, 0, 0, 1}, {0, 1, 1, 1}};
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(s.random.nextInt(120), s.random.nextInt(120), s.random.nextInt(160)));
            int x0 = 10 + i * 27, y0 = 8, w = 16, h = 15, bits = segs[text.charAt(i) - '0'];
            for (int k = 0; k < 7; k++) {
                if ((bits >> k & 1) == 0) continue;
                int[] sg = seg[k];
                g.fillRect(x0 + sg[0] * w - 1, y0 + sg[1] * h - 1, (sg[2] - sg[0]) * w + 3, (sg[3] - sg[1]) * h + 3);
            }
        }
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return bytes(out.toByteArray(), "image/png").setHeader("Cache-Control", "no-store");
        } catch (Exception e) { return error(500, 500, e.getMessage()); }
    }

    // ---- profile ----

    private MockResponse save(Req r, Account me) {
        if (!String.valueOf(me.id).equals(r.q("id"))) return error(403, 403, "只能修改自己的资料");
        JsonObject in = r.json();
        if (in == null) return error(999, "资料格式错误");
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!SERVER_FIELDS.contains(e.getKey()) && !e.getValue().isJsonNull()) me.user.add(e.getKey(), e.getValue());
        }
        if (in.has("organizationId")) {
            JsonObject org = organization(str(in, "organizationId"));
            if (org == null) return error(1000, "服务机构代码不存在");
            JsonObject o = new JsonObject();
            o.add("id", org.get("id"));
            o.add("name", org.get("name"));
            me.user.add("organization", o);
            me.user.remove("organizationUser");
            for (JsonElement d : org.getAsJsonArray("doctors")) {
                JsonObject doc = d.getAsJsonObject();
                if (!doc.get("organizationUserId").getAsString().equals(str(in, "organizationUserId"))) continue;
                JsonObject u = new JsonObject();
                u.add("id", doc.get("organizationUserId"));
                u.add("firstName", doc.get("firstName"));
                u.add("lastName", doc.get("lastName"));
                me.user.add("organizationUser", u);
            }
        }
        return json(me.user);
    }

    private JsonObject organization(String id) {
        for (JsonElement e : s.data.getAsJsonArray("organizations")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private Account accountArg(String id) {
        try { return s.accountsById.get(Long.parseLong(id)); } catch (Exception e) { return null; }
    }

    // ---- activation: the only way an account gets an expirationTime ----

    private MockResponse activate(Req r, Account me) {
        JsonObject in = r.json();
        JsonObject out = new JsonObject();
        AuthCode c = in == null ? null : s.authCodes.get(str(in, "authCode"));
        long now = System.currentTimeMillis();
        String fail = null;
        if (in == null || !str(in, "accountId").equals(String.valueOf(me.id))) fail = "账号信息错误";
        else if (c == null) fail = "授权码不存在";
        else if (me.cards.contains(c.code)) fail = "该授权码已激活";
        else if (c.expireTime != null && c.expireTime < now) fail = "授权码已过期";
        else if (c.users.size() >= Math.max(1, c.limitUserNum)) fail = "授权码使用人数已满";
        if (fail != null) {
            out.addProperty("success", false);
            out.addProperty("message", fail);
            return json(out);
        }
        if (c.activateTime == null) {
            c.activateTime = now;
            c.expireTime = now + c.days * 24L * 3600 * 1000;
        }
        JsonObject u = new JsonObject();
        u.add("fullName", me.user.get("fullName"));
        u.add("phone", me.user.get("phone"));
        u.addProperty("activeTime", time(now));
        u.addProperty("remark", c.users.size() == 0 ? "开通人" : "共享");
        if (me.user.has("imagepath")) u.add("imagepath", me.user.get("imagepath"));
        c.users.add(u);
        me.cards.add(c.code);
        long current = me.user.has("expirationTime") ? parseTime(me.user.get("expirationTime").getAsString()) : 0;
        me.user.addProperty("expirationTime", time(Math.max(current, c.expireTime)));
        me.user.addProperty("limitUserNum", Math.max(me.user.get("limitUserNum").getAsInt(), c.limitUserNum));
        out.addProperty("success", true);
        out.addProperty("expirationTime", me.user.get("expirationTime").getAsString());
        out.addProperty("token", s.issueToken(me.id));
        out.addProperty("message", "激活成功");
        return json(out);
    }

    private JsonObject card(AuthCode c) {
        JsonObject o = new JsonObject();
        o.addProperty("authCode", c.code);
        o.addProperty("type", c.type);
        o.addProperty("limitUserNum", c.limitUserNum);
        o.addProperty("activateTime", c.activateTime);
        o.addProperty("expireTime", c.expireTime);
        return o;
    }

    MockResponse authCodeUsers(String code) {
        AuthCode c = s.authCodes.get(code);
        return json(c == null ? new JsonArray() : c.users);
    }

    // ---- family ----

    private MockResponse bindRequest(Req r, Account me) {
        JsonObject in = r.json();
        if (in == null) return error(999, "参数错误");
        Account t = accountArg(str(in, "targetAccountId"));
        final Account target = t != null ? t : s.byPhone(str(in, "phone"));
        if (target == null) return error(1000, "该用户不存在");
        if (target.id == me.id || links.contains(me.id + ":" + target.id)) return error(999, "该手机号不可重复添加", "phone");
        String info = str(in, "verificationInfo");
        if (info.length() > 32) return error(999, "验证信息过长");
        bindRequests.removeIf(b -> b.get("from").getAsLong() == me.id && b.get("to").getAsLong() == target.id
                && b.get("status").getAsInt() == 1);
        JsonObject b = new JsonObject();
        b.addProperty("id", s.nextId++);
        b.addProperty("from", me.id);
        b.addProperty("to", target.id);
        b.addProperty("status", 1);
        b.addProperty("isRead", false);
        b.addProperty("verificationInfo", info);
        bindRequests.add(b);
        return json(new JsonObject());
    }

    private MockResponse agree(Account me, long fromId) {
        for (JsonObject b : bindRequests) {
            if (b.get("from").getAsLong() == fromId && b.get("to").getAsLong() == me.id && b.get("status").getAsInt() == 1) {
                b.addProperty("status", 2);
                b.addProperty("isRead", true);
                links.add(me.id + ":" + fromId);
                links.add(fromId + ":" + me.id);
                return json(new JsonObject());
            }
        }
        return error(1000, "没有待处理的添加请求");
    }

    // ---- Baidu reverse geocoder (http://api.map.baidu.com/geocoder/v2/): nearest place of a small table ----

    MockResponse geocode(Req r) {
        JsonObject out = new JsonObject();
        String[] ll = String.valueOf(r.q("location")).split(",");
        // Only the path and the two-part location are checked here. The ak access key and the
        // other query parameters are ignored, unlike Baidu's service, which answers with a nonzero
        // status when the ak key is missing or invalid.
        if (!r.path.startsWith("/geocoder/v2") || ll.length != 2) {
            out.addProperty("status", 2);
            out.addProperty("message", "Request Parameter Error");
            return json(out);
        }
        double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), best = Double.MAX_VALUE;
        JsonObject near = null;
        for (JsonElement e : s.data.getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            double d = distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d < best) { best = d; near = p; }
        }
        JsonObject res = near.deepCopy(), loc = new JsonObject();   // formatted_address, addressComponent, cityCode
        for (String k : new String[]{"name", "lat", "lng"}) res.remove(k);
        loc.addProperty("lng", lng);
        loc.addProperty("lat", lat);
        res.add("location", loc);
        // The pois list is always empty here, even when the request asks for points of interest,
        // whereas Baidu's service fills it with nearby places when pois=1 is sent.
        res.add("pois", new JsonArray());
        res.addProperty("sematic_description", near.get("name").getAsString() + "附近" + Math.round(best) + "米");
        out.addProperty("status", 0);
        out.add("result", res);
        return json(out);
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
