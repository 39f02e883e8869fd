/*
 * Drives the TDASDK facade end to end under Robolectric and reads the results from a local
 * receiver that collects the JSON each flush posts. Each test calls TDASDK's static API, then uses
 * sent(n) to flush and wait for n events, and checks their names, ids, properties and times.
 * TDASDK keeps static state across tests, so setUp logs out, clears the trackOnce store and
 * recalibrates time before each one. Tests that need more than an app id and a URL build a
 * TDConfig with createConfig, adjust it, and pass it to init.
 */
package com.caldario.shushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.webkit.WebView;

import cn.thinkingdata.analytics.TDConfig;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import receiver.Receiver;

/** One test a job of ../shared/JOBS.md, then the rules they rest on; results read at the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TDASDKTest {

    /**
     * Nothing is expected to listen on loopback port 1, so every post here fails to connect; tests
     * use it as a server that never takes a batch, which the SDK reports as code -1.
     */
    private static final String DEAD_URL = "http://127.0.0.1:1/sync";

    private Application app;
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        receiver = Receiver.start(0);
        // Static state outlives a test here: start each one as a new launch would.
        TDASDK.quickLogout();
        // Setting this private static to null undoes any earlier initTrackOnce, so
        // trackAndTrackOnce can still see trackOnce refuse to run before initTrackOnce is called.
        Field prefs = TDASDK.class.getDeclaredField("sTrackOncePrefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        // Calibrating to the current clock brings event times back to real time after a test that
        // calibrated to 2020 or to an NTP answer of 2021.
        TDASDK.calibrateTime(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        // Each test starts its own receiver, so stopping it here keeps one test's events from
        // reaching the next.
        receiver.stop();
    }

    /**
     * Flushes first because nothing is posted without a flush, then waits at the receiver for n
     * events in the order they arrived.
     */
    private List<JSONObject> sent(int n) throws Exception {
        TDASDK.flush();
        return receiver.await(n);
    }

    private static List<String> names(List<JSONObject> events) {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            // User-property operations carry no event name, so their type (for example user_set)
            // stands in for it.
            names.add(event.optString("event", event.optString("type")));
        }
        return names;
    }

    private static JSONObject props(Object... kv) throws Exception {
        JSONObject props = new JSONObject();
        // Takes arguments as key, value pairs, so props("a", 1, "b", 2) gives {"a":1,"b":2}; an
        // odd count throws ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < kv.length; i += 2) {
            props.put((String) kv[i], kv[i + 1]);
        }
        return props;
    }

    // ---------- jobs ----------

    @Test
    public void initSendsToServerUrlTaggedWithAppIdOnFlush() throws Exception {
        TDASDK.init(app, "app-1", receiver.url());
        TDASDK.track("a", null);
        // The pause gives any eager send time to arrive, so the empty check shows that track alone
        // posts nothing.
        Thread.sleep(300);
        assertTrue("nothing leaves before flush", receiver.await(0).isEmpty());
        assertEquals("app-1", sent(1).get(0).getString("app_id"));

        Receiver second = Receiver.start(0);
        // A different app id and URL must start a fresh instance that sends "b" to the second
        // receiver only, tagged app-2.
        TDASDK.init(TDASDK.createConfig(app, "app-2", second.url()));
        TDASDK.track("b", null);
        TDASDK.flush();
        JSONObject event = second.await(1).get(0);
        second.stop();
        assertEquals("b", event.getString("event"));
        assertEquals("app-2", event.getString("app_id"));
    }

    @Test
    public void quickInitStartsTrackOnceAndLogsFailedSends() throws Exception {
        ShadowLog.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TDASDK.quickInit(activity, "app", DEAD_URL);
        TDASDK.trackOnce("once", null);
        TDASDK.flush();
        String logged = null;
        // Polls the log for up to 10 seconds (100 tries at 100 ms), because the failed post and
        // its log line happen off the test thread.
        for (int i = 0; i < 100 && logged == null; i++) {
            Thread.sleep(100);
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TDASDK")) {
                if (item.msg.startsWith("ThinkingData 上报失败: code=-1 msg=")) {
                    logged = item.msg;
                }
            }
        }
        assertNotNull("failed send logged", logged);
        // The extra text is the list of URLs tried, here only the dead server URL, printed in
        // brackets.
        assertTrue(logged.contains("ext=[" + DEAD_URL + "]"));
    }

    @Test
    public void dataReportSwitchParsing() throws Exception {
        // Every value except the exact key is_data_report with value 1 must be rejected and leave
        // reporting off: a 0, another key, a non-numeric value, a missing value, an empty string
        // and null.
        for (String value : new String[] {"is_data_report : 0", "is_report : 1", "is_data_report : on",
                "is_data_report", "", null}) {
            assertFalse(value, TDASDK.handleDataReportSwitch(value, app, "app", receiver.url()));
            assertFalse(value, TDASDK.isDataReportEnabled());
        }
        assertTrue(TDASDK.handleDataReportSwitch("is_data_report : 1", app, "app", receiver.url()));
        assertTrue(TDASDK.isDataReportEnabled());
        // Turning reporting on sends step_open_game at once, as the only event.
        assertEquals(Collections.singletonList("step_open_game"), names(sent(1)));
    }

    @Test
    public void enableDataReportSendsOpenGameThenCachedEventsOnce() throws Exception {
        TDASDK.trackGameStep(TDASDK.STEP_SHOW_LOGIN);
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:3,sex:2");
        TDASDK.trackGameStep(TDASDK.STEP_UPGRADE);
        assertFalse(TDASDK.isDataReportEnabled());
        // The second call must not add a second step_open_game; the marker checks that exactly
        // five events arrive.
        TDASDK.enableDataReport(app, "app", receiver.url());
        TDASDK.enableDataReport(app, "app", receiver.url());
        TDASDK.track("marker", null);
        assertTrue(TDASDK.isDataReportEnabled());
        // Steps and game events cached before reporting was on must follow step_open_game in the
        // order they were tracked.
        assertEquals(Arrays.asList("step_open_game", "step_show_login", "step_change_prof", "step_upgrade", "marker"),
                names(sent(5)));
    }

    @Test
    public void gameStepsCachedOnceThenSentOncePerInstallWithIds() throws Exception {
        TDASDK.trackGameStep(TDASDK.STEP_GAME_BEGIN, "u1", "7");
        // The same step cached twice is sent once, carrying the ids of the first call (u1 and 7),
        // not those of the second.
        TDASDK.trackGameStep(TDASDK.STEP_GAME_BEGIN, "u2", "8");
        TDASDK.enableDataReport(app, "app", receiver.url());
        // Steps are sent once per install: STEP_GAME_BEGIN was already sent from the cache, a
        // second STEP_ENTER_SCENE_SUC is dropped, and an empty step name sends nothing, so three
        // events arrive.
        TDASDK.trackGameStep(TDASDK.STEP_GAME_BEGIN);
        TDASDK.trackGameStep(TDASDK.STEP_ENTER_SCENE_SUC);
        TDASDK.trackGameStep(TDASDK.STEP_ENTER_SCENE_SUC);
        TDASDK.trackGameStep("");
        List<JSONObject> events = sent(3);
        assertEquals(Arrays.asList("step_open_game", "step_game_begin", "step_enter_scene_suc"), names(events));
        assertEquals("1_7", events.get(1).getString("account_id"));
        assertEquals("u1", events.get(1).getJSONObject("properties").getString("user_id"));
    }

    @Test
    public void gameEventParsingAndChangeProf() throws Exception {
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:5,sex:1");
        // While caching, a repeat with the same prof and sex is kept once, so the two (5, 1) calls
        // give one event and (6, 2) gives another.
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:5,sex:1");
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:6,sex:2");
        TDASDK.enableDataReport(app, "app", receiver.url());
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:3,sex:2", "u1", "9");
        // Once reporting is on, the same prof and sex repeated is sent again, so both (3, 2) calls
        // arrive.
        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:3,sex:2");
        // Without prof the test expects profession_id 1 and sex 1, even though sex:2 is given.
        TDASDK.trackGameEvent("event_string_type:step_change_prof,sex:2");
        TDASDK.trackGameEvent("event_string_type:step_show_login");
        // A string with no event_string_type, or with an empty one, sends nothing, which leaves
        // seven events.
        TDASDK.trackGameEvent("prof:3,sex:2");
        TDASDK.trackGameEvent("event_string_type:");
        List<JSONObject> events = sent(7);
        assertEquals(Arrays.asList("step_open_game", "step_change_prof", "step_change_prof", "step_change_prof",
                "step_change_prof", "step_change_prof", "step_show_login"), names(events));
        // Expected profession_id and sex for events 1 to 5 in turn; index 0 is step_open_game.
        String[][] profSex = {{"5", "1"}, {"6", "2"}, {"3", "2"}, {"3", "2"}, {"1", "1"}};
        for (int i = 0; i < profSex.length; i++) {
            JSONObject props = events.get(i + 1).getJSONObject("properties");
            assertEquals(profSex[i][0], props.getString("profession_id"));
            assertEquals(profSex[i][1], props.getString("sex"));
        }
        // Event 3 is the (3, 2) call made with u1 and 9, so its account id is built from those
        // ids.
        assertEquals("1_9", events.get(3).getString("account_id"));
    }

    @Test
    public void loginLogoutAndQuickLogoutResets() throws Exception {
        TDASDK.enableDataReport(app, "app", receiver.url());
        TDASDK.login("acc");
        TDASDK.track("in", null);
        TDASDK.logout();
        TDASDK.track("out", null);
        TDASDK.setupUserAccount("s1", "1", "u1");
        TDASDK.trackGameStep(TDASDK.STEP_SHOW_LOGIN);
        // quickLogout turns reporting off, so the later STEP_UPGRADE must not arrive, while a
        // plain track("after") still does, with no account id and no user_id.
        TDASDK.quickLogout();
        assertFalse(TDASDK.isDataReportEnabled());
        TDASDK.trackGameStep(TDASDK.STEP_UPGRADE);
        TDASDK.track("after", null);
        TDASDK.quickLogout();
        TDASDK.setupUserAccount("s2", "2", "u2");
        // Turning reporting back on here must not send a second step_open_game, since the expected
        // list holds only one.
        TDASDK.enableDataReport(app, "app", receiver.url());
        TDASDK.track("next", null);
        List<JSONObject> events = sent(6);
        assertEquals(Arrays.asList("step_open_game", "in", "out", "step_show_login", "after", "next"), names(events));
        assertEquals("acc", events.get(1).getString("account_id"));
        assertFalse(events.get(2).has("account_id"));
        assertEquals("u1", events.get(3).getJSONObject("properties").getString("user_id"));
        assertFalse(events.get(4).has("account_id"));
        assertFalse(events.get(4).getJSONObject("properties").has("user_id"));
        // The ids set after the second quickLogout (s2, 2, u2) must replace those of the first
        // session.
        assertEquals("s2_2", events.get(5).getString("account_id"));
        assertEquals("u2", events.get(5).getJSONObject("properties").getString("user_id"));
    }

    @Test
    public void setupUserAccountSetsEachIdOnce() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        // Role id 0 with an empty user id must set neither id, so "none" goes out without them.
        TDASDK.setupUserAccount("s1", "0", "");
        TDASDK.track("none", null);
        TDASDK.setupUserAccount("s1", "1001", "u1");
        // Once set, the ids stay: this second call must not replace s1_1001 or u1.
        TDASDK.setupUserAccount("s2", "2002", "u2");
        TDASDK.track("set", null);
        List<JSONObject> events = sent(2);
        assertFalse(events.get(0).has("account_id"));
        assertFalse(events.get(0).getJSONObject("properties").has("user_id"));
        assertEquals("s1_1001", events.get(1).getString("account_id"));
        assertEquals("u1", events.get(1).getJSONObject("properties").getString("user_id"));
    }

    @Test
    public void superPropertiesRideOnLaterEvents() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        TDASDK.setSuperProperties(props("a", 1, "b", 2));
        TDASDK.track("both", props("c", 3));
        TDASDK.unsetSuperProperty("a");
        TDASDK.track("b", null);
        TDASDK.clearSuperProperties();
        TDASDK.track("none", null);
        List<JSONObject> events = sent(3);
        // Comparing whole JSON strings relies on keys keeping insertion order, which Android's
        // JSONObject keeps under Robolectric.
        assertEquals("{\"a\":1,\"b\":2,\"c\":3}", events.get(0).getJSONObject("properties").toString());
        assertEquals("{\"b\":2}", events.get(1).getJSONObject("properties").toString());
        assertEquals(0, events.get(2).getJSONObject("properties").length());
    }

    @Test
    public void distinctAndDeviceIds() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        String device = TDASDK.getDeviceId();
        assertNotNull(device);
        assertEquals(device, TDASDK.getDistinctId());
        // The device id is stored per install and must survive a second init; the distinct id
        // starts equal to it.
        TDASDK.init(app, "app", receiver.url());
        assertEquals(device, TDASDK.getDeviceId());
        TDASDK.setDistinctId("visitor");
        assertEquals("visitor", TDASDK.getDistinctId());
        assertEquals(device, TDASDK.getDeviceId());
        TDASDK.track("e", null);
        // Events must carry the distinct id set by setDistinctId, not the device id.
        assertEquals("visitor", sent(1).get(0).getString("distinct_id"));
    }

    @Test
    public void autoTrackInstallOnceStartAndEnd() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        int all = TDASDK.AUTO_TRACK_APP_START | TDASDK.AUTO_TRACK_APP_END | TDASDK.AUTO_TRACK_APP_INSTALL;
        TDASDK.enableAutoTrack(all);
        // Enabling twice must not register a second lifecycle listener or send a second install
        // event.
        TDASDK.enableAutoTrack(all);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // Start is expected once when the first of the two activities starts, and end once when
        // the last one stops, which with the install event gives three events.
        first.pause().stop();
        second.pause().stop();
        assertEquals(Arrays.asList("ta_app_install", "ta_app_start", "ta_app_end"), names(sent(3)));
    }

    @Test
    public void trackAndTrackOnce() throws Exception {
        ShadowLog.clear();
        TDASDK.init(app, "app", receiver.url());
        TDASDK.trackOnce("early", null);
        // trackOnce before initTrackOnce must send nothing and log a hint naming initTrackOnce as
        // its first TDASDK log line.
        assertTrue(ShadowLog.getLogsForTag("TDASDK").get(0).msg.contains("initTrackOnce"));
        TDASDK.initTrackOnce(app);
        TDASDK.trackOnce("once", props("k", "v"));
        TDASDK.trackOnce("once", null);
        // A second initTrackOnce must not reset what was already sent, so "once" arrives once,
        // while plain track sends both calls.
        TDASDK.initTrackOnce(app);
        TDASDK.trackOnce("once", null);
        TDASDK.track("plain", null);
        TDASDK.track("plain", null);
        List<JSONObject> events = sent(3);
        assertEquals(Arrays.asList("once", "plain", "plain"), names(events));
        assertEquals("v", events.get(0).getJSONObject("properties").getString("k"));
    }

    @Test
    public void firstEventsOncePerDeviceOrCheckId() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        TDASDK.trackFirstEvent("first", props("k", 1));
        // Without a check id the event is sent once per device, so this repeat is dropped and the
        // first one carries the device id as first_check_id.
        TDASDK.trackFirstEvent("first", null);
        TDASDK.trackFirstEvent("first", null, "c1");
        // Each check id gets its own single event: the repeat with c1 is dropped and c2 adds a
        // third.
        TDASDK.trackFirstEvent("first", null, "c1");
        TDASDK.trackFirstEvent("first", null, "c2");
        List<JSONObject> events = sent(3);
        assertEquals(3, events.size());
        assertEquals(TDASDK.getDeviceId(), events.get(0).getString("first_check_id"));
        assertEquals(1, events.get(0).getJSONObject("properties").getInt("k"));
        assertEquals("c1", events.get(1).getString("first_check_id"));
        assertEquals("c2", events.get(2).getString("first_check_id"));
    }

    @Test
    public void userPropertyOperations() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        // The super property must not appear on user-property operations, whose properties are
        // exactly what was passed.
        TDASDK.setSuperProperties(props("super", 1));
        TDASDK.userSet(props("level", 3));
        TDASDK.userSetOnce(props("first", "x"));
        TDASDK.userAdd(props("gold", 5));
        TDASDK.userAppend(props("items", new JSONArray().put("a")));
        TDASDK.userUniqAppend(props("tags", new JSONArray().put("b")));
        TDASDK.userUnset("level");
        TDASDK.userDelete();
        List<JSONObject> events = sent(7);
        assertEquals(Arrays.asList("user_set", "user_setOnce", "user_add", "user_append", "user_uniq_append",
                "user_unset", "user_del"), names(events));
        // userUnset sends the name with value 0, and userDelete sends an empty object.
        String[] props = {"{\"level\":3}", "{\"first\":\"x\"}", "{\"gold\":5}", "{\"items\":[\"a\"]}",
                "{\"tags\":[\"b\"]}", "{\"level\":0}", "{}"};
        for (int i = 0; i < props.length; i++) {
            assertEquals(props[i], events.get(i).getJSONObject("properties").toString());
        }
    }

    @Test
    public void encryptedBatchesOpenWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        TDConfig config = TDASDK.createConfig(app, "app", receiver.url());
        // The public key is passed as base64 of its X.509 encoding, which is what getEncoded gives
        // for an RSA key.
        TDASDK.enableEncrypt(config, 3, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        TDASDK.init(config);
        TDASDK.track("secret", null);
        JSONObject body = sent(1).get(0);
        assertEquals(3, body.getInt("key_version"));
        // An encrypted batch carries no readable events field, only the wrapped key, the IV and
        // the payload.
        assertFalse(body.has("events"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // Reverses the batch encryption: RSA with PKCS1 padding unwraps the AES key, which then
        // opens the payload with AES-GCM using the sent IV and a 128-bit tag.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(body.getString("key"))), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(body.getString("iv"))));
        JSONArray events = new JSONArray(new String(aes.doFinal(Base64.getDecoder().decode(body.getString("payload"))), "UTF-8"));
        assertEquals("secret", events.getJSONObject(0).getString("event"));
    }

    @Test
    public void jsBridgeTracksPageEvents() throws Exception {
        TDASDK.init(app, "app", receiver.url());
        WebView webView = new WebView(app);
        TDASDK.setJsBridge(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Robolectric's WebView shadow hands back the object registered under TDJsBridge, and
        // reflection calls its track(String) as page JavaScript would.
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("TDJsBridge");
        bridge.getClass().getMethod("track", String.class).invoke(bridge, "{\"event\":\"h5_click\",\"properties\":{\"page\":\"shop\"}}");
        JSONObject event = sent(1).get(0);
        assertEquals("h5_click", event.getString("event"));
        assertEquals("shop", event.getJSONObject("properties").getString("page"));
    }

    @Test
    public void eventTimesFollowZoneCalibrationAndNtp() throws Exception {
        TDConfig config = TDASDK.createConfig(app, "app", receiver.url());
        TDASDK.setDefaultTimeZone(config, TimeZone.getTimeZone("GMT+09:00"));
        TDASDK.init(config);
        // The zone is GMT+9, so the calibrated event must read 2020-01-01 09:00 with zone_offset
        // 9.
        TDASDK.calibrateTime(1577836800000L); // 2020-01-01 00:00:00 UTC
        TDASDK.track("calibrated", null);

        // A one-shot NTP server on loopback that answers 2021-06-01 00:00:00 UTC.
        long ntpSeconds = 1622505600L + 2208988800L;
        CountDownLatch answered = new CountDownLatch(1);
        // Binds the standard NTP port 123 on loopback, because calibrateTimeWithNtp is given only
        // a host.
        DatagramSocket socket = new DatagramSocket(123, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                socket.receive(request);
                ByteBuffer reply = ByteBuffer.allocate(48);
                reply.put(0, (byte) 0x24).put(1, (byte) 1); // NTP v4 server, stratum 1
                // The request's transmit timestamp (bytes 40 to 47) is echoed as the originate
                // timestamp so the client accepts the reply; receive and transmit times are the
                // seconds in the upper 32 bits with a zero fraction.
                reply.put(24, request.getData(), 40, 8).putLong(32, ntpSeconds << 32).putLong(40, ntpSeconds << 32);
                socket.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
                answered.countDown();
            } catch (Exception ignored) {
                // the test fails on the missing answer
            }
        });
        server.start();
        TDASDK.calibrateTimeWithNtp("127.0.0.1");
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        socket.close();
        // The answer only shows that the reply went out; the pause gives the SDK's own thread time
        // to apply the new offset before the next event.
        Thread.sleep(500);
        TDASDK.track("ntp", null);

        List<JSONObject> events = sent(2);
        assertTrue(events.get(0).getString("time"), events.get(0).getString("time").startsWith("2020-01-01 09:00"));
        assertEquals(9, events.get(0).getInt("zone_offset"));
        // 2021-06-01 00:00 UTC in GMT+9 is 09:00, and the prefix 09:0 leaves up to ten minutes for
        // the time spent since the answer.
        assertTrue(events.get(1).getString("time"), events.get(1).getString("time").startsWith("2021-06-01 09:0"));
    }

    @Test
    public void localRegionIsTheLocaleCountry() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", TDASDK.getLocalRegion());
        // Restores the JVM-wide default so later tests see the locale they started with.
        Locale.setDefault(before);
    }

    @Test
    public void backupUrlsTakeTheBatchInOrderAndConfigKeepsTheRest() throws Exception {
        Receiver later = Receiver.start(0);
        TDConfig config = TDASDK.createConfig(app, "app", DEAD_URL);
        // The main URL and the first backup (port 2 on loopback) are expected to fail, so the
        // second backup must take the batch.
        TDASDK.setBackupUrls(config, Arrays.asList("http://127.0.0.1:2/sync", receiver.url(), later.url()));
        TDASDK.disableRConfig(config);
        TDASDK.enableDNSService(config, Collections.singletonList(TDConfig.TDDNSService.CLOUDFLARE));
        TDASDK.init(config);
        TDASDK.track("backup", null);
        assertEquals("backup", sent(1).get(0).getString("event"));
        Thread.sleep(300);
        // After a successful post no further backup is tried, so the third receiver must stay
        // empty.
        assertTrue(later.await(0).isEmpty());
        later.stop();
        // disableRConfig and enableDNSService only have to leave their settings on the config;
        // nothing here shows them acting on sends.
        assertTrue(config.disableRConfig);
        assertEquals(Collections.singletonList(TDConfig.TDDNSService.CLOUDFLARE), config.dnsServices);
    }

    @Test
    public void errorCallbackWhenNoServerTakesTheBatchWhichStaysQueued() throws Exception {
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch failed = new CountDownLatch(1);
        TDASDK.init(app, "app", DEAD_URL);
        TDASDK.registerErrorCallback((code, msg, ext) -> {
            errors.add(code + "|" + ext);
            failed.countDown();
        });
        TDASDK.track("lost", null);
        TDASDK.flush();
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // The callback gets code -1 and, as its extra text, the bracketed list of URLs tried.
        assertEquals("-1|[" + DEAD_URL + "]", errors.get(0));

        TDConfig same = TDASDK.createConfig(app, "app", DEAD_URL);
        TDASDK.setBackupUrls(same, Collections.singletonList(receiver.url()));
        // Same app id and server URL, so the instance keeps its queue, where the failed batch was
        // put back; the new backup URL delivers "lost" on the next flush.
        TDASDK.init(same);
        assertEquals("lost", sent(1).get(0).getString("event"));
    }
}
