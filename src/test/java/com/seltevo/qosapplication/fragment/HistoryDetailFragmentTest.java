/*
 * Robolectric tests of the detail screen reached by tapping a history row. One checks each field's
 * text and that the back arrow returns to the history table. The other deletes a record created at
 * the service and checks it is gone there. Both reuse HistoryFragmentTest's helpers to fill
 * HISTORY_DATA and open the history tab, so rows are found by child index in the layout_history
 * table.
 */
package com.seltevo.qosapplication.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.activity.MainActivity;
import com.seltevo.qosapplication.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A test's details.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDetailFragmentTest {

    /**
     * Reads a TextView's text by id from the whole activity, which works only while the detail
     * views are attached.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedRowShowsItsDetailsAndTheBackArrowReturns() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        // One stored record with id 0 and an ISO start time; a longitude of 0 and an empty network
        // name are edge values checked below.
        HistoryFragmentTest.storeHistory("{\"id\":0,\"startTime\":\"2026-12-05T09:07:03+0000\",\"networkTechnology\":\"CELL_4G\","
                + "\"serverName\":\"Servidor Lima\",\"ips\":\"Movistar\",\"latitudes\":-12.05,\"longitudes\":0,\"mcc\":\"716\","
                + "\"mnc\":\"10\",\"cid\":\"40001\",\"lac\":\"2101\",\"rscp\":\"-83\",\"address\":\"Av. Arequipa 100 - Lima\","
                + "\"downloadSpeed\":8192000,\"maxDownloadSpeed\":16384000,\"uploadSpeed\":2048000,\"maxUploadSpeed\":4096000,"
                + "\"latency\":21.7,\"minLatency\":12.4,\"network\":\"\"}");
        TableLayout table = HistoryFragmentTest.openHistory(main);

        // Child 0 of the table is the header, so child 1 is the first record's row.
        table.getChildAt(1).performClick();
        Device.runUntil(() -> true, 0);

        // The ISO start time is expected as day/month/year followed by the time, and CELL_4G shows
        // as 4G.
        assertEquals("05/12/2026 09:07:03", text(main, R.id.datetime_test));
        assertEquals("4G", text(main, R.id.network_type_text));
        // A longitude of 0 is expected to show as "-", while the latitude and the rscp value
        // (shown in the rssi field) pass through as text.
        assertEquals("Servidor Lima Movistar -12.05 - 716 10 40001 2101 -83 Av. Arequipa 100 - Lima",
                String.join(" ", text(main, R.id.server_name), text(main, R.id.ips), text(main, R.id.lat),
                        text(main, R.id.longi), text(main, R.id.mcc), text(main, R.id.mnc), text(main, R.id.cid),
                        text(main, R.id.lac), text(main, R.id.rssi), text(main, R.id.address)));
        // Speeds show in Mbps with two decimals, as x / 8 / 1024 * 0.008: 16384000 gives 16.00 and
        // 8192000 gives 8.00. Latencies are cut, not rounded, so 12.4 and 21.7 show as 12 and 21
        // ms.
        assertEquals("16.00Mbps 8.00Mbps 4.00Mbps 2.00Mbps 12 ms 21 ms",
                String.join(" ", text(main, R.id.download_max), text(main, R.id.download_avg), text(main, R.id.upload_max),
                        text(main, R.id.upload_avg), text(main, R.id.latency_min), text(main, R.id.latency_avg)));
        main.findViewById(R.id.back_button).performClick();
        Device.runUntil(() -> true, 0);
        // After back, the detail views are gone from the hierarchy and the history table is
        // present again.
        assertNull(main.findViewById(R.id.datetime_test));
        assertNotNull(main.findViewById(R.id.layout_history));
    }

    @Test
    public void deleteRemovesTheTestAtTheServiceAndReturns() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        // The record is created at the service directly through URL_CREATE_HISTORY with the stored
        // bearer token, so the history holds a record with a service-assigned id to delete.
        HttpURLConnection create = (HttpURLConnection) new URL(Constants.URL_CREATE_HISTORY).openConnection();
        create.setDoOutput(true);
        create.setRequestProperty("Authorization", "Bearer " + Device.store().getValueByKey(Constants.TOKEN));
        try (OutputStream out = create.getOutputStream()) {
            out.write(HistoryFragmentTest.record(0, 700, 0).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, create.getResponseCode());
        // HISTORY_DATA is rewritten from the service history so the new record appears in the
        // table without a refresh.
        Device.store().saveValue(Constants.HISTORY_DATA, Device.history().toString());
        // The created record is taken to be the last one the service lists, and its id is the one
        // that must disappear.
        int id = Device.records().get(Device.records().size() - 1).getAsJsonObject().get("id").getAsInt();
        // TIME ascending is set before opening the tab so the table order is known when the row is
        // picked below.
        Device.store().saveValue(Constants.SORT_BY, "TIME");
        Device.store().saveValue(Constants.SORT, "ASC");
        TableLayout table = HistoryFragmentTest.openHistory(main);

        // Each record takes two children after the header, so the last record's row is at
        // getChildCount() - 2.
        table.getChildAt(table.getChildCount() - 2).performClick();
        Device.runUntil(() -> true, 0);
        main.findViewById(R.id.icon_delete).performClick();

        // icon_delete leaving the hierarchy shows the detail screen closed after the delete; only
        // then is the service list checked for the id.
        assertTrue(Device.runUntil(() -> main.findViewById(R.id.icon_delete) == null, 5000));
        for (JsonElement record : Device.records()) {
            assertFalse(record.getAsJsonObject().get("id").getAsInt() == id);
        }
    }
}
