// Stand-in for the backend's Aliyun OSS side: the STS token endpoint (https://ecg.vendor.example/api/app/token)
// and the object calls the real OSS SDK makes (PutObject, AppendObject, GetObject, HeadObject), kept in memory.
package com.obvifen.host;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static com.obvifen.host.BackendStandIn.*;

/**
 * Keeps objects in memory as byte buffers under "bucket/key" and answers the requests
 * BackendStandIn routes here; object() accepts only an AccessKeyId and security token that token()
 * issued and that haven't expired, so a token must be fetched first.
 */
class OssStandIn {
    private static final long STS_LIFETIME = 3600_000L;
    private final BackendStandIn s;
    private final Map<String, ByteArrayOutputStream> objects = new HashMap<>();   // "bucket/key"
    private final Map<String, String[]> keys = new HashMap<>();                  // AccessKeyId -> {securityToken, expiresAt}

    OssStandIn(BackendStandIn s) { this.s = s; }

    /** STS answer in the form OSSAuthCredentialsProvider reads. */
    MockResponse token() {
        String id = "STS." + Long.toHexString(s.random.nextLong()), token = UUID.randomUUID().toString();
        long until = System.currentTimeMillis() + STS_LIFETIME;
        keys.put(id, new String[]{token, String.valueOf(until)});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject o = new JsonObject();
        o.addProperty("StatusCode", 200);
        o.addProperty("AccessKeyId", id);
        o.addProperty("AccessKeySecret", Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong()));
        o.addProperty("SecurityToken", token);
        o.addProperty("Expiration", iso.format(new Date(until)));
        return json(o);
    }

    /** Virtual-host (bucket.oss-...) or path-style object requests. */
    MockResponse object(Req r) {
        String bucket, key;
        if (r.host.startsWith("oss-")) {
            String p = r.path.substring(1);
            int slash = p.indexOf('/');
            bucket = slash < 0 ? p : p.substring(0, slash);
            key = slash < 0 ? "" : p.substring(slash + 1);
        } else {
            bucket = r.host.substring(0, r.host.indexOf('.'));
            key = r.path.substring(1);
        }
        key = okhttp3.HttpUrl.parse("http://x/" + key).pathSegments().stream().reduce((a, b) -> a + "/" + b).orElse("");
        String auth = r.header("Authorization");
        String[] k = auth == null || !auth.startsWith("OSS ") ? null : keys.get(auth.substring(4, Math.max(4, auth.indexOf(':'))));
        // Only the key id, its expiry and the security token are checked, and the request
        // signature is never verified (the secret isn't kept), unlike OSS, which rejects a request
        // whose signature doesn't match.
        if (k == null || Long.parseLong(k[1]) < System.currentTimeMillis() || !k[0].equals(r.header("x-oss-security-token"))) {
            return fail(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
        }
        if (key.isEmpty()) return fail(400, "InvalidObjectName", "The object name is empty.");
        ByteArrayOutputStream o = objects.get(bucket + "/" + key);
        switch (r.method) {
            case "PUT":
                put(bucket, key, r.body);
                return ok().setHeader("ETag", etag(r.body));
            case "POST": {
                if (r.url == null || !r.url.queryParameterNames().contains("append")) return fail(400, "NotImplemented", "Only append is served here.");
                long pos = Long.parseLong(String.valueOf(r.q("position")));
                long len = o == null ? 0 : o.size();
                if (pos != len) {
                    return fail(409, "PositionNotEqualToLength", "Position is not equal to file length")
                            .setHeader("x-oss-next-append-position", len);
                }
                // Appends to any existing object, even one written by PUT, unlike OSS, which
                // refuses to append to a normal object with ObjectNotAppendable.
                if (o == null) objects.put(bucket + "/" + key, o = new ByteArrayOutputStream());
                o.write(r.body, 0, r.body.length);
                return ok().setHeader("x-oss-next-append-position", o.size()).setHeader("ETag", etag(o.toByteArray()));
            }
            case "GET":
            case "HEAD": {
                if (o == null) {
                    return r.method.equals("HEAD") ? ok().setResponseCode(404)
                            : fail(404, "NoSuchKey", "The specified key does not exist.");
                }
                byte[] b = o.toByteArray();
                MockResponse m = ok().setHeader("ETag", etag(b)).setHeader("Content-Type", "application/octet-stream")
                        .setHeader("Last-Modified", rfc822(System.currentTimeMillis()));
                return r.method.equals("GET") ? m.setBody(new Buffer().write(b)) : m.setHeader("Content-Length", b.length);
            }
            default:
                return fail(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    byte[] get(String bucket, String key) {
        ByteArrayOutputStream o = objects.get(bucket + "/" + key);
        return o == null ? null : o.toByteArray();
    }

    void put(String bucket, String key, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(data, 0, data.length);
        objects.put(bucket + "/" + key, o);
    }

    private MockResponse ok() {
        return new MockResponse().setHeader("x-oss-request-id", requestId()).setHeader("Date", rfc822(System.currentTimeMillis()));
    }

    private MockResponse fail(int status, String code, String message) {
        String id = requestId();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + id + "</RequestId>\n  <HostId>oss-cn-hangzhou.aliyuncs.com</HostId>\n</Error>\n";
        return new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", id)
                .setHeader("Content-Type", "application/xml").setBody(xml);
    }

    private String requestId() { return Long.toHexString(s.random.nextLong()).toUpperCase(Locale.ROOT); }

    private static String etag(byte[] b) {
        try {
            StringBuilder h = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) h.append(String.format("%02X", x));
            return h.append('"').toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String rfc822(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }
}
