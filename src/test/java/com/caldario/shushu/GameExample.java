package com.caldario.shushu;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Receiver;

/**
 * 游戏接入示例：mvn -q test -Dtest=GameExample
 * The game's part only: the receiver stand-in from stubs/ takes the place of the real receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void game() throws Exception {
        Receiver receiver = Receiver.start(0);
        Application app = RuntimeEnvironment.getApplication();

        // Before the server's switch arrives, steps are cached.
        TDASDK.trackGameStep(TDASDK.STEP_SHOW_LOGIN);

        // The switch turns reporting on: step_open_game goes first, then the cached steps.
        TDASDK.handleDataReportSwitch("is_data_report : 1", app, "demo-app", receiver.url());

        TDASDK.trackGameEvent("event_string_type:step_change_prof,prof:3,sex:2", "u1001", "1001");
        TDASDK.flush();

        System.out.println("The receiver got:");
        for (JSONObject event : receiver.await(3)) {
            System.out.println("  " + event.getString("event") + " " + event.getJSONObject("properties")
                    + " account " + event.optString("account_id"));
        }
        receiver.stop();
    }
}
