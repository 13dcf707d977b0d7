/*
 * Builds the app's remote-link configuration from a built-in JSON default plus values saved in the
 * "remote-link" shared preferences, and talks to the configured relay over HttpURLConnection.
 * buildConfig merges the default, the license token and the chosen zone, and databaseName and
 * fetchPlayerDrops work from its result. fetchZones calls requestZones, checks the returned list
 * and caches it under "catalog-" plus the server id, where loadCatalog reads it back, falling back
 * to the built-in zones. Both request methods pass their base URL through normalizeUrl, which
 * allows plain http only for hosts that isPrivateHost accepts. The remaining static helpers log,
 * append values, close resources, format durations and turn a TLS session or protocol id into
 * Handshake and Protocol values.
 */
package app.license;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import common.CollectionGuard;
import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceInfo {

  /**
   * Pads the message to at least 22 characters, left-aligned, so the event names line up in the
   * log; a longer message is not cut.
   */
  public static final void logMessage(Task task, TaskQueue queue, String message) {
    TaskRunner.Companion.getLogger().fine(queue.getName$okhttp() + " " + String.format("%-22s", message) + ": " + task.getName());
  }

  /**
   * With a guard, a value identical to the guard's target collection is written as "(this
   * Collection)", so a collection that contains itself prints a marker instead of its own string.
   * Without a guard, null goes through the CharSequence branch, where StringBuilder writes "null",
   * and a Character is appended as a single char.
   */
  public static void appendValue(StringBuilder sb, Object value, CollectionGuard set) throws IOException {
    if (set != null) {
      sb.append(value == set.target ? "(this Collection)" : String.valueOf(value));
    } else if (value == null || value instanceof CharSequence) {
      sb.append((CharSequence) value);
    } else if (value instanceof Character) {
      sb.append(((Character) value).charValue());
    } else {
      sb.append(String.valueOf(value));
    }
  }

  /**
   * A missing cache entry yields "", which fails to parse just like a malformed entry, so both
   * cases return the built-in zone list.
   */
  public static JSONArray loadCatalog(Context context) {
    try {
      return new JSONArray(context.getSharedPreferences("remote-link", Context.MODE_PRIVATE)
          .getString("catalog-" + defaultConfig().getString("serverId"), ""));
    } catch (JSONException e) {
      return defaultConfig().optJSONArray("zones");
    }
  }

  /**
   * A null resource is ignored. With no pending throwable, a failure in close propagates;
   * otherwise it is attached as suppressed so the original throwable stays the one reported.
   */
  public static final void closeResource(Closeable resource, Throwable throwable) throws IOException {
    if (resource != null) {
      if (throwable == null) {
        resource.close();
        return;
      }

      try {
        resource.close();
      } catch (Throwable throwable_) {
        ExceptionsKt.addSuppressed(throwable, throwable_);
      }
    }
  }

  /**
   * The relay's base address: the system property receiver.relay, or the built-in server. The
   * default config, the update manifest and its download check all read it here.
   */
  public static String relayUrl() {
    return System.getProperty("receiver.relay", "https://203.0.113.10");
  }

  /**
   * Parses a new object on each call, so callers such as buildConfig can add keys without changing
   * what later calls return. A parse failure is rethrown unchecked.
   */
  public static JSONObject defaultConfig() {
    try {
      return new JSONObject("{\"mode\":\"remote\",\"locked\":true,\"url\":\"" + relayUrl() + "\",\"serverId\":\"YOUR_SERVER_ID\",\"zones\":[{\"id\":\"zone-1\",\"group\":\"赤月战区\",\"name\":\"1区白日门稳定开放\"},{\"id\":\"chiyue-2\",\"group\":\"赤月战区\",\"name\":\"2区虎卫堂稳定开放\"},{\"id\":\"chiyue-3\",\"group\":\"赤月战区\",\"name\":\"3区迷之宫稳定开放\"},{\"id\":\"chiyue-4\",\"group\":\"赤月战区\",\"name\":\"4区赤月谷\"},{\"id\":\"yueya-1\",\"group\":\"月崖战区\",\"name\":\"月崖战区1区月崖岛\"},{\"id\":\"yueya-2\",\"group\":\"月崖战区\",\"name\":\"月崖战区2区牛魔寺\"},{\"id\":\"yueya-3\",\"group\":\"月崖战区\",\"name\":\"月崖战区3区弩马洞\"},{\"id\":\"yueya-4\",\"group\":\"月崖战区\",\"name\":\"月崖战区4区恐怖谷\"},{\"id\":\"fengmo-1\",\"group\":\"封魔战区\",\"name\":\"封魔战区1区封魔谷\"},{\"id\":\"fengmo-2\",\"group\":\"封魔战区\",\"name\":\"封魔战区2区纵横道\"},{\"id\":\"fengmo-3\",\"group\":\"封魔战区\",\"name\":\"封魔战区3区疾风殿\"},{\"id\":\"fengmo-4\",\"group\":\"封魔战区\",\"name\":\"封魔战区4区烈焰殿\"},{\"id\":\"mengzhong-1\",\"group\":\"盟重战区\",\"name\":\"盟重战区1区盟重省\"},{\"id\":\"mengzhong-2\",\"group\":\"盟重战区\",\"name\":\"盟重战区2区沙巴克\"},{\"id\":\"mengzhong-3\",\"group\":\"盟重战区\",\"name\":\"盟重战区3区藏宝阁\"},{\"id\":\"mengzhong-4\",\"group\":\"盟重战区\",\"name\":\"盟重战区4区影之道\"},{\"id\":\"menghui-1\",\"group\":\"梦回战区\",\"name\":\"梦回战区1区梦回静寂\"},{\"id\":\"menghui-2\",\"group\":\"梦回战区\",\"name\":\"梦回战区2区银杏村\"},{\"id\":\"menghui-3\",\"group\":\"梦回战区\",\"name\":\"梦回战区3区边界村\"},{\"id\":\"menghui-4\",\"group\":\"梦回战区\",\"name\":\"梦回战区4区比奇城\"}],\"previousServerId\":\"YOUR_PREVIOUS_SERVER_ID\"}");
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public static JSONObject buildConfig(Context context) {
    // The zone is resolved in order: the "zone" preference, the "zone" field of the saved "config"
    // JSON, a match by id in the built-in list, a zone built from the stored id, then the first
    // built-in zone.
    JSONObject config = defaultConfig();
    try {
      config.put("key", LicenseManager.token);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    String zone = context.getSharedPreferences("remote-link", Context.MODE_PRIVATE).getString("zone", "");
    if (zone.isEmpty()) {
      try {
        // Malformed saved JSON is ignored and optString gives "" for a missing field, so the zone
        // just stays empty.
        zone = new JSONObject(context.getSharedPreferences("remote-link", Context.MODE_PRIVATE).getString("config", "{}")).optString("zone");
      } catch (Exception e) {}
    }
    JSONObject fallback = null;
    JSONArray zones = defaultConfig().optJSONArray("zones");
    for (int i = 0; i < zones.length(); i++) {
      JSONObject zoneObject = zones.optJSONObject(i);
      if (zoneObject.optString("id").equals(zone)) {
        fallback = zoneObject;
        break;
      }
    }
    // A stored id that is not in the built-in list still wins. For example, stored zone "abc" with
    // no "zoneName" preference becomes {"id":"abc","name":"abc"}.
    if (fallback == null && !zone.isEmpty()) {
      try {
        fallback = new JSONObject()
            .put("id", zone)
            .put("name", context.getSharedPreferences("remote-link", Context.MODE_PRIVATE).getString("zoneName", zone));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
    if (fallback == null) {
      fallback = defaultConfig().optJSONArray("zones").optJSONObject(0);
    }
    try {
      // getString throws when "id" or "name" is absent, and that is rethrown unchecked rather than
      // returning a partial config.
      config.put("zone", fallback.getString("id")).put("zoneName", fallback.getString("name"));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return config;
  }

  // Remote databases are named after the first 16 bytes of a hash of server and zone.
  public static String databaseName(Context context) {
    JSONObject config = buildConfig(context);
    // Any mode other than "remote" makes every server and zone share one fixed file name.
    if (!"remote".equals(config.optString("mode"))) {
      return "receiver.db";
    }
    try {
      // The hashed key is serverId, or url when serverId is absent, then "|" and the zone. Sixteen
      // digest bytes give 32 hex characters.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest((config.optString("serverId", config.optString("url")) + "|" + config.optString("zone")).getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (int offset = 0; offset < 16; offset++) {
        // Masking with 255 makes each signed byte non-negative, so a byte of -1 prints as "ff".
        result.append(String.format(Locale.ROOT, "%02x", digest[offset] & 255));
      }
      return "receiver-remote-" + result + ".db";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // Rounds to s, ms or µs and right-aligns the result to six characters.
  public static final String formatDuration(long nanos) {
    String duration;
    // Each threshold sits at 999.5 units, so a value that would round to 1000 moves to the next
    // unit. Positive values add half a unit before integer division; negative ones subtract it,
    // because Java division truncates toward zero. Example: 999,499 ns gives (999,499+500)/1000 =
    // "999 µs", while 999,500 ns gives (999,500+500,000)/1,000,000 = "1 ms", padded to "  1 ms".
    // The space after "s" keeps every unit two characters wide.
    if (nanos <= -999500000L) {
      duration = (nanos - 500000000) / 1000000000 + " s ";
    } else if (nanos <= -999500L) {
      duration = (nanos - 500000) / 1000000 + " ms";
    } else if (nanos <= 0L) {
      duration = (nanos - 500) / 1000 + " µs";
    } else if (nanos < 999500L) {
      duration = (nanos + 500) / 1000 + " µs";
    } else if (nanos < 999500000L) {
      duration = (nanos + 500000) / 1000000 + " ms";
    } else {
      duration = (nanos + 500000000) / 1000000000 + " s ";
    }
    return String.format("%6s", duration);
  }

  /**
   * A null cipher suite or protocol raises IllegalStateException. The NULL cipher suites and the
   * protocol "NONE" raise IOException, since they mean no usable handshake took place.
   */
  public static Handshake handshake(SSLSession session) throws IOException {
    List peerCertificates;
    String cipherSuite = session.getCipherSuite();
    if (cipherSuite == null) {
      throw new IllegalStateException("cipherSuite == null");
    }
    if (cipherSuite.equals("TLS_NULL_WITH_NULL_NULL") || cipherSuite.equals("SSL_NULL_WITH_NULL_NULL")) {
      throw new IOException("cipherSuite == " + cipherSuite);
    }
    CipherSuite suite = CipherSuite.Companion.forJavaName(cipherSuite);
    String protocol = session.getProtocol();
    if (protocol == null) {
      throw new IllegalStateException("tlsVersion == null");
    }
    if ("NONE".equals(protocol)) {
      throw new IOException("tlsVersion == NONE");
    }
    TlsVersion tlsVersion = TlsVersion.Companion.forJavaName(protocol);
    // The shared empty list is the default for both certificate lists. An unverified peer gives an
    // empty peer list rather than an error.
    List list = CollectionsKt.emptyList();
    try {
      Certificate[] peerCertificateArray = session.getPeerCertificates();
      // The arrays are copied before being wrapped, so the resulting lists do not share the
      // session's arrays.
      peerCertificates = peerCertificateArray != null ? Util.immutableListOf(Arrays.copyOf(peerCertificateArray, peerCertificateArray.length)) : list;
    } catch (SSLPeerUnverifiedException e) {
      peerCertificates = list;
    }
    Certificate[] localCertificates = session.getLocalCertificates();
    if (localCertificates != null) {
      list = Util.immutableListOf(Arrays.copyOf(localCertificates, localCertificates.length));
    }
    // Argument order is TLS version, cipher suite, local certificates, then the peer certificates
    // wrapped in a CollectionGuard.
    return new Handshake(tlsVersion, suite, list, new CollectionGuard(peerCertificates, 1));
  }

  /**
   * Exact, case-sensitive match on protocol ids. Note that "h2" maps to HTTP_2 and "spdy/3.1" to
   * SPDY_3. Any other value, including different letter case, raises IOException.
   */
  public static Protocol parseProtocol(String value) throws IOException {
    if (value.equals("http/1.0")) {
      return Protocol.HTTP_1_0;
    }
    if (value.equals("http/1.1")) {
      return Protocol.HTTP_1_1;
    }
    if (value.equals("h2_prior_knowledge")) {
      return Protocol.H2_PRIOR_KNOWLEDGE;
    }
    if (value.equals("h2")) {
      return Protocol.HTTP_2;
    }
    if (value.equals("spdy/3.1")) {
      return Protocol.SPDY_3;
    }
    if (value.equals("quic")) {
      return Protocol.QUIC;
    }
    throw new IOException("Unexpected protocol: " + value);
  }

  /**
   * Expects a config from buildConfig, which supplies "key" and "zone", and reads the relay
   * address from its "url". Sends a JSON body naming the zone, the player, today or yesterday, and
   * a request for positions.
   */
  public static JSONObject fetchPlayerDrops(Context context, JSONObject config, String name, boolean yesterday) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(normalizeUrl(config.getString("url")) + "/v1/mobile/player-drops")
        .openConnection();
    // Redirects are not followed, so the bearer token is sent only to the normalized host.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(6000);
    connection.setRequestProperty("Authorization", "Bearer " + config.getString("key"));
    connection.setRequestProperty("X-Device-Id", LicenseManager.deviceId(context));
    connection.setRequestProperty("Content-Type", "application/json");
    byte[] request = new JSONObject()
        .put("zone", config.getString("zone"))
        .put("name", name)
        .put("day", yesterday ? "yesterday" : "today")
        .put("includePosition", true)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      // A fixed length equal to the UTF-8 byte count sends a Content-Length header rather than
      // buffering the whole body or using chunked encoding.
      connection.setFixedLengthStreamingMode(request.length);
      OutputStream output = connection.getOutputStream();
      // If the write fails, that failure stays primary and any close failure is added as
      // suppressed. If only close fails, its failure propagates.
      Throwable thrown = null;
      try {
        output.write(request);
      } catch (Throwable throwable) {
        thrown = throwable;
        throw throwable;
      } finally {
        if (output != null) {
          try {
            output.close();
          } catch (Throwable throwable) {
            if (thrown != null) {
              thrown.addSuppressed(throwable);
            } else {
              throw throwable;
            }
          }
        }
      }
      int status = connection.getResponseCode();
      // A 404 returns an object holding an "error" message rather than throwing. Any other status
      // except 200 throws IOException.
      if (status == 404) {
        return new JSONObject().put("error", "当前中转尚未启用人物查询");
      }
      if (status != 200) {
        throw new IOException("查询失败");
      }
      InputStream stream = connection.getInputStream();
      thrown = null;
      JSONObject json;
      try {
        ByteArrayOutputStream output2 = new ByteArrayOutputStream();
        Throwable throwable = null;
        try {
          byte[] buffer = new byte[4096];
          int count;
          while ((count = stream.read(buffer)) != -1) {
            // The check runs before each write, so the limit counts bytes already buffered plus
            // this chunk: a body of exactly 262,144 bytes passes, and one more byte fails.
            if (output2.size() + count > 262144) {
              throw new IOException("查询结果过大");
            }
            output2.write(buffer, 0, count);
          }
          json = new JSONObject(output2.toString("UTF-8"));
          // The response must echo the zone that was requested, or it is rejected.
          if (!config.getString("zone").equals(json.getString("zone"))) {
            throw new IOException("区服不匹配");
          }
          // Called only as a check: a missing or non-array "items" throws JSONException. The
          // returned array is discarded.
          json.getJSONArray("items");
        } catch (Throwable throwable2) {
          throwable = throwable2;
          throw throwable2;
        } finally {
          if (output2 != null) {
            try {
              output2.close();
            } catch (Throwable throwable2) {
              if (throwable != null) {
                throwable.addSuppressed(throwable2);
              } else {
                throw throwable2;
              }
            }
          }
        }
      } catch (Throwable throwable) {
        thrown = throwable;
        throw throwable;
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Throwable throwable) {
            if (thrown != null) {
              thrown.addSuppressed(throwable);
            } else {
              throw throwable;
            }
          }
        }
      }
      return json;
    } finally {
      // Runs on every path, including the 404 return and all thrown errors.
      connection.disconnect();
    }
  }

  public static boolean isPrivateHost(String host) {
    if (host.equals("localhost")) {
      return true;
    }
    // The -1 limit keeps trailing empty parts, so "10.0.0." splits into four parts and its empty
    // last part fails the digit check.
    String[] parts = host.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    int[] octets = new int[4];
    for (int index = 0; index < 4; index++) {
      try {
        if (!parts[index].matches("[0-9]{1,3}")) {
          return false;
        }
        octets[index] = Integer.parseInt(parts[index]);
      } catch (Exception e) {
        return false;
      }
      if (octets[index] > 255) {
        return false;
      }
    }
    int first = octets[0];
    return first == 127
        || first == 10
        || (first == 192 && octets[1] == 168)
        || (first == 172 && octets[1] >= 16 && octets[1] <= 31);
  }

  /**
   * Synchronized, so concurrent refreshes run one at a time, each completing its request and cache
   * write before the next starts.
   */
  public static synchronized JSONObject fetchZones(Context context) throws IOException, JSONException {
    JSONObject config = defaultConfig();
    String approvedServerId = config.getString("serverId");
    String approvedToken = LicenseManager.token;
    if (approvedToken.isEmpty()) {
      throw new IOException("尚未激活");
    }
    JSONObject response = requestZones(config.getString("url"), approvedToken, LicenseManager.deviceId(context));
    // Both the server id in the response and the token, read again after the request, must match;
    // a response is dropped if the token changed while the request was in flight.
    if (!approvedServerId.equals(response.optString("serverId")) || !approvedToken.equals(LicenseManager.token)) {
      throw new IOException("区服列表身份不符");
    }
    JSONArray expected = response.getJSONArray("zones");
    JSONArray zones = new JSONArray();
    HashSet<String> ids = new HashSet<String>();
    for (int index = 0; index < expected.length(); index++) {
      JSONObject zone = expected.getJSONObject(index);
      String id = zone.getString("id");
      // Prefers "originalName" over "name". An empty id or name, or a repeated id, rejects the
      // whole list.
      String name = zone.optString("originalName", zone.getString("name"));
      if (id.isEmpty() || !ids.add(id) || name.isEmpty()) {
        throw new IOException("区服列表无效");
      }
      zones.put(new JSONObject().put("id", id).put("name", name).put("group", zone.optString("group", "其他区服")));
    }
    if (zones.length() == 0) {
      throw new IOException("区服列表为空");
    }
    // apply() writes the cache in the background. The stored key uses the built-in server id,
    // which is the key loadCatalog reads.
    context.getSharedPreferences("remote-link", Context.MODE_PRIVATE).edit().putString("catalog-" + approvedServerId, zones.toString()).apply();
    return new JSONObject().put("zones", zones);
  }

  /**
   * Accepts https, or http only when the host is private. Rejects an empty host, user info, a
   * query, a fragment, or any path other than "" or "/". Returns the trimmed input with trailing
   * slashes removed, so an https base URL ending in "/" comes back without it.
   */
  public static String normalizeUrl(String value) {
    String url;
    try {
      URL parsed = new URL(value.trim());
      String host = parsed.getHost();
      boolean privateHost = isPrivateHost(host);
      boolean validProtocol = parsed.getProtocol().equals("https") || (privateHost && parsed.getProtocol().equals("http"));
      url = !validProtocol || host.isEmpty() || parsed.getUserInfo() != null || parsed.getQuery() != null
          || parsed.getRef() != null || (!parsed.getPath().isEmpty() && !parsed.getPath().equals("/"))
          ? null : value.trim().replaceAll("/+$", "");
    } catch (Exception e) {
      // Parse failures and rejected URLs produce the same IllegalArgumentException message.
      throw new IllegalArgumentException("请输入HTTPS中转地址；内网联调可用HTTP");
    }
    if (url == null) throw new IllegalArgumentException("请输入HTTPS中转地址；内网联调可用HTTP");
    return url;
  }

  /**
   * Sends a GET, the default method, with the bearer token and device id, no redirects and
   * timeouts of 4 and 5 seconds. The parsed body is returned without checks; fetchZones performs
   * them.
   */
  public static JSONObject requestZones(String baseUrl, String token, String deviceId) throws IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(normalizeUrl(baseUrl) + "/v1/zones?role=read").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(5000);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    connection.setRequestProperty("X-Device-Id", deviceId);
    try {
      if (connection.getResponseCode() != 200) {
        throw new IOException("区服服务暂不可用");
      }
      InputStream stream = connection.getInputStream();
      Throwable thrown = null;
      try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Throwable throwable = null;
        try {
          byte[] buffer = new byte[4096];
          int count;
          while ((count = stream.read(buffer)) != -1) {
            // Same check-before-write cap as in fetchPlayerDrops, here 65,536 bytes.
            if (output.size() + count > 65536) {
              throw new IOException("区服列表过大");
            }
            output.write(buffer, 0, count);
          }
          return new JSONObject(output.toString("UTF-8"));
        } catch (Throwable throwable2) {
          throwable = throwable2;
          throw throwable2;
        } finally {
          if (output != null) {
            try {
              output.close();
            } catch (Throwable throwable2) {
              if (throwable != null) {
                throwable.addSuppressed(throwable2);
              } else {
                throw throwable2;
              }
            }
          }
        }
      } catch (Throwable throwable) {
        thrown = throwable;
        throw throwable;
      } finally {
        if (stream != null) {
          try {
            stream.close();
          } catch (Throwable throwable) {
            if (thrown != null) {
              thrown.addSuppressed(throwable);
            } else {
              throw throwable;
            }
          }
        }
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Left to subclasses. Failure is declared as SSLPeerUnverifiedException.
   */
  public abstract List verifyCertificates(List chain, String host) throws SSLPeerUnverifiedException;
}
