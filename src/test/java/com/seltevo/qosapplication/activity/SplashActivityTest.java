/*
 * Robolectric tests of start-up. An online launch is expected to end on MainActivity and to write
 * the chosen server, the server list, IP data, user name, token and history to the StoreAdapter.
 * An offline launch shows a network alert, and its positive button finishes the splash. Device
 * supplies the launch, the store and the service's history, and Device.standIn(false) is called
 * before each online case. Device.runUntil returns whether a condition came true within the given
 * limit, and that result is asserted wherever the test waits on work the activity starts.
 */
package com.seltevo.qosapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.adapter.StoreAdapter;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start-up.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void onlineStartLoadsTheServiceDataAndOpensTheMainScreen() throws Exception {
        Device.standIn(false);
        Activity screen = Device.launch();

        assertTrue(screen instanceof MainActivity);
        StoreAdapter store = Device.store();
        // The chosen server is stored as JSON and read back through Gson; priority 1 is expected
        // for the server an online launch picks.
        ServerInfo chosen = new Gson().fromJson(store.getValueByKey(Constants.SERVER_CHOOSED), ServerInfo.class);
        assertEquals(1, chosen.getPriority());
        assertTrue(store.getValueByKey(Constants.SERVERS_KEY).contains("Servidor Arequipa"));
        assertEquals("127.0.0.1", store.getValueByKey(Constants.EXTERNAL_IP_KEY));
        assertEquals("Loopback (this machine)", store.getValueByKey(Constants.IPS_PROVIDER));
        String user = store.getValueByKey(Constants.USER_NAME);
        // The user name must be nine digits starting with 9; the name itself is the failure
        // message, so a mismatch shows the value.
        assertTrue(user, user.matches("9\\d{8}"));
        assertFalse(store.getValueByKey(Constants.TOKEN).isEmpty());
        // The stored history must equal the service's history text exactly, not just contain it.
        assertEquals(Device.history().toString(), store.getValueByKey(Constants.HISTORY_DATA));
    }

    @Test
    public void theSplashShowsTheVersionAndKeepsTheServerChosenBefore() throws Exception {
        Device.standIn(false);
        // Only id and ipAddress are saved here, so the later check for "Servidor Arequipa" shows
        // the splash replaces this partial entry with the full entry for that server.
        Device.store().saveValue(Constants.SERVER_CHOOSED, "{\"id\":2,\"ipAddress\":\"speed2.qos.example\"}");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The version label is read right after setup with no wait, so it must be filled during
        // creation.
        assertEquals("Versión 1.0.0", ((TextView) splash.findViewById(R.id.versionNumberTextView)).getText().toString());
        assertTrue(Device.runUntil(() -> Device.store().getValueByKey(Constants.SERVER_CHOOSED).contains("Servidor Arequipa"), 10000));

        // Started again in the same process, it lists each server once.
        Device.store().saveValue(Constants.SERVER_CHOOSED, "{\"id\":2,\"ipAddress\":\"speed2.qos.example\"}");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Device.runUntil(() -> Device.store().getValueByKey(Constants.SERVER_CHOOSED).contains("Servidor Arequipa"), 10000));
        // serverInfos is a static list that outlives the activity; a size of 2 after the second
        // launch shows the loaded servers are not appended again.
        assertEquals(2, SplashActivity.serverInfos.size());
    }

    @Test
    public void offlineStartAlertsAndCloseEndsTheApp() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network produces the offline case, so setup runs onCreate with no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Device.runUntil(() -> true, 0);

        android.app.AlertDialog alert = Device.alert(R.string.network_connection_issue);
        assertNotNull(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button is expected to finish the splash, checked through
        // isFinishing within the limit.
        assertTrue(Device.runUntil(screen::isFinishing, 1000));
    }
}
