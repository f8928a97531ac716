/*
 * Robolectric tests of the history tab, plus helpers that the detail and settings tests share.
 * record builds one service-style record, and storeHistory wraps records in a code/result envelope
 * under HISTORY_DATA. openHistory taps tab 1 and returns the layout_history table. The tests cover
 * the 20-row limit and unit text, the fetch from the service with an offline error and refresh,
 * and header-click sorting that persists across tab switches.
 */
package com.seltevo.qosapplication.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.activity.MainActivity;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The history.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * A record as the service keeps it: download in kB/s, started i hours after 2026-12-01.
     */
    static String record(int id, double downloadKb, int hours) {
        // Speeds go through CommonUtil.convertKBToBit, so in Mbps 1000 kB/s shows as 8.00 and 250
        // kB/s as 2.00. uploadSpeed (250) and maxUploadSpeed (300) differ, so which of the two a
        // screen shows can be told apart.
        return "{\"id\":" + id + ",\"startTime\":\"" + (1764547200000L + hours * 3600000L) + "\",\"networkTechnology\":\"WIFI\","
                + "\"network\":\"Oficina\",\"serverName\":\"Servidor Lima\",\"downloadSpeed\":" + CommonUtil.convertKBToBit(downloadKb)
                + ",\"maxDownloadSpeed\":" + CommonUtil.convertKBToBit(downloadKb) + ",\"uploadSpeed\":" + CommonUtil.convertKBToBit(250)
                + ",\"maxUploadSpeed\":" + CommonUtil.convertKBToBit(300) + ",\"latency\":21.7,\"minLatency\":12}";
    }

    static void storeHistory(String... records) {
        // Replaces any stored history, so each test sees only the records it passes.
        Device.store().saveValue(Constants.HISTORY_DATA, "{\"code\":200,\"result\":[" + String.join(",", records) + "]}");
    }

    static TableLayout openHistory(MainActivity main) {
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // Tab index 1 is the history tab; the click goes through the tab widget as a user's tap
        // would.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        Device.runUntil(() -> true, 0);
        return main.findViewById(R.id.layout_history);
    }

    private static String cell(TableLayout table, int row, int id) {
        // Child 0 is the header and each record adds two children, so row r is child 1 + 2r.
        return ((TextView) table.getChildAt(1 + 2 * row).findViewById(id)).getText().toString();
    }

    @Test
    public void storedHistoryShowsAtMost20RowsInTheChosenUnit() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        String[] records = new String[25];
        for (int i = 0; i < records.length; i++) {
            // 25 records, all at 1000 kB/s and one hour apart, with ids 1 to 25.
            records[i] = record(i + 1, 1000, i);
        }
        storeHistory(records);

        TableLayout table = openHistory(main);

        // Only 20 of the 25 records get rows: the header plus two children per row gives 41
        // children.
        assertEquals(1 + 2 * 20, table.getChildCount());
        assertEquals("8.00", cell(table, 0, R.id.history_download_value));
        // The upload cell shows 2.00, from the 250 kB/s average rather than the 300 kB/s maximum,
        // which would be 2.40; latency 21.7 is cut to 21.
        assertEquals("2.00", cell(table, 0, R.id.history_upload_value));
        assertEquals("21", cell(table, 0, R.id.history_latency_value));
        assertEquals("Oficina", cell(table, 0, R.id.history_type_text));
        assertEquals("(Mbps)", ((TextView) main.findViewById(R.id.history_header_download_unit)).getText().toString());
    }

    @Test
    public void withNoneStoredTheServiceIsAskedAndAnErrorOffersRefresh() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        // An empty HISTORY_DATA makes opening the tab ask the service; the network is removed
        // first so that request fails.
        Device.store().saveValue(Constants.HISTORY_DATA, "");
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the refresh.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        openHistory(main);
        View issue = main.findViewById(R.id.layout_connection_issue);
        assertTrue(Device.runUntil(() -> issue.getVisibility() == View.VISIBLE, 5000));

        shadowOf(cm).setActiveNetworkInfo(online);
        main.findViewById(R.id.btn_refresh).performClick();
        assertTrue(Device.runUntil(() -> issue.getVisibility() != View.VISIBLE, 5000));
        // Once the refresh succeeds, the error view hides and the stored history equals the
        // service's history text.
        assertEquals(Device.history().toString(), Device.store().getValueByKey(Constants.HISTORY_DATA));
    }

    @Test
    public void aHeaderClickSortsByItsColumnAndAgainReverses() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        // Downloads of 4.00, 16.00 and 8.00 Mbps, started at hours 2, 1 and 3.
        storeHistory(record(1, 500, 2), record(2, 2000, 1), record(3, 1000, 3));
        TableLayout table = openHistory(main);
        TableRow header = main.findViewById(R.id.history_header);
        int yellow = Device.app().getColor(R.color.colorYellow);

        // Before any click, record 3 (8.00), the latest start, is first.
        assertEquals("8.00", cell(table, 0, R.id.history_download_value));
        main.findViewById(R.id.layout_header_download).performClick();
        // The first click on the download header sorts descending, putting 16.00 first, and all
        // three rows remain.
        assertEquals("16.00", cell(table, 0, R.id.history_download_value));
        assertEquals(3, (table.getChildCount() - 1) / 2);
        // The active column's unit turns colorYellow, while the text in the header's second cell
        // does not.
        assertEquals(yellow, ((TextView) main.findViewById(R.id.history_header_download_unit)).getCurrentTextColor());
        assertTrue(yellow != ((TextView) ((ViewGroup) header.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
        main.findViewById(R.id.layout_header_download).performClick();
        // A second click reverses to ascending, putting 4.00 first, and saves SORT_BY DOWNLOAD and
        // SORT ASC.
        assertEquals("4.00", cell(table, 0, R.id.history_download_value));
        assertEquals("DOWNLOAD ASC", Device.store().getValueByKey(Constants.SORT_BY) + " " + Device.store().getValueByKey(Constants.SORT));

        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Leaving for tab 0 and reopening history keeps the saved ascending download order.
        table = openHistory(main);
        assertEquals("4.00", cell(table, 0, R.id.history_download_value));
    }
}
