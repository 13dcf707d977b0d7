/*
 * Keeps the app's license state in static fields, saves expiry, remaining transfers, activation
 * time and an encrypted token in SharedPreferences, and checks that state against a server.
 * applyLicense takes a server license JSON, writes it with a blocking commit, then updates the
 * in-memory fields. revalidate sends the token and device id to the status endpoint, then either
 * reapplies the answer or revokes. Tokens are sealed with an AES-GCM key held in the Android
 * keystore, and serverTime projects forward from the last server timestamp using the monotonic
 * clock. buildStatus and statusMessage turn this state into a JSON snapshot and a user-facing
 * message, and onChange runs after each check or revocation.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseManager {
    private static final String PREFS = "server-license-v1";
    private static final String SECRET = "xmg.receiver.license.v1";
    /**
     * Upper bound in bytes (128 KiB), applied both to the declared length and to the decoded text
     * length of a status response.
     */
    private static final int MAX_HTTP_BODY = 128 * 1024;
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(7, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build();
    /**
     * Has a single worker, so tasks given to it run one after another.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static Context appContext;
    public static volatile boolean initialized;
    public static volatile boolean verified;
    public static volatile String token = "";
    /**
     * serverTimeBase is the last server timestamp. elapsedBase and verifyTimeBase are
     * elapsedRealtime readings taken when it arrived; serverTime and the two-minute staleness
     * check in statusMessage use them.
     */
    public static volatile long serverTimeBase;
    public static volatile long elapsedBase;
    public static volatile long verifyTimeBase;
    public static volatile String message = "";
    /**
     * Within this class it is set to activation, active, expired or revoked, and it stays
     * activation until a license is applied.
     */
    public static volatile String kind = "activation";
    public static volatile boolean busy;
    /**
     * revalidate and revoke run this after every state change; it is a plain static field, so it
     * can be swapped.
     */
    public static Runnable onChange = new DeferredTask(0);

    /**
     * Synchronized with revoke, so their field writes never interleave. When t is null, an
     * existing license is refreshed (as revalidate does) without touching the stored token or
     * clearing activatedAt. Throws before any state changes if serverTime or expires is missing or
     * not positive.
     */
    public static synchronized void applyLicense(Context c, JSONObject s, String t) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        long st = s.optLong("serverTime"), expires = s.optLong("expires");
        if (st <= 0 || expires <= 0) throw new IOException("授权时间无效");
        SharedPreferences.Editor edit = c.getSharedPreferences(PREFS, 0).edit()
                .putLong("expires", expires)
                .putInt("remaining", s.optInt("remainingTransfers", 0));
        // Accepts either the activated or the activatedAt key, and keeps the value only if 0 <
        // activatedAt <= serverTime and activatedAt < expires. Example: serverTime 1000, expires
        // 5000 and activatedAt 6000 give 0.
        long activatedAt = s.optLong("activated", s.optLong("activatedAt", 0));
        if (activatedAt <= 0 || activatedAt > s.optLong("serverTime") || activatedAt >= s.optLong("expires")) activatedAt = 0;
        if (activatedAt > 0) edit.putLong("activatedAt", activatedAt);
        else if (t != null) edit.remove("activatedAt");
        if (t != null) {
            // Tokens shorter than 20 characters are rejected before commit, so nothing from this
            // call is saved.
            if (t.length() < 20) throw new IOException("授权凭证无效");
            edit.putString("token", encrypt(t));
        }
        // Uses commit rather than apply, so a failed write throws before the in-memory fields
        // claim the license.
        if (!edit.commit()) throw new IOException("授权保存失败");
        if (t != null) token = t;
        serverTimeBase = st;
        // Both bases come from the same clock reading, so the staleness timer restarts after every
        // successful apply.
        elapsedBase = SystemClock.elapsedRealtime();
        verifyTimeBase = elapsedBase;
        verified = true;
        message = "";
        // A license counts as expired when expires is not later than serverTime; for example,
        // expires 1000 with serverTime 1000 gives expired.
        kind = expires <= st ? "expired" : "active";
    }

    /**
     * Makes a blocking network call, so it has to run off the main thread. It does nothing until
     * appContext is set and a token is held.
     */
    public static void revalidate() {
        if (appContext == null || token.isEmpty()) return;
        try {
            Request.Builder b = new Request.Builder()
                    .url(DeviceInfo.defaultConfig().optString("url") + "/v1/license/status")
                    .header("Authorization", "Bearer " + token)
                    .header("X-Device-Id", deviceId(appContext));
            try (Response response = httpClient.newCall(b.build()).execute()) {
                JSONObject body = readResponseJson(response);
                // A success refreshes times and counts but keeps the token. Only 401 and 403
                // revoke; other error codes leave state unchanged.
                if (response.isSuccessful()) applyLicense(appContext, body, null);
                else if (response.code() == 401 || response.code() == 403) revoke(body.optString("error", "授权已失效，请重新激活"));
            }
        } catch (Exception e) {
            // Network or parse failures set a message only while unverified, so a license that is
            // already verified survives offline checks.
            if (!verified) message = "授权验证未连接，请检查网络后重试";
        }
        // Runs on every path after the early return, failures included.
        onChange.run();
    }

    /**
     * Reverses encrypt, and an empty stored value decodes to an empty token. Mode 2 is
     * Cipher.DECRYPT_MODE and Base64 flag 2 is NO_WRAP; if the GCM tag does not match, doFinal
     * throws.
     */
    public static String decrypt(String p) throws IOException, GeneralSecurityException {
        if (p.isEmpty()) return "";
        // Stored as "<iv>:<ciphertext>", both Base64
        String[] parts = p.split(":", -1);
        // split with limit -1 keeps empty trailing parts, so an extra or missing colon fails here.
        if (parts.length != 2) throw new GeneralSecurityException();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(2, getSecretKey(), new GCMParameterSpec(128, Base64.decode(parts[0], 2)));
        return new String(c.doFinal(Base64.decode(parts[1], 2)), StandardCharsets.UTF_8);
    }

    /**
     * Returns a 64-character lowercase hex SHA-256 of the raw id, the package name and serverId
     * joined with |. The same device therefore gets a different id for each app and each server.
     */
    public static String deviceId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Missing or known shared ANDROID_ID: fall back to a stored random id
        if (id == null || id.isEmpty() || id.equals("9774d56d682e549c")) {
            id = c.getSharedPreferences(PREFS, 0).getString("device", "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                // Saved once, so the fallback id stays the same across calls and restarts.
                c.getSharedPreferences(PREFS, 0).edit().putString("device", id).commit();
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((id + "|" + c.getPackageName() + "|" + DeviceInfo.defaultConfig().optString("serverId")).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // b & 255 maps the signed byte to 0..255, so negative bytes still print as two hex
            // digits; for example, -1 gives ff.
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Mode 1 is ENCRYPT_MODE. No IV is passed, so the provider generates a fresh one, which getIV
     * reads back and which is stored ahead of the ciphertext.
     */
    public static String encrypt(String p) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(1, getSecretKey());
        return Base64.encodeToString(c.getIV(), 2) + ":" + Base64.encodeToString(c.doFinal(p.getBytes(StandardCharsets.UTF_8)), 2);
    }

    public static SecretKey getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is created on first use and reused after that. Purposes 3 allow both encrypt and
        // decrypt, limited to GCM without padding.
        if (!ks.containsAlias(SECRET)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(SECRET, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            generator.generateKey();
        }
        return (SecretKey) ks.getKey(SECRET, null);
    }

    // Last known server time advanced by the elapsed time since it was received
    public static long serverTime() {
        // Falls back to the wall clock until a license is applied, and Math.max keeps a negative
        // delta out. Example: base 1000000 with 30000 ms elapsed gives 1030000.
        return serverTimeBase > 0 ? serverTimeBase + Math.max(0, SystemClock.elapsedRealtime() - elapsedBase) : System.currentTimeMillis();
    }

    /**
     * A failed put is swallowed and the partly filled object is returned. remainingTransfers
     * defaults to 3 when nothing is stored, and activated only reflects whether a token is held in
     * memory.
     */
    public static JSONObject buildStatus(Context c) {
        JSONObject s = new JSONObject();
        try {
            s.put("activated", !token.isEmpty())
                    .put("activatedAt", c.getSharedPreferences(PREFS, 0).getLong("activatedAt", 0))
                    .put("expires", c.getSharedPreferences(PREFS, 0).getLong("expires", 0))
                    .put("remainingTransfers", c.getSharedPreferences(PREFS, 0).getInt("remaining", 3))
                    .put("busy", busy)
                    .put("kind", kind)
                    .put("message", statusMessage(c))
                    .put("serverTime", serverTime())
                    .put("verified", verified);
        } catch (Exception ignored) { }
        return s;
    }

    public static String statusMessage(Context c) {
        // A stored message wins only while unverified, because a successful apply clears it.
        if (!message.isEmpty() && !verified) return message;
        boolean activated = !token.isEmpty(), v = verified; long expires = c.getSharedPreferences(PREFS, 0).getLong("expires", 0), st = serverTime(), vt = verifyTimeBase, el = SystemClock.elapsedRealtime();
        // Returns the first case that holds, in this order: no token, expired by projected server
        // time, unverified, more than 120000 ms since the last successful apply. An empty string
        // means there is nothing to report.
        return !activated ? "请输入激活码后使用"
                : expires > 0 && st >= expires ? "使用期限已到期，请续费"
                : !v ? "正在验证授权，请连接网络"
                : el - vt > 120000 ? "授权校验暂不可用，请连接网络重试" : "";
    }

    /**
     * Only the in-memory verification is dropped, while the token and saved prefs stay, so a later
     * revalidate that succeeds restores the license.
     */
    public static synchronized void revoke(String reason) {
        verified = false;
        message = reason;
        // A reason that mentions 到期 is classed as expired; any other reason is classed as revoked.
        kind = reason.contains("到期") ? "expired" : "revoked";
        onChange.run();
    }

    /**
     * contentLength is -1 when unknown, which passes the first check, so the decoded text length
     * is checked again after reading.
     */
    public static JSONObject readResponseJson(Response response) throws IOException, JSONException { ResponseBody body = response.body(); if (body == null || body.contentLength() > MAX_HTTP_BODY) throw new IOException("授权响应无效"); String text = body.string(); if (text.length() > MAX_HTTP_BODY) throw new IOException("授权响应过大"); return new JSONObject(text); }
}
