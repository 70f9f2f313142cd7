// Stand-in for the app's backend: ECG records (create, list, close, delete), their events, statistics,
// sleep quality and share codes, the real-time ECG websocket room, patch info, logs, firmware and stand versions.
package com.obvifen.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.ByteString;

import static com.obvifen.host.BackendStandIn.*;

class RecordRoutes {
    static final class Rec {
        long owner; JsonObject m; String shareCode, sleepKey;
        final JsonArray saved = new JsonArray();     // events posted by the app
        JsonArray computed = new JsonArray();         // events found when the record was closed
        JsonArray stats = new JsonArray();
    }
    private static final Pattern RECORD = Pattern.compile("/api/ecg/record/(\\d+)");
    private static final Pattern ECG = Pattern.compile("/api/ecg/(\\d+)/(close|report/lasted|totalstatistic|event|grade)");
    private final BackendStandIn s;
    private final Map<Integer, Rec> recs = new LinkedHashMap<>();
    private final Map<Long, Long> streamed = new HashMap<>();
    volatile boolean roomAcks = true;
    int roomJoins;
    String roomUser;
    private final Map<String, JsonObject> patches = new HashMap<>();
    final List<Object> logs = new ArrayList<>();

    RecordRoutes(BackendStandIn s) { this.s = s; }

    /** Calls that need no token. */
    MockResponse open(Req r) {
        Matcher m = Pattern.compile("/api/sys/soft/FitPatch-H1/(\\d+)").matcher(r.path);
        if (m.matches()) {
            JsonObject f = s.firmware.get(Integer.parseInt(m.group(1)));
            return f == null ? text("") : json(f);
        }
        return null;
    }

    MockResponse route(Req r) {
        Account me = s.accountsById.get(r.caller);
        Matcher m;
        switch (r.method + " " + r.path) {
            case "POST /api/ecg/record": return create(r, me);
            case "GET /api/ecg/record": return json(list(target(me, r.q("accountId")), r.q("offset"), r.q("limit")));
            case "DELETE /api/ecg/record": {
                Rec c = own(me, r.q("id"));
                if (c == null) return error(1000, "记录不存在");
                recs.remove(c.m.get("id").getAsInt());
                return json(new JsonObject());
            }
            case "DELETE /api/ecg/record/cleanOfflineData":
                // the offline records whose data the stand never uploaded, running or stopped
                recs.values().removeIf(c -> c.owner == me.id && c.m.get("type").getAsInt() == 3
                        && s.oss.get("medical-xd", "data/" + c.m.get("id").getAsInt() + ".dat") == null);
                return json(new JsonObject());
            case "GET /api/ecg/record/unfinished": {
                Rec c = unfinished(me.id);
                return c == null ? text("") : json(c.m);
            }
            case "POST /api/ecg/event/saveJson": {
                JsonObject e = r.json();
                Rec c = e == null ? null : own(me, AccountRoutes.str(e, "recordId"));
                if (c == null) return error(1000, "记录不存在");
                e.addProperty("id", s.nextId++);
                c.saved.add(e);
                return json(e);
            }
            case "POST /api/account/sleep/putSleepQuality": {
                JsonObject in = r.json();
                Rec c = latest(me.id);
                if (c == null || in == null || AccountRoutes.str(in, "sleepKey").isEmpty()) return error(999, "没有可记录睡眠质量的测量");
                c.sleepKey = AccountRoutes.str(in, "sleepKey");
                return json(new JsonObject());
            }
            case "GET /api/account/sleep/getSleepQuality": {
                Rec c = latest(me.id);
                if (c == null || c.sleepKey == null) return text("");
                JsonObject o = new JsonObject();
                o.add("recordId", c.m.get("id"));
                o.addProperty("sleepKey", c.sleepKey);
                return json(o);
            }
            case "GET /api/ecg/fitpatch-h1": {
                JsonObject p = patches.get(String.valueOf(r.q("mac")));
                return p == null ? text("") : json(p);
            }
            case "POST /api/ecg/fitpatch-h1/saveJson": {
                JsonObject p = r.json();
                if (p == null || AccountRoutes.str(p, "mac").isEmpty()) return error(999, "设备信息不完整");
                p.addProperty("accountId", me.id);
                patches.put(AccountRoutes.str(p, "mac"), p);
                return json(p);
            }
            case "POST /api/sys/log/saveJson":
            case "POST /api/sys/log/batchSaveJson":
            case "POST /api/logfile":
                logs.add(r.path.equals("/api/logfile") ? r.body : JsonParser.parseString(r.text()));
                return json(new JsonObject());
            default: break;
        }
        if ((m = RECORD.matcher(r.path)).matches()) {
            Rec c = visible(me, m.group(1));
            return c == null ? error(1000, "记录不存在") : json(c.m);
        }
        if ((m = Pattern.compile("/api/ecg/shareReport/getShareCode/(\\d+)").matcher(r.path)).matches()) {
            Rec c = visible(me, m.group(1));
            if (c == null) return error(1000, "记录不存在");
            if (c.shareCode == null) c.shareCode = s.digits(6);
            return text(c.shareCode);
        }
        if ((m = Pattern.compile("/api/account/([^/]+)/charger").matcher(r.path)).matches()) {
            Integer v = s.chargers.get(m.group(1));
            return text(v == null ? "" : String.valueOf(v));
        }
        if ((m = ECG.matcher(r.path)).matches()) {
            Rec c = m.group(2).equals("close") || m.group(2).equals("grade") ? own(me, m.group(1)) : visible(me, m.group(1));
            if (c == null) return error(1000, "记录不存在");
            switch (m.group(2)) {
                case "close": return close(c, r.json());
                case "report/lasted": return json(new JsonArray());   // no doctor has edited the figures
                case "totalstatistic": return json(c.stats);
                case "event": {
                    JsonArray all = new JsonArray();
                    all.addAll(c.computed);
                    all.addAll(c.saved);
                    return json(all);
                }
                default: {
                    JsonObject in = r.json();
                    if (in == null || AccountRoutes.str(in, "key").isEmpty()) return error(999, "睡眠质量为空");
                    c.sleepKey = AccountRoutes.str(in, "key");
                    return json(new JsonObject());
                }
            }
        }
        return null;
    }

