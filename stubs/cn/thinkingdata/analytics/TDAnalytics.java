/*
 * Stand-in for the ThinkingData Android SDK (stubs/, see README), written from TDASDK's calls: one
 * SDK instance that makes events, queues them and, on flush, posts them as one JSON batch to the
 * config's serverUrl (then its backup URLs), encrypted when the config asks for it. Remote config and
 * DNS-over-HTTPS are not acted on (see TDConfig).
 */
package cn.thinkingdata.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.thinkingdata.analytics.model.TDFirstEventModel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TDAnalytics {

    /** Told when a batch can't be delivered to serverUrl nor to any backup URL. */
    public interface TDSendDataErrorCallback {
        void onSDKErrorCallback(int code, String message, String extra);
    }

    private static final String TAG = "TDAnalytics";
    private static final Object LOCK = new Object();
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static final List<TDSendDataErrorCallback> CALLBACKS = new CopyOnWriteArrayList<>();
    /**
     * Events are held only in this in-memory list and leave only when flush() is called, so
     * anything not flushed is lost when the process ends; the ThinkingData SDK stores events in a
     * local database and also sends them on its own timer.
     */
    private static final List<JSONObject> QUEUE = new ArrayList<>();

    private static TDConfig config;
    private static SharedPreferences prefs;
    private static String distinctId;
    private static String accountId;
    private static JSONObject superProperties = new JSONObject();
    private static int autoTrack;
    private static Application lifecycleApp;
    private static volatile long timeOffset;

    public static void init(Context context, String appId, String serverUrl) {
        init(TDConfig.getInstance(context, appId, serverUrl));
    }

    /** Starts the SDK from config; the same appId and serverUrl keep the running instance's state. */
    public static void init(TDConfig newConfig) {
        synchronized (LOCK) {
            if (config == null || !config.appId.equals(newConfig.appId)
                    || !config.serverUrl.equals(newConfig.serverUrl)) {
                QUEUE.clear();
                distinctId = null;
                accountId = null;
                superProperties = new JSONObject();
                autoTrack = 0;
            }
            config = newConfig;
            prefs = newConfig.context.getSharedPreferences("td_sdk", Context.MODE_PRIVATE);
        }
    }

    // ---------- ids ----------

    public static String getDeviceId() {
        synchronized (LOCK) {
            if (prefs == null) {
                return null;
            }
            String id = prefs.getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).apply();
            }
            return id;
        }
    }

    public static void setDistinctId(String id) {
        synchronized (LOCK) {
            distinctId = id;
        }
    }

    public static String getDistinctId() {
        synchronized (LOCK) {
            return distinctId != null ? distinctId : getDeviceId();
        }
    }

    public static void login(String id) {
        synchronized (LOCK) {
            accountId = id;
        }
    }

    public static void logout() {
        login(null);
    }

    // ---------- super properties ----------

    public static void setSuperProperties(JSONObject properties) {
        synchronized (LOCK) {
            merge(superProperties, properties);
        }
    }

    public static void unsetSuperProperty(String name) {
        synchronized (LOCK) {
            superProperties.remove(name);
        }
    }

    public static void clearSuperProperties() {
        synchronized (LOCK) {
            superProperties = new JSONObject();
        }
    }

    // ---------- events ----------

    public static void track(String eventName, JSONObject properties) {
        add("track", eventName, properties, null);
    }

    /** Queued once per event name and first check id (the device id when none is set). */
    public static void track(TDFirstEventModel model) {
        synchronized (LOCK) {
            String checkId = model.firstCheckId != null ? model.firstCheckId : getDeviceId();
            String key = "first_" + model.eventName + "_" + checkId;
            if (prefs != null && !prefs.getBoolean(key, false)
                    && add("track", model.eventName, model.properties, checkId)) {
                prefs.edit().putBoolean(key, true).apply();
            }
        }
    }

    public static void userSet(JSONObject properties) {
        add("user_set", null, properties, null);
    }

    public static void userSetOnce(JSONObject properties) {
        add("user_setOnce", null, properties, null);
    }

    public static void userAdd(JSONObject properties) {
        add("user_add", null, properties, null);
    }

    public static void userAppend(JSONObject properties) {
        add("user_append", null, properties, null);
    }

    public static void userUniqAppend(JSONObject properties) {
        add("user_uniq_append", null, properties, null);
    }

    public static void userUnset(String name) {
        try {
            add("user_unset", null, new JSONObject().put(name, 0), null);
        } catch (JSONException e) {
            Log.e(TAG, "userUnset: " + e.getMessage());
        }
    }

    public static void userDelete() {
        add("user_del", null, null, null);
    }

    /** Makes one event and queues it; false when the SDK has not been initialised. */
    private static boolean add(String type, String eventName, JSONObject properties, String firstCheckId) {
        synchronized (LOCK) {
            if (config == null) {
                Log.e(TAG, "SDK not initialised, dropped: " + type + " " + eventName);
                return false;
            }
            try {
                long now = System.currentTimeMillis() + timeOffset;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                format.setTimeZone(config.timeZone);
                JSONObject props = new JSONObject();
                if ("track".equals(type)) {
                    merge(props, superProperties);
                }
                merge(props, properties);
                QUEUE.add(new JSONObject().put("type", type).putOpt("event", eventName)
                        .put("time", format.format(new Date(now)))
                        .put("zone_offset", config.timeZone.getOffset(now) / 3600000.0)
                        .put("distinct_id", getDistinctId()).putOpt("account_id", accountId)
                        .putOpt("first_check_id", firstCheckId).put("properties", props));
                return true;
            } catch (JSONException e) {
                Log.e(TAG, "bad event " + eventName + ": " + e.getMessage());
                return false;
            }
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        try {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, from.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "merge: " + e.getMessage());
        }
    }

    // ---------- auto track ----------

    /** 32: install event the first time only; 1 and 2: start and end as the app comes and goes. */
    public static void enableAutoTrack(int mask) {
        synchronized (LOCK) {
            if (config == null) {
                return;
            }
            // Only bits 1, 2 and 32 do anything in this stub, while the ThinkingData SDK also
            // tracks other auto-track types, such as page views, clicks and crashes, from further
            // bits of this mask.
            autoTrack = mask;
            if ((mask & 32) != 0 && !prefs.getBoolean("installed", false)
                    && add("track", "ta_app_install", null, null)) {
                prefs.edit().putBoolean("installed", true).apply();
            }
            Application app = (Application) config.context;
            if ((mask & 3) != 0 && lifecycleApp != app) {
                lifecycleApp = app;
                app.registerActivityLifecycleCallbacks(new AppLifecycle());
            }
        }
    }

    private static class AppLifecycle implements Application.ActivityLifecycleCallbacks {
        private int started;

        @Override public void onActivityStarted(Activity activity) {
            if (started++ == 0 && (autoTrack & 1) != 0) {
                track("ta_app_start", null);
            }
        }

        @Override public void onActivityStopped(Activity activity) {
            if (--started == 0 && (autoTrack & 2) != 0) {
                track("ta_app_end", null);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    // ---------- H5 ----------

    /** The page calls TDJsBridge.track('{"event":"name","properties":{...}}'). */
    public static void setJsBridge(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "TDJsBridge");
    }

    public static class JsBridge {
        @JavascriptInterface
        public void track(String event) {
            try {
                JSONObject json = new JSONObject(event);
                TDAnalytics.track(json.getString("event"), json.optJSONObject("properties"));
            } catch (JSONException e) {
                Log.e(TAG, "bad H5 event: " + e.getMessage());
            }
        }
    }

    // ---------- time ----------

    /** Event times follow timestamp from now on. */
    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
    }

    /** Asks ntpServer on port 123, off the caller's thread, and calibrates to its answer. */
    public static void calibrateTimeWithNtp(final String ntpServer) {
        new Thread(() -> {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(Duration.ofSeconds(5));
            try {
                client.open();
                TimeInfo info = client.getTime(InetAddress.getByName(ntpServer));
                info.computeDetails();
                timeOffset = info.getOffset();
            } catch (IOException e) {
                Log.e(TAG, "NTP " + ntpServer + " failed: " + e.getMessage());
            } finally {
                client.close();
            }
        }).start();
    }

    public static String getLocalRegion() {
        return Locale.getDefault().getCountry();
    }

    // ---------- sending ----------

    public static void registerErrorCallback(TDSendDataErrorCallback callback) {
        CALLBACKS.add(callback);
    }

    /** Posts what is queued as one batch, off the caller's thread. */
    public static void flush() {
        final TDConfig target;
        final List<JSONObject> batch;
        synchronized (LOCK) {
            if (config == null || QUEUE.isEmpty()) {
                return;
            }
            target = config;
            batch = new ArrayList<>(QUEUE);
            QUEUE.clear();
        }
        SENDER.execute(() -> send(target, batch));
    }

    private static void send(TDConfig target, List<JSONObject> batch) {
        List<String> urls = new ArrayList<>();
        urls.add(target.serverUrl);
        urls.addAll(target.backupUrlList);
        int code = -1;
        String message;
        try {
            byte[] body = body(target, batch).getBytes(StandardCharsets.UTF_8);
            for (String url : urls) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    code = connection.getResponseCode();
                    connection.disconnect();
                    if (code == 200) {
                        return;
                    }
                } catch (IOException e) {
                    code = -1;
                    Log.e(TAG, url + ": " + e);
                }
            }
            message = "no server took the batch";
        } catch (Exception e) {
            message = "batch not made: " + e;
        }
        synchronized (LOCK) {
            QUEUE.addAll(0, batch);
        }
        for (TDSendDataErrorCallback callback : CALLBACKS) {
            callback.onSDKErrorCallback(code, message, urls.toString());
        }
    }

    /**
     * {"app_id", "events"}; encrypted: {"app_id", "key_version", "key": the AES key under RSA,
     * "iv", "payload": the events under AES-GCM}, all binary parts in base64.
     */
    private static String body(TDConfig target, List<JSONObject> batch) throws Exception {
        JSONObject body = new JSONObject().put("app_id", target.appId);
        JSONArray events = new JSONArray(batch);
        if (target.publicKey == null) {
            return body.put("events", events).toString();
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, key);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(target.publicKey))));
        Base64.Encoder base64 = Base64.getEncoder();
        return body.put("key_version", target.encryptVersion)
                .put("key", base64.encodeToString(rsa.doFinal(key.getEncoded())))
                .put("iv", base64.encodeToString(aes.getIV()))
                .put("payload", base64.encodeToString(aes.doFinal(events.toString().getBytes(StandardCharsets.UTF_8))))
                .toString();
    }
}
