/*
 * Robolectric tests of the settings tab. They cover showing the IPs, switching the speed unit that
 * the history tab then follows, and choosing a server from a list dialog. They also turn the auto
 * test on and off with an interval from a time picker, checked through the services Robolectric
 * records as started or stopped. Each test opens MainActivity on tab 2 through openSettings.
 */
package com.seltevo.qosapplication.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.activity.MainActivity;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.service.AutoTestService;
import com.seltevo.qosapplication.util.NetworkUtil;
import com.seltevo.qosapplication.views.CustomTimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Calls Device.standIn(false) before building MainActivity, then taps tab index 2, the
     * settings tab, through the tab widget.
     */
    private static MainActivity openSettings() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        Device.runUntil(() -> true, 0);
        return main;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void pickTime(int hour, int minute) {
        Device.runUntil(() -> true, 0);
        // The time picker is found as the latest dialog shown, so a pick must follow the click
        // that opens it with no other dialog in between.
        CustomTimePickerDialog picker = (CustomTimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the hour and minute, and the positive button applies them as the user's
        // OK would.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.runUntil(() -> true, 0);
    }

    private static String service(Intent intent) {
        // Started and stopped services are matched by the component class name of their intents.
        return intent.getComponent().getClassName();
    }

    @Test
    public void theIpsAreShownAndEveryScreenFollowsTheSpeedUnit() throws Exception {
        MainActivity main = openSettings();
        // The history is stored after the settings tab opens but before the history tab does, so
        // it is read when that tab opens.
        HistoryFragmentTest.storeHistory(HistoryFragmentTest.record(1, 1000, 0));

        assertEquals(NetworkUtil.getInternalIp(true), text(main, R.id.internal_ip_value));
        assertEquals("127.0.0.1", text(main, R.id.external_ip_value));
        // The speed button starts selected, and one click switches SPEED_OPTION_KEY to SPEED_KB.
        assertTrue(main.findViewById(R.id.display_speed_button).isSelected());
        main.findViewById(R.id.display_speed_button).performClick();
        assertEquals(Constants.SPEED_KB, Device.store().getOptionByKey(Constants.SPEED_OPTION_KEY));

        HistoryFragmentTest.openHistory(main);
        // In kB/s the unit reads "(kB/s)", and the record made from 1000 kB/s converts back to
        // 1000.0 with one decimal where Mbps would show 8.00.
        assertEquals("(kB/s)", text(main, R.id.history_header_download_unit));
        assertEquals("1000.0", text(main, R.id.history_download_value));
    }

    @Test
    public void theServerIsChangedFromTheList() throws Exception {
        MainActivity main = openSettings();

        main.findViewById(R.id.btn_change_server).performClick();
        List<Dialog> dialogs = Device.shownDialogs();
        ListView list = dialogs.get(dialogs.size() - 1).findViewById(R.id.lv);
        // The dialog lists two servers; position 1 is Servidor Arequipa at speed2.qos.example.
        assertEquals(2, list.getCount());
        list.performItemClick(list.getChildAt(1), 1, 1);

        // The choice updates the label and stores the full entry under SERVER_CHOOSED at once,
        // with no wait.
        assertEquals("Servidor Arequipa", text(main, R.id.txt_server));
        assertTrue(Device.store().getValueByKey(Constants.SERVER_CHOOSED).contains("speed2.qos.example"));
    }

    @Test
    public void theAutoTestTurnsOnWithAnIntervalRestartsWhenItChangesAndTurnsOff() throws Exception {
        MainActivity main = openSettings();

        // Turning the auto test on first asks for an interval; only after OK is AUTO_TEST_KEY 1
        // and the service started.
        main.findViewById(R.id.auto_test_button).performClick();
        pickTime(1, 30);
        assertEquals(1, Device.store().getOptionByKey(Constants.AUTO_TEST_KEY));
        assertTrue(main.findViewById(R.id.auto_test_button).isSelected());
        assertEquals("01:30", text(main, R.id.txt_duration));
        // getNextStartedService takes the oldest recorded start off Robolectric's list, so each
        // check consumes one start.
        assertEquals(AutoTestService.class.getName(), service(shadowOf(Device.app()).getNextStartedService()));

        main.findViewById(R.id.btn_change_duration).performClick();
        pickTime(0, 45);
        assertEquals("00:45", text(main, R.id.txt_duration));
        // Hours and minutes are stored as separate values without zero padding, "0" and "45",
        // while txt_duration pads them to 00:45.
        assertEquals("0 45", Device.store().getValueByKey(Constants.H_AUTO_TEST_DURATION) + " "
                + Device.store().getValueByKey(Constants.M_AUTO_TEST_DURATION));
        // A new interval while the auto test is on restarts the service: one stop followed by one
        // start.
        assertEquals(AutoTestService.class.getName(), service(shadowOf(Device.app()).getNextStoppedService()));
        assertEquals(AutoTestService.class.getName(), service(shadowOf(Device.app()).getNextStartedService()));

        main.findViewById(R.id.auto_test_button).performClick();
        assertEquals(0, Device.store().getOptionByKey(Constants.AUTO_TEST_KEY));
        assertFalse(main.findViewById(R.id.auto_test_button).isSelected());
        // Turning off stores 0, deselects the button and stops the service, with no picker
        // involved.
        assertEquals(AutoTestService.class.getName(), service(shadowOf(Device.app()).getNextStoppedService()));

        // A new interval while it is off leaves it off, and the next tap turns it on.
        main.findViewById(R.id.btn_change_duration).performClick();
        pickTime(2, 15);
        assertEquals("02:15", text(main, R.id.txt_duration));
        assertEquals(0, Device.store().getOptionByKey(Constants.AUTO_TEST_KEY));
        // A null next start shows the new interval started no service while the auto test was off.
        assertNull(shadowOf(Device.app()).getNextStartedService());
        // With an interval already set, this tap turns the auto test on and starts the service
        // with no pickTime step.
        main.findViewById(R.id.auto_test_button).performClick();
        assertEquals(1, Device.store().getOptionByKey(Constants.AUTO_TEST_KEY));
        assertTrue(main.findViewById(R.id.auto_test_button).isSelected());
        assertEquals(AutoTestService.class.getName(), service(shadowOf(Device.app()).getNextStartedService()));
    }
}
