/*
 * Performs one license activation off the main thread. It checks the entered code's format, then
 * posts it with the device id. Reward codes starting with ACT-R- also send the current bearer
 * token and device header. A successful reply from the expected server is applied through
 * LicenseManager and schedules a revalidation. Every outcome clears LicenseManager.busy, fires
 * onChange, and posts a result object to the bridge on the main thread.
 */
package app.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.connection.RealCall;

import org.json.JSONObject;

public final class LicenseActivation implements Runnable {
    public final Context context;
    public final boolean confirmTransfer;
    public final String code;
    public final OwnerRef callback;

    public LicenseActivation(Context context, String code, boolean confirmTransfer, OwnerRef callback) {
        this.context = context;
        this.code = code;
        this.confirmTransfer = confirmTransfer;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Context activationContext = context;
        String activationCode = code;
        boolean confirm = confirmTransfer;
        OwnerRef callbackRef = callback;

        JSONObject response = new JSONObject();
        try {
            String normalized = activationCode.trim().toUpperCase(Locale.ROOT);
            // The input is trimmed and uppercased first, so " act-r-0a1b2c-…" is checked as
            // "ACT-R-0A1B2C-…". Each of the four groups must be exactly six hex characters.
            if (!normalized.matches("ACT-(R-)?[A-F0-9]{6}(-[A-F0-9]{6}){3}")) {
                response.put("error", "请完整输入ACT开头的激活码");
            } else {
                JSONObject payload = new JSONObject()
                        .put("code", normalized)
                        .put("device", LicenseManager.deviceId(activationContext))
                        .put("confirmTransfer", confirm);

                Request.Builder request = new Request.Builder();
                request.url(DeviceInfo.defaultConfig().optString("url") + "/v1/license/activate");

                String payloadString = payload.toString();
                request.method("POST", RequestBody.create(payloadString, MediaType.get("application/json; charset=utf-8")));

                boolean proceed = true;
                // Reward codes need an existing token, so they are rejected locally when the token
                // is empty, without any request being sent.
                if (normalized.startsWith("ACT-R-")) {
                    if (LicenseManager.token.isEmpty()) {
                        response.put("error", "请在已绑定月卡的设备上兑换奖励码");
                        proceed = false;
                    } else {
                        request.header("Authorization", "Bearer " + LicenseManager.token);
                        request.header("X-Device-Id", LicenseManager.deviceId(activationContext));
                        payload.put("product", "receiver");
                        // The body is rebuilt because product was added to the payload after the
                        // first body was created. The second call replaces the first body.
                        request.method("POST", RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8")));
                    }
                }

                if (proceed) {
                    Response networkResponse = new RealCall(LicenseManager.httpClient, request.build(), false).execute();
                    JSONObject licenseJson;
                    try {
                        licenseJson = LicenseManager.readResponseJson(networkResponse);
                        // A non-success reply is passed through unchanged as the result, including
                        // any error text the server sent.
                        if (!networkResponse.isSuccessful()) {
                            response = licenseJson;
                        } else if (!DeviceInfo.defaultConfig().optString("serverId").equals(licenseJson.optString("serverId"))) {
                            response.put("error", "服务器身份不符");
                        } else {
                            LicenseManager.applyLicense(activationContext, licenseJson, licenseJson.getString("token"));
                            LicenseManager.scheduler.execute(new DeferredTask(1));
                            response.put("ok", true).put("expires", licenseJson.getLong("expires"));
                        }
                    } finally {
                        networkResponse.close();
                    }
                }
            }
        } catch (Exception ignored) {
            try {
                response.put("error", "激活未完成，请检查网络后重试");
            } catch (Exception ignored2) {
            }
        }

        // These steps run after success, validation errors and exceptions alike, so the busy flag
        // is always released.
        LicenseManager.busy = false;
        LicenseManager.onChange.run();

        JSONObject finalResponse = response;
        JsBridge bridge = callbackRef.owner;
        new Handler(Looper.getMainLooper()).post(new DispatchTask(bridge, finalResponse, 0));
    }
}
