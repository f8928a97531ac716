/*
 * Robolectric tests of the speed test tab. A full subscriber test must reach the service with
 * cell, server and speed data and show on screen. A guest test is kept only in HISTORY_DATA, and
 * the gauge must stop at the end of its scale. A test is refused when offline, while an
 * AutoTestSchedule runs, when the server cannot be reached, or when ping gets no reply. Tests
 * count Device.records() before starting and poll Device.runUntil until the count grows;
 * chooseServer overrides SERVER_CHOOSED to point a test at a given ipAddress and url.
 */
package com.seltevo.qosapplication.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.activity.MainActivity;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.schedule.AutoTestSchedule;
import com.seltevo.qosapplication.views.SpeedometerView;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The speed test.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestFragmentTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void chooseServer(String ipAddress, String url) {
        // Writes a server entry with id 9 and name Servidor Prueba; only ipAddress and url vary
        // between the tests that call it.
        Device.store().saveValue(Constants.SERVER_CHOOSED,
                "{\"id\":9,\"name\":\"Servidor Prueba\",\"ipAddress\":\"" + ipAddress + "\",\"url\":\"" + url + "\"}");
    }

    @Test
    public void aSubscribersTestIsMeasuredShownAndRecordedAtTheService() throws Exception {
        Device.standIn(false);
        TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The operator "71610" and a GSM cell with lac 2101 and cid 40001 must reach the record as
        // mcc 716, mnc 10, cid 40001 and lac 2101.
        shadowOf(telephony).setNetworkOperator("71610");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(2101, 40001);
        shadowOf(telephony).setCellLocation(cell);
        // Only fine location is granted up front, so the start click must first ask for
        // READ_PHONE_STATE.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Device.mainScreen();
        int before = Device.records().size();

        main.findViewById(R.id.btn_start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // Robolectric does not call onRequestPermissionsResult itself, so the grant is made and
        // the result delivered by hand.
        Device.grantPermissions();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Waits up to 90000 for a new record at the service; the newest entry is taken as this
        // test's record.
        assertTrue(Device.runUntil(() -> Device.records().size() > before, 90000));
        JsonArray records = Device.records();
        JsonObject record = records.get(records.size() - 1).getAsJsonObject();
        double minLatency = record.get("minLatency").getAsDouble();
        // The minimum latency must be positive and strictly below the average; the record text is
        // the failure message.
        assertTrue(record.toString(), minLatency > 0 && minLatency < record.get("latency").getAsDouble());
        // The header shows the minimum latency cut to whole milliseconds, as the (long) cast does,
        // followed by " ms".
        assertEquals((long) minLatency + " ms", text(main, R.id.header_ping_speed));
        assertTrue(record.get("downloadSpeed").getAsDouble() > 0 && record.get("uploadSpeed").getAsDouble() > 0);
        // Average download in Mbps is downloadSpeed / 8 / 1024 * 0.008: 8192000 gives 1024000,
        // then 1000, then 8.00 Mbps. Locale.US keeps a dot as the decimal point.
        double download = record.get("downloadSpeed").getAsDouble() / 8 / 1024 * 0.008;
        assertEquals(String.format(java.util.Locale.US, "%.2f Mbps", download), text(main, R.id.final_avg_download));
        assertEquals("716 10 40001 2101", record.get("mcc").getAsString() + " " + record.get("mnc").getAsString()
                + " " + record.get("cid").getAsString() + " " + record.get("lac").getAsString());
        assertEquals("Servidor Lima", record.get("serverName").getAsString());
        for (int chart : new int[]{R.id.final_chart_latency, R.id.final_chart_download, R.id.final_chart_upload}) {
            // Each result chart container must hold a GraphicalView as its first child; the
            // resource name is the failure message.
            assertTrue(main.getResources().getResourceEntryName(chart), ((ViewGroup) main.findViewById(chart)).getChildAt(0) instanceof GraphicalView);
        }
        String id = "\"id\":" + record.get("id").getAsInt();
        // The new id is looked for in HISTORY_DATA as "id":n, showing the stored history was
        // refreshed with this record.
        assertTrue(Device.runUntil(() -> Device.store().getValueByKey(Constants.HISTORY_DATA).contains(id), 5000));
    }

    @Test
    public void theGaugeStopsAtTheEndOfItsScale() {
        SpeedometerView gauge = new SpeedometerView(Device.app());

        // angle_of_deviation is static, so the check reads whatever the last call left, here after
        // an earlier reading of 800.
        gauge.calculateAngleOfDeviation(800, Constants.SPEED_KB);
        gauge.calculateAngleOfDeviation(20000, Constants.SPEED_KB);

        // 20000 kB/s lies past the scale's end, and the angle must equal 238.5 + 240 with zero
        // tolerance.
        assertEquals(238.5f + 240f, SpeedometerView.angle_of_deviation, 0);
    }

    @Test
    public void aGuestsTestIsKeptOnTheDevice() throws Exception {
        // With Device.standIn(true), the test expects a guest record kept on the device with an
        // empty userName.
        Device.standIn(true);
        Device.grantPermissions();
        MainActivity main = Device.mainScreen();

        main.findViewById(R.id.btn_start).performClick();

        assertTrue(Device.runUntil(() -> !Device.store().getValueByKey(Constants.HISTORY_DATA).isEmpty(), 90000));
        JsonArray kept = JsonParser.parseString(Device.store().getValueByKey(Constants.HISTORY_DATA))
                .getAsJsonObject().getAsJsonArray("result");
        // Each entry of the kept result array is itself a JSON string, so it is read with
        // getAsString and parsed again.
        JsonObject record = JsonParser.parseString(kept.get(0).getAsString()).getAsJsonObject();
        // Exactly one record is kept, with id 0 and an empty userName.
        assertEquals(1, kept.size());
        assertEquals(0, record.get("id").getAsInt());
        assertEquals("", record.get("userName").getAsString());
        assertTrue(record.get("uploadSpeed").getAsDouble() > 0);
    }

    @Test
    public void offlineOrWhileTheAutoTestRunsATestIsRefused() throws Exception {
        Device.standIn(false);
        Device.grantPermissions();
        MainActivity main = Device.mainScreen();
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // Clearing the active network makes the start click show the network alert, which is
        // dismissed with its positive button.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.btn_start).performClick();
        AlertDialog offline = Device.alert(R.string.network_connection_issue);
        assertNotNull(offline);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network restored, a running AutoTestSchedule alone must make the start click
        // show auto_test_running.
        AutoTestSchedule autoTest = new AutoTestSchedule(Device.app(), 60);
        autoTest.autoTestForDesiredTime();
        try {
            main.findViewById(R.id.btn_start).performClick();
            assertNotNull(Device.alert(R.string.auto_test_running));
        } finally {
            autoTest.stopAutoTest();
        }
        // After both refusals, the start button is still visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
    }

    @Test
    public void anUnreachableServerAlertsAndResetsTheScreen() throws Exception {
        Device.standIn(false);
        Device.grantPermissions();
        MainActivity main = Device.mainScreen();
        // This server's url is not expected to answer, so the test waits up to 60000 for
        // service_connection_issue.
        chooseServer("speed1.qos.example", "http://down.qos.example");

        main.findViewById(R.id.btn_start).performClick();

        assertTrue(Device.runUntil(() -> Device.alert(R.string.service_connection_issue) != null, 60000));
        // The screen resets: start is visible again and the final average latency is empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
        assertEquals("", text(main, R.id.final_avg_latency));
    }

    @Test
    public void withNoPingReplyAWarningIsShownAndAZeroTestRecorded() throws Exception {
        Device.standIn(false);
        Device.grantPermissions();
        MainActivity main = Device.mainScreen();
        int before = Device.records().size();
        // Per the test's name, this ipAddress is the one expected to get no ping reply.
        chooseServer("silent.qos.example", "http://speed1.qos.example");

        main.findViewById(R.id.btn_start).performClick();

        assertTrue(Device.runUntil(() -> Device.alert(R.string.service_connection_issue) != null, 60000));
        AlertDialog warning = Device.alert(R.string.service_connection_issue);
        // This alert has the title "Advertencia", and a test is still sent to the service.
        assertEquals("Advertencia", shadowOf(warning).getTitle().toString());
        assertTrue(Device.runUntil(() -> Device.records().size() > before, 5000));
        JsonArray records = Device.records();
        JsonObject record = records.get(records.size() - 1).getAsJsonObject();
        // Latency and download are checked together as one sum that must be exactly 0.
        assertEquals(0, record.get("latency").getAsDouble() + record.get("downloadSpeed").getAsDouble(), 0);
        // The warning is closed with its negative button, after which start must be visible again.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.runUntil(() -> true, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_start).getVisibility());
    }
}