    private MockResponse create(Req r, Account me) {
        JsonObject in = r.json();
        if (in == null || !in.has("type")) return error(999, "记录信息不完整");
        if (me.cards.isEmpty()) return error(1001, "账号未激活");
        Rec open = unfinished(me.id);
        if (open != null) {
            JsonObject o = open.m.deepCopy();
            o.addProperty("errorCode", 1002);
            o.addProperty("message", "上次测量未结束");
            return json(o).setResponseCode(400);
        }
        Rec c = new Rec();
        c.owner = me.id;
        c.m = in;
        int id = (int) s.nextId++;
        in.addProperty("id", id);
        in.addProperty("userid", me.id);
        in.addProperty("status", 1);
        in.addProperty("vip", isVip(me));
        in.addProperty("score", 0);
        in.remove("timeend");
        if (AccountRoutes.str(in, "timebegin").isEmpty()) in.addProperty("timebegin", time(System.currentTimeMillis()));
        recs.put(id, c);
        return json(in);
    }

    /** Closing keeps the given status and times, stamps timeend once, and (re)writes the analysis files. */
    private MockResponse close(Rec c, JsonObject in) {
        if (in == null) return error(999, "参数错误");
        for (String k : new String[]{"status", "timeend", "timeuploadbegin", "timeuploadend", "closeType"}) {
            if (in.has(k) && !in.get(k).isJsonNull()) c.m.add(k, in.get(k));
        }
        if (!c.m.has("timeend")) c.m.addProperty("timeend", time(System.currentTimeMillis()));
        JsonObject alarm = s.accounts.alarmSetting(c.owner);
        int max = alarm != null && alarm.has("heartRateLimitMax") && alarm.get("heartRateLimitMax").getAsInt() > 0 ? alarm.get("heartRateLimitMax").getAsInt() : 100;
        int min = alarm != null && alarm.has("heartRateLimitMin") && alarm.get("heartRateLimitMin").getAsInt() > 0 ? alarm.get("heartRateLimitMin").getAsInt() : 60;
        int id = c.m.get("id").getAsInt();
        byte[] data = s.oss.get("medical-xd", "data/" + id + ".dat");
        EcgAnalysis a = new EcgAnalysis(data == null ? new byte[0] : data);
        c.computed = a.events(max, min);
        c.stats = new JsonArray();
        if (a.meanHr() > 0) {
            JsonObject hr = new JsonObject(), st = new JsonObject();
            hr.addProperty("nMeanHR", a.meanHr());
            hr.addProperty("nMaxHR", a.maxHr());
            hr.addProperty("nMinHR", a.minHr());
            st.add("ListHR", hr);
            c.stats.add(st);
            c.m.addProperty("avgheartrate", a.meanHr());
            c.m.addProperty("maxheartrate", a.maxHr());
            c.m.addProperty("minheartrate", a.minHr());
            // the grade: 10 points off for each rate event, 20 when the mean rate is out of range
            int score = Math.max(40, 100 - 10 * c.computed.size() - (a.meanHr() > max || a.meanHr() < min ? 20 : 0));
            c.m.addProperty("score", score);
            c.m.addProperty("level", score > 85 ? "优" : score > 70 ? "良" : "差");
            c.m.addProperty("scoreDesc", c.computed.size() == 0 ? "心率正常" : "发现" + c.computed.size() + "处心率异常");
        }
        StringBuilder ev = new StringBuilder();
        for (JsonArray list : Arrays.asList(c.computed, c.saved)) {
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                ev.append(o.get("eventtype").getAsInt()).append(' ').append(o.get("initoffset").getAsLong()).append(' ')
                        .append(o.get("termoffset").getAsLong()).append(' ').append(o.get("editflag").getAsInt()).append('\n');
            }
        }
        s.oss.put("medical-xd", "data/" + id + "_event_out.txt", ev.toString().getBytes());
        int type = c.m.get("type").getAsInt();
        if (c.m.get("vip").getAsBoolean() && (type == 1 || type == 3)) {
            s.oss.put("medical-xd", "data/" + id + "_hrv_out.txt", a.hrvFile(id).getBytes());
            s.oss.put("medical-xd", "data/" + id + "_osa_out.txt", a.osaFile(id, parseTime(AccountRoutes.str(c.m, "timebegin"))).getBytes());
            c.m.addProperty("funcCode", "AHRV,AOSA");
        }
        return json(c.m);
    }

    /** The real-time ECG room: acks each pack that asks for it with [0xFF, its pack index, ANSWER] (unless told not to). */
    MockResponse room(Req r) {
        String token = r.q("token");
        if (token == null || (s.byPhone(token) == null && !s.tokens.containsKey(token))) return error(401, 401, "未授权");
        roomJoins++;
        roomUser = r.q("username");
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                byte[] b = bytes.toByteArray();
                if (b.length < 3) return;
                if ((b[2] == -13 || b[2] == -10) && b.length >= 15) {   // STREAM_PACK / STREAM_PACK_PATCH
                    long recordId = ByteBuffer.wrap(b, 3, 8).getLong();
                    synchronized (s) { streamed.merge(recordId, (long) (b.length - 15), Long::sum); }
                }
                if (b[0] == -1 && roomAcks) ws.send(ByteString.of(new byte[]{-1, b[1], -11}));
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
        });
    }

    long streamed(long recordId) { return streamed.getOrDefault(recordId, 0L); }

    JsonObject patch(String mac) { return patches.containsKey(mac) ? patches.get(mac).deepCopy() : null; }

    JsonArray list(long owner) { return list(owner, null, null); }

    private JsonArray list(long owner, String offset, String limit) {
        List<Rec> mine = new ArrayList<>();
        for (Rec c : recs.values()) if (c.owner == owner) mine.add(c);
        mine.sort((a, b) -> {
            int t = AccountRoutes.str(b.m, "timebegin").compareTo(AccountRoutes.str(a.m, "timebegin"));
            return t != 0 ? t : b.m.get("id").getAsInt() - a.m.get("id").getAsInt();
        });
        int from = number(offset, 0), n = number(limit, Integer.MAX_VALUE);
        JsonArray out = new JsonArray();
        for (int i = from; i < mine.size() && out.size() < n; i++) out.add(mine.get(i).m.deepCopy());
        return out;
    }

    private long target(Account me, String accountId) {
        try {
            long id = Long.parseLong(accountId);
            return s.accounts.canView(me.id, id) ? id : me.id;
        } catch (Exception e) { return me.id; }
    }

    private Rec unfinished(long owner) {
        for (Rec c : recs.values()) if (c.owner == owner && !c.m.has("timeend")) return c;
        return null;
    }

    private Rec latest(long owner) {
        Rec last = null;
        for (Rec c : recs.values()) if (c.owner == owner) last = c;
        return last;
    }

    private Rec own(Account me, String id) {
        Rec c = recs.get(number(id, -1));
        return c != null && c.owner == me.id ? c : null;
    }

    private Rec visible(Account me, String id) {
        Rec c = recs.get(number(id, -1));
        return c != null && s.accounts.canView(me.id, c.owner) ? c : null;
    }

    private static boolean isVip(Account a) {
        return a.user.has("expirationTime") && parseTime(a.user.get("expirationTime").getAsString()) > System.currentTimeMillis();
    }

    private static int number(String v, int dflt) {
        try { return Integer.parseInt(v); } catch (Exception e) { return dflt; }
    }
}
