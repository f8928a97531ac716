/*
 * Robolectric tests of the main screen: tab styling, the welcome line for a subscriber and for a
 * guest, the terms dialog that holds until accepted, and what launching stores (address and signal
 * readings) or starts (the auto-test service). Each test sets up the QoS service for a subscriber
 * or a guest, starts the app through Device, lets the main looper run with Device.runUntil, and
 * then checks views, stored values or started services.
 */
package com.seltevo.qosapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.entity.MyAddress;
import com.seltevo.qosapplication.service.AutoTestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/**
 * The main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The terms dialog is recognised by its accept button, which other dialogs lack; the result is
     * null when no such dialog is showing.
     */
    private static Dialog termsDialog() {
        for (Dialog dialog : Device.shownDialogs()) {
            if (dialog.findViewById(R.id.btn_accept) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Of the three tabs, the active one must show a yellow title and a visible line_hover view,
     * and the others a blue title with the line hidden.
     */
    private static void assertActiveTab(TabHost tabs, int active) {
        for (int i = 0; i < 3; i++) {
            View tab = tabs.getTabWidget().getChildTabViewAt(i);
            int color = Device.app().getColor(i == active ? R.color.colorYellow : R.color.colorBlue);
            assertEquals(color, ((TextView) tab.findViewById(R.id.tab_title)).getCurrentTextColor());
            assertEquals(i == active, tab.findViewById(R.id.line_hover).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void threeTabsWithTheActiveOneHighlighted() throws Exception {
        Device.standIn(false);
        MainActivity main = Device.mainScreen();
        TabHost tabs = main.findViewById(android.R.id.tabhost);

        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertActiveTab(tabs, 0);
        assertNotNull(main.findViewById(R.id.btn_start));
        // Clicking the third tab's view switches tabs; runUntil with a condition that is already
        // true only idles the looper once, so the change takes effect.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        Device.runUntil(() -> true, 0);
        assertActiveTab(tabs, 2);
        assertNotNull(main.findViewById(R.id.auto_test_button));
    }

    @Test
    public void theSubscriberIsWelcomedAndTheTermsHoldUntilAccepted() throws Exception {
        Device.standIn(false);
        // The test uses launch rather than mainScreen, so the terms dialog is left open.
        Activity main = Device.launch();

        assertTrue(Device.texts(main).contains("Bienvenido, " + Device.store().getValueByKey(Constants.USER_NAME)));
        Dialog terms = termsDialog();
        assertNotNull(terms);
        // Neither back press may close the dialog or finish the activity while the terms are
        // unaccepted.
        terms.onBackPressed();
        main.onBackPressed();
        assertTrue(terms.isShowing());
        assertFalse(main.isFinishing());
        terms.findViewById(R.id.btn_accept).performClick();
        assertFalse(terms.isShowing());
        // Accepting stores option 1 under TERM_ACCEPTED_KEY, and the second launch below must then
        // show no terms dialog.
        assertEquals(1, Device.store().getOptionByKey(Constants.TERM_ACCEPTED_KEY));

        Device.launch();
        assertNull(termsDialog());
    }

    @Test
    public void aGuestIsWelcomedAsGuest() throws Exception {
        // With guests on, the welcome line must use "invitado" in place of a user name.
        Device.standIn(true);
        Activity main = Device.launch();

        assertTrue(Device.texts(main).contains("Bienvenido, invitado"));
    }

    @Test
    public void theAddressAndSignalAreStoredAndAnAutoTestLeftOnResumes() throws Exception {
        Device.standIn(false);
        Device.grantPermissions();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-12.0464);
        location.setLongitude(-77.0428);
        // A current time makes this the newest fix, so MapUtil's choice by time picks it.
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Set before launch so the screen finds the auto test switched on and starts
        // AutoTestService.
        Device.store().saveOption(Constants.AUTO_TEST_KEY, 1);

        Device.launch();

        MyAddress stored = new Gson().fromJson(Device.store().getValueByKey(Constants.FULL_ADDRESS), MyAddress.class);
        // The comparison is exact because the coordinates pass through Gson unchanged.
        assertEquals(-12.0464, stored.getLatitude(), 0);
        assertEquals(-77.0428, stored.getLongitude(), 0);
        assertEquals(AutoTestService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM reading with an rssi of -83; the screen must store "-83" under RSCP and "15" under
        // SINGESTRENGTH.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build())).build());
        assertEquals("-83", Device.store().getValueByKey(Constants.RSCP));
        assertEquals("15", Device.store().getValueByKey(Constants.SINGESTRENGTH));
    }

    /**
     * A reading on LTE, where the GSM strength is unknown, as the device writes it out.
     */
    private static SignalStrength lteReading(int rsrp, int rsrq) {
        // Only toString is overridden, so the test drives the screen through the reading's
        // written-out form; rsrp and rsrq are the ninth and tenth numbers after the prefix.
        return new SignalStrength(SignalStrengthBuilder.newBuilder().build()) {
            @Override
            public String toString() {
                return "SignalStrength: 99 0 -120 -160 -120 -1 -1 31 " + rsrp + " " + rsrq + " 300 2147483647";
            }
        };
    }

    @Test
    public void lteReadingsAreStoredUntilTheScreenIsGone() throws Exception {
        Device.standIn(false);
        TelephonyManager telephony = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Built directly rather than through Device.launch, with the network type set to LTE
        // beforehand so the reading is handled as LTE.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        shadowOf(telephony).setSignalStrength(lteReading(-95, -11));
        assertEquals("-95", Device.store().getValueByKey(Constants.RSCP));
        assertEquals("-11", Device.store().getValueByKey(Constants.SINGESTRENGTH));

        // After destroy, a new reading must leave the stored values unchanged (RSCP keeps "-95"),
        // so the screen has to stop listening once it is gone.
        main.destroy();
        shadowOf(telephony).setSignalStrength(lteReading(-101, -12));
        assertEquals("-95", Device.store().getValueByKey(Constants.RSCP));
    }
}
